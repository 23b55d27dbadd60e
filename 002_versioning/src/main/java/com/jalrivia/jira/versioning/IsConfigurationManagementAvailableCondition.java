/*
 * Shows the configuration management tab for a project as long as fixVersions or components is
 * visible in at least one field configuration scheme.
 */
package com.jalrivia.jira.versioning;

import com.atlassian.jira.project.Project;
import com.atlassian.jira.web.FieldVisibilityManager;
import com.atlassian.plugin.web.Condition;

import java.util.Map;

/**
 * Shows the configuration management tab unless fixVersions and components are both hidden for the project.
 * 
 */
public class IsConfigurationManagementAvailableCondition implements Condition
{
    private final FieldVisibilityManager fieldVisibilityManager;

    public IsConfigurationManagementAvailableCondition(final FieldVisibilityManager fieldVisibilityManager)
    {
        this.fieldVisibilityManager = fieldVisibilityManager;
    }

    /**
     * No module parameters are used.
     */
    @Override
    public void init(Map<String, String> paramMap) {
        
    }

    @Override
    public boolean shouldDisplay(Map<String, Object> bean) {

        final Project project = (Project) bean.get("project");
        // A context without a "project" entry hides the tab.
        return project != null && (!fieldVisibilityManager.isFieldHiddenInAllSchemes(project.getId(), "fixVersions", null) || !fieldVisibilityManager.isFieldHiddenInAllSchemes(project.getId(), "components", null));
    }
}
