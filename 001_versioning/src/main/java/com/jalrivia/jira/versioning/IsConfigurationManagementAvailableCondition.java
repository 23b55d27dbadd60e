package com.jalrivia.jira.versioning;

import com.atlassian.jira.project.Project;
import com.atlassian.jira.web.FieldVisibilityManager;
import com.atlassian.plugin.PluginParseException;
import com.atlassian.plugin.web.Condition;

import java.util.Map;

/**
 * Web condition for the Configuration Management menu.
 */
public class IsConfigurationManagementAvailableCondition implements Condition{

    private final FieldVisibilityManager fieldVisibilityManager;

    public IsConfigurationManagementAvailableCondition(FieldVisibilityManager fieldVisibilityManager) {
        this.fieldVisibilityManager = fieldVisibilityManager;
    }

    public void init(Map<String, String> map) throws PluginParseException {
        //nothing
    }

    // Should display Configuration Management menu only when a project context exists
    // and at least one field (fixVersions or components) is displayed
    public boolean shouldDisplay(Map<String, Object> map) {
        // A context without a "project" entry hides the menu. A non-Project value under that key
        // would throw ClassCastException.
        final Project project = (Project) map.get("project");
        if (project == null)
            return false;
        return !fieldVisibilityManager.isFieldHiddenInAllSchemes(project.getId() , "fixVersions", null) || !fieldVisibilityManager.isFieldHiddenInAllSchemes(project.getId() , "components", null);
    }
}
