/*
 * Active Objects upgrade task for model version 1. Its only work is to ask Active Objects to bring
 * the tables of the six listed entity types in line with their entity interfaces, so later code
 * can rely on those tables and columns.
 */
package com.jalrivia.jira.versioning.upgradetasks.v1;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.external.ActiveObjectsUpgradeTask;
import com.atlassian.activeobjects.external.ModelVersion;
import com.jalrivia.jira.versioning.Bundle;
import com.jalrivia.jira.versioning.BundleContent;
import com.jalrivia.jira.versioning.CmpVersionMapping;
import com.jalrivia.jira.versioning.subcomponents.Subcomponent;
import com.jalrivia.jira.versioning.subcomponents.VirtualComponent;
import com.jalrivia.jira.versioning.versiongraph.VersionContainsVersion;

public class VirtualColumnUpgradeTask implements ActiveObjectsUpgradeTask
{
	public VirtualColumnUpgradeTask()
	{
	}

	@Override
	public ModelVersion getModelVersion()
	{
		// Active Objects runs this task only when the stored model version is lower than this
		// value, and it orders upgrade tasks by it.
		return ModelVersion.valueOf("1");
	}

	@Override
	public void upgrade(ModelVersion currentVersion, ActiveObjects ao)
	{
		ao.migrate(
				Subcomponent.class,
				CmpVersionMapping.class,
				Bundle.class,
				BundleContent.class,
				VirtualComponent.class,
				VersionContainsVersion.class
		);
	}
}
