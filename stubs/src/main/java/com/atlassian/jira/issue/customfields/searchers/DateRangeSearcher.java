// Stand-in for the Jira API: declares only the members this plug-in calls (see README, "Stand-ins").
package com.atlassian.jira.issue.customfields.searchers;

import java.util.*;

public class DateRangeSearcher implements com.atlassian.jira.issue.customfields.CustomFieldSearcher {
    /**
     * The stub ignores all nine arguments, which Jira's searcher uses to build its parts.
     */
    public DateRangeSearcher(com.atlassian.jira.jql.operand.JqlOperandResolver a0, com.atlassian.jira.jql.util.JqlLocalDateSupport a1, com.atlassian.jira.issue.customfields.searchers.transformer.CustomFieldInputHelper a2, com.atlassian.jira.datetime.DateTimeFormatterFactory a3, com.atlassian.jira.util.velocity.VelocityRequestContextFactory a4, com.atlassian.jira.config.properties.ApplicationProperties a5, com.atlassian.velocity.VelocityManager a6, com.atlassian.jira.web.action.util.CalendarLanguageUtil a7, com.atlassian.jira.web.FieldVisibilityManager a8) { }
}
