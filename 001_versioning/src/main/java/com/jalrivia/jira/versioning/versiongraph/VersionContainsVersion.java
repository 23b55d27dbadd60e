/*
 * Declares a stored row in table VersionConVer linking a version to a version it contains, with a
 * component id and project id.
 */
package com.jalrivia.jira.versioning.versiongraph;

import net.java.ao.Entity;
import net.java.ao.schema.Indexed;
import net.java.ao.schema.Table;

@Table(value = "VersionConVer")
public interface VersionContainsVersion extends Entity
{
	/**
	 * Every id column is indexed so rows can be looked up by any of them.
	 */
	@Indexed
	Long getVersionId();

	void setVersionId(Long id);

	@Indexed
	Long getContainedVersionId();

	void setContainedVersionId(Long id);

	@Indexed
	Long getComponentId();

	void setComponentId(Long id);

	@Indexed
	Long getProjectId();

	void setProjectId(Long id);
}
