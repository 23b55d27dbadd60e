// Stand-in for the Jira API: declares only the members this plug-in calls (see README, "Stand-ins").
package com.atlassian.jira.issue.customfields.searchers.transformer;

import java.util.*;

public abstract class AbstractSingleValueCustomFieldSearchInputTransformer implements com.atlassian.jira.issue.search.searchers.transformer.SearchInputTransformer {
    public AbstractSingleValueCustomFieldSearchInputTransformer(com.atlassian.jira.issue.fields.CustomField a0, com.atlassian.jira.issue.search.ClauseNames a1, String a2, com.atlassian.jira.issue.customfields.searchers.transformer.CustomFieldInputHelper a3) { }
    public boolean doRelevantClausesFitFilterForm(com.atlassian.jira.user.ApplicationUser a0, com.atlassian.query.Query a1, com.atlassian.jira.issue.search.SearchContext a2) { return false; }
    protected com.atlassian.query.clause.Clause getClauseFromParams(com.atlassian.jira.user.ApplicationUser a0, com.atlassian.jira.issue.customfields.view.CustomFieldParams a1) { return null; }
    protected String getClauseName(com.atlassian.jira.user.ApplicationUser a0, com.atlassian.jira.issue.search.ClauseNames a1) { return null; }
    public void validateParams(com.atlassian.jira.user.ApplicationUser a0, com.atlassian.jira.issue.search.SearchContext a1, com.atlassian.jira.issue.transport.FieldValuesHolder a2, com.atlassian.jira.util.I18nHelper a3, com.atlassian.jira.util.ErrorCollection a4) {  }
}
