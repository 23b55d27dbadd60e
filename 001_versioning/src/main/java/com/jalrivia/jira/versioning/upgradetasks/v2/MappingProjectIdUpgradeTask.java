/*
 * Upgrade task for model version 2. It migrates the entity tables, then backfills the project id
 * of each stored component-version mapping that has none. The entity is wrapped in
 * CmpVersionMappingImp, and ProjectIdResolver derives the id from a project key where the wrapper
 * exposes one, or otherwise from the mapping's component. The result is written back even when it
 * is still null.
 */
package com.jalrivia.jira.versioning.upgradetasks.v2;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.external.ActiveObjectsUpgradeTask;
import com.atlassian.activeobjects.external.ModelVersion;
import com.jalrivia.jira.versioning.Bundle;
import com.jalrivia.jira.versioning.BundleContent;
import com.jalrivia.jira.versioning.CmpVersionMapping;
import com.jalrivia.jira.versioning.CmpVersionMappingImp;
import com.jalrivia.jira.versioning.subcomponents.Subcomponent;
import com.jalrivia.jira.versioning.subcomponents.VirtualComponent;
import com.jalrivia.jira.versioning.util.ProjectIdResolver;
import com.jalrivia.jira.versioning.versiongraph.VersionContainsVersion;

public class MappingProjectIdUpgradeTask implements ActiveObjectsUpgradeTask
{
	private final ProjectIdResolver projectIdResolver;

	public MappingProjectIdUpgradeTask(ProjectIdResolver projectIdResolver)
	{
		this.projectIdResolver = projectIdResolver;
	}

	@Override
	public ModelVersion getModelVersion()
	{
		return ModelVersion.valueOf("2");
	}

	@Override
	public void upgrade(ModelVersion currentVersion, ActiveObjects ao)
	{
		// Migration must come before the find below, so the project id column exists when the loop
		// reads and sets it.
		ao.migrate(
				Subcomponent.class,
				CmpVersionMapping.class,
				Bundle.class,
				BundleContent.class,
				VirtualComponent.class,
				VersionContainsVersion.class
		);

		CmpVersionMapping[] mappings = ao.find(CmpVersionMapping.class);
		for(CmpVersionMapping mapping: mappings)
		{
			if (mapping.getProjectId() == null)
			{
				// The resolver reads a project key only from a CmpVersionMappingImp, so the raw
				// entity is wrapped before the lookup; a null result leaves the column empty.
				CmpVersionMappingImp mappingImp = new CmpVersionMappingImp(mapping);
				Long projectId = projectIdResolver.getProjectIdFromMapping(mappingImp);
				mapping.setProjectId(projectId);
			}
			// save runs for every row, including rows that already had a project id.
			mapping.save();
		}
	}
}
