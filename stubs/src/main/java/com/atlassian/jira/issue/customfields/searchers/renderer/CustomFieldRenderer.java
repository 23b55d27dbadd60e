// Stand-in for the Jira API: declares only the members this plug-in calls (see README, "Stand-ins").
// Renders the searcher module's velocity resources ("search" for edit, "view") with the velocity parameters, plus
// $customField, $value (the value provider's), $searchContext, $fieldValuesHolder, $displayParameters and $action.
package com.atlassian.jira.issue.customfields.searchers.renderer;

import java.util.*;

public class CustomFieldRenderer implements com.atlassian.jira.issue.search.searchers.renderer.SearchRenderer {
    private final com.atlassian.jira.plugin.customfield.CustomFieldSearcherModuleDescriptor descriptor;
    private final com.atlassian.jira.issue.fields.CustomField customField;
    private final com.atlassian.jira.issue.customfields.CustomFieldValueProvider valueProvider;

    /**
     * This stub ignores the clause names and the field-visibility manager, both of which Jira's
     * renderer keeps.
     */
    public CustomFieldRenderer(com.atlassian.jira.issue.search.ClauseNames a0, com.atlassian.jira.plugin.customfield.CustomFieldSearcherModuleDescriptor a1, com.atlassian.jira.issue.fields.CustomField a2, com.atlassian.jira.issue.customfields.CustomFieldValueProvider a3, com.atlassian.jira.web.FieldVisibilityManager a4) {
        this.descriptor = a1; this.customField = a2; this.valueProvider = a3;
    }
    public String getEditHtml(com.atlassian.jira.user.ApplicationUser a0, com.atlassian.jira.issue.search.SearchContext a1, com.atlassian.jira.issue.transport.FieldValuesHolder a2, Map<?, ?> a3, webwork.action.Action a4) { return getEditHtml(a1, a2, a3, a4, new HashMap<>()); }
    protected String getEditHtml(com.atlassian.jira.issue.search.SearchContext a0, com.atlassian.jira.issue.transport.FieldValuesHolder a1, Map<?, ?> a2, webwork.action.Action a3, Map<String, Object> a4) { return render("search", a0, a1, a2, a3, a4); }
    public String getViewHtml(com.atlassian.jira.user.ApplicationUser a0, com.atlassian.jira.issue.search.SearchContext a1, com.atlassian.jira.issue.transport.FieldValuesHolder a2, Map<?, ?> a3, webwork.action.Action a4) { return getViewHtml(a1, a2, a3, a4, new HashMap<>()); }
    protected String getViewHtml(com.atlassian.jira.issue.search.SearchContext a0, com.atlassian.jira.issue.transport.FieldValuesHolder a1, Map<?, ?> a2, webwork.action.Action a3, Map<String, Object> a4) { return render("view", a0, a1, a2, a3, a4); }

    private String render(String resource, com.atlassian.jira.issue.search.SearchContext searchContext, com.atlassian.jira.issue.transport.FieldValuesHolder holder,
                          Map<?, ?> displayParameters, webwork.action.Action action, Map<String, Object> velocityParams) {
        // A descriptor that is not this stub's own module type gives null instead of HTML, unlike
        // Jira, which renders through any searcher module descriptor.
        if (!(descriptor instanceof standin.web.PluginModuleDescriptor)) return null;
        Map<String, Object> params = new HashMap<>();
        params.put("customField", customField);
        params.put("value", valueProvider == null || holder == null ? null : valueProvider.getStringValue(customField, holder));
        params.put("searchContext", searchContext);
        params.put("fieldValuesHolder", holder);
        params.put("displayParameters", displayParameters);
        params.put("action", action);
        params.putAll(velocityParams);
        return ((standin.web.PluginModuleDescriptor) descriptor).getHtml(resource, params);
    }
}
