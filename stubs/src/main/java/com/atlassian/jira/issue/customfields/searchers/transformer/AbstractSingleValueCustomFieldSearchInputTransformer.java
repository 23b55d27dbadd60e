// Stand-in for the Jira API: declares only the members this plug-in calls (see README, "Stand-ins").
package com.atlassian.jira.issue.customfields.searchers.transformer;

import com.atlassian.jira.issue.customfields.view.CustomFieldParams;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.search.ClauseNames;
import com.atlassian.jira.issue.search.SearchContext;
import com.atlassian.jira.issue.transport.FieldValuesHolder;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.query.Query;
import com.atlassian.query.clause.Clause;

public abstract class AbstractSingleValueCustomFieldSearchInputTransformer implements com.atlassian.jira.issue.search.searchers.transformer.SearchInputTransformer {
    protected final CustomField customField;
    protected final String urlParameterName;
    public AbstractSingleValueCustomFieldSearchInputTransformer(CustomField field, ClauseNames clauseNames, String urlParameterName, CustomFieldInputHelper helper) {
        this.customField = field; this.urlParameterName = urlParameterName;
    }
    public abstract boolean doRelevantClausesFitFilterForm(ApplicationUser user, Query query, SearchContext searchContext);
    protected abstract Clause getClauseFromParams(ApplicationUser user, CustomFieldParams params);
    /**
     * This stub always gives the primary name, whereas Jira asks the input helper, which this
     * constructor drops, for a clause name that is unique among fields.
     */
    protected String getClauseName(ApplicationUser user, ClauseNames clauseNames) { return clauseNames.getPrimaryName(); }
    public abstract void validateParams(ApplicationUser user, SearchContext searchContext, FieldValuesHolder holder, I18nHelper i18n, ErrorCollection errors);
}
