// Stand-in for the Jira API: declares only the members this plug-in calls (see README, "Stand-ins").
package com.atlassian.jira.issue.customfields.searchers.renderer;

import java.util.*;

public class CustomFieldRenderer implements com.atlassian.jira.issue.search.searchers.renderer.SearchRenderer {
    public CustomFieldRenderer(com.atlassian.jira.issue.search.ClauseNames a0, com.atlassian.jira.plugin.customfield.CustomFieldSearcherModuleDescriptor a1, com.atlassian.jira.issue.fields.CustomField a2, com.atlassian.jira.issue.customfields.CustomFieldValueProvider a3, com.atlassian.jira.web.FieldVisibilityManager a4) { }
    public String getEditHtml(com.atlassian.jira.user.ApplicationUser a0, com.atlassian.jira.issue.search.SearchContext a1, com.atlassian.jira.issue.transport.FieldValuesHolder a2, Map<?, ?> a3, webwork.action.Action a4) { return null; }
    protected String getEditHtml(com.atlassian.jira.issue.search.SearchContext a0, com.atlassian.jira.issue.transport.FieldValuesHolder a1, Map<?, ?> a2, webwork.action.Action a3, Map<String, Object> a4) { return null; }
    public String getViewHtml(com.atlassian.jira.user.ApplicationUser a0, com.atlassian.jira.issue.search.SearchContext a1, com.atlassian.jira.issue.transport.FieldValuesHolder a2, Map<?, ?> a3, webwork.action.Action a4) { return null; }
    protected String getViewHtml(com.atlassian.jira.issue.search.SearchContext a0, com.atlassian.jira.issue.transport.FieldValuesHolder a1, Map<?, ?> a2, webwork.action.Action a3, Map<String, Object> a4) { return null; }
}
