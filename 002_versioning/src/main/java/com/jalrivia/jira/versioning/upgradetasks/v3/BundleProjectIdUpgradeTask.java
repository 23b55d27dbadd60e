/*
 * Moves the schema to model version 3 and back-fills each bundle's project id from its stored
 * project key. Migration comes first so the id column exists. Then every bundle row is loaded,
 * those without an id are looked up by key through Jira's ProjectManager, and each row is saved.
 */
package com.jalrivia.jira.versioning.upgradetasks.v3;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.external.ActiveObjectsUpgradeTask;
import com.atlassian.activeobjects.external.ModelVersion;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.jalrivia.jira.versioning.Bundle;
import com.jalrivia.jira.versioning.BundleContent;
import com.jalrivia.jira.versioning.CmpVersionMapping;
import com.jalrivia.jira.versioning.subcomponents.Subcomponent;
import com.jalrivia.jira.versioning.subcomponents.VirtualComponent;
import com.jalrivia.jira.versioning.versiongraph.VersionContainsVersion;

public class BundleProjectIdUpgradeTask implements ActiveObjectsUpgradeTask {

    private final ProjectManager projectManager;

    public BundleProjectIdUpgradeTask(ProjectManager projectManager) {
        this.projectManager = projectManager;
    }

    @Override
    public ModelVersion getModelVersion() {
        return ModelVersion.valueOf("3");
    }

    @Override
    public void upgrade(ModelVersion modelVersion, ActiveObjects ao) {
        ao.migrate(
                Subcomponent.class,
                CmpVersionMapping.class,
                Bundle.class,
                BundleContent.class,
                VirtualComponent.class,
                VersionContainsVersion.class);
        for (Bundle bundle: ao.find(Bundle.class)) {
            if (bundle.getProjectId() == null) {
                // A key that no longer names a project yields null here. The bundle is then saved
                // with its project id still null, and the loop goes on to the next row.
                Project project = projectManager.getProjectObjByKey(bundle.getProjectKey());
                if (project != null)
                    bundle.setProjectId(project.getId());
            }
            bundle.save();
        }
    }
}
