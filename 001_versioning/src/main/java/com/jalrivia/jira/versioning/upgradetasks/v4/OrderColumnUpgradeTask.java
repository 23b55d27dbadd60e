/*
 * Upgrade task for model version 4. It performs only a schema migration, now covering the
 * subproject entities as well; no row data is read or rewritten.
 */
package com.jalrivia.jira.versioning.upgradetasks.v4;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.external.ActiveObjectsUpgradeTask;
import com.atlassian.activeobjects.external.ModelVersion;
import com.jalrivia.jira.versioning.Bundle;
import com.jalrivia.jira.versioning.BundleContent;
import com.jalrivia.jira.versioning.CmpVersionMapping;
import com.jalrivia.jira.versioning.subcomponents.Subcomponent;
import com.jalrivia.jira.versioning.subcomponents.VirtualComponent;
import com.jalrivia.jira.versioning.subprojects.Subproject;
import com.jalrivia.jira.versioning.subprojects.VirtualProject;
import com.jalrivia.jira.versioning.versiongraph.VersionContainsVersion;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OrderColumnUpgradeTask implements ActiveObjectsUpgradeTask
{
	protected Logger log = LoggerFactory.getLogger(OrderColumnUpgradeTask.class);

	@Override
	public ModelVersion getModelVersion()
	{
		return ModelVersion.valueOf("4");
	}

	@Override
	public void upgrade(ModelVersion currentVersion, ActiveObjects ao)
	{
		// VirtualProject and Subproject first join the migrated list at this version, so their
		// tables enter the schema here; the six earlier types are listed again alongside them.
		ao.migrate(Subcomponent.class,
				CmpVersionMapping.class,
				Bundle.class,
				BundleContent.class,
				VirtualComponent.class,
				VersionContainsVersion.class,
				VirtualProject.class,
				Subproject.class
		);
	}
}
