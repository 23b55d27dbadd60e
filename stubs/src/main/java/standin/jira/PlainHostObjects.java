// Stand-in Jira: the host objects the plug-in is given but never calls (the date range searcher's helpers, the value
// persister and config manager of field types, velocity helpers): one plain object implements them all.
package standin.jira;

import com.atlassian.jira.issue.customfields.manager.GenericConfigManager;
import com.atlassian.jira.issue.customfields.persistence.CustomFieldValuePersister;
import com.atlassian.jira.issue.customfields.searchers.transformer.CustomFieldInputHelper;
import com.atlassian.jira.jql.util.JqlLocalDateSupport;
import com.atlassian.jira.util.velocity.VelocityRequestContextFactory;
import com.atlassian.jira.web.action.util.CalendarLanguageUtil;
import com.atlassian.velocity.VelocityManager;

public final class PlainHostObjects implements JqlLocalDateSupport, VelocityRequestContextFactory, VelocityManager, CalendarLanguageUtil,
        CustomFieldValuePersister, GenericConfigManager, CustomFieldInputHelper {
    @Override public String toString() { return "stand-in host helpers"; }
}
