/*
 * Defines the mapping service between project components and versions. It covers adding, dating,
 * releasing, archiving, describing and deleting mappings. It lists versions, components and
 * mappings by project key, project id, component or version. It also checks project permissions
 * and clears caches. Two Version types appear: the plugin's own Version and Jira's project
 * Version, which is always written fully qualified. Mapping ids are ints, while Jira component,
 * version and project ids are longs.
 */
package com.jalrivia.jira.versioning;

import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;
import com.jalrivia.jira.versioning.bundles.BundleService;
import com.jalrivia.jira.versioning.data.CmpVersionUpdateInfo;
import com.jalrivia.jira.versioning.data.ComponentReleaseCheckResult;

import java.util.Date;
import java.util.List;

import javax.annotation.Nonnull;

@DontObfuscateMethods
public interface CmpVersionMappingService {

	/**
	 * Behaviour passed to addMapping as updateBehaviour; it decides how the linked project version
	 * is handled when a mapping is added.
	 */
	public enum UPDATE_PROJECT_VERSION {
		ONE_TO_ONE,
		ALWAYS,
		NEVER;

	}

	/**
	 * Overload taking the project version's id; the next one takes the Jira Version object itself.
	 */
	public abstract void updateProjectVersion(CmpVersionUpdateInfo updateInfo, Long projectVersionId);

	public abstract void updateProjectVersion(CmpVersionUpdateInfo updateInfo,
			com.atlassian.jira.project.version.Version projectVersion);

	public abstract void synchFromProjectVersionsToComponentVersions(Project project);

	public abstract CmpVersionMapping addMapping(CmpVersionMapping mapping, UPDATE_PROJECT_VERSION updateBehaviour);

	public abstract CmpVersionMapping updateReleaseDate(int mappingId, Date date);

	public abstract CmpVersionMapping updateStartDate(int mappingId, Date date);
	
	public abstract void deleteMapping(int mappingId);

	public abstract CmpVersionMapping getMapping(int mappingId);

	/**
	 * The workflow validator calls this with the issue's component ids and includeAllVersions set
	 * to false, and treats an empty result as "nothing to check".
	 */
	public abstract List<Version> getApplicableVersions(List<Long> componentIds, long projectId, boolean includeAllVersions);

	public abstract Project getProject(String projectKey);

	public abstract Project getProject(Long projectId);

	public abstract List<CmpVersionMapping> getMappingsForComponent(Long componentId);

	public abstract List<CmpVersionMapping> getMappingsForVersion(Long versionId);

	public abstract List<Version> getAllVersions(Long projectId, boolean isValid, boolean excludeArchived);

	public abstract List<Component> getAllComponents(String projectKey);

	public abstract List<Component> getAllComponents(Long projectId);

	public abstract List<CmpVersionMappingImp> getAllMappings(String projectKey);

	public abstract List<CmpVersionMappingImp> getAllMappings();

	/**
	 * The project tab treats a user as restricted only when both this check and hasCMPermission
	 * return false.
	 */
	public abstract boolean hasAdministerProjectPermission(Project project, ApplicationUser user);

	public abstract boolean hasBrowseOrAdministerProjectPermission(Project project, ApplicationUser user);

	public abstract boolean hasCMPermission(Project project, ApplicationUser user);

	/**
	 * Used by the project tab with the current project's id.
	 */
	public abstract List<CmpVersionMappingImp> getAllMappings(Long projectId);

	public abstract CmpVersionUpdateInfo getUpdateInfoFromProjectVersion(@Nonnull com.atlassian.jira.project.version.Version projectVersion);

	public abstract CmpVersionUpdateInfo getUpdateInfoFromProjectVersion(Long projectVersionId);

	/**
	 * BundleService is supplied by a setter rather than through the constructor.
	 */
	public abstract void setBundleService(BundleService bundleService);

	/**
	 * Looks a mapping up by its component id and version id pair, whereas the int overload takes
	 * the mapping's own id.
	 */
	public abstract CmpVersionMapping getMapping(long componentId, long versionId);

	public abstract CmpVersionMapping updateReleaseStatus(int mappingId, boolean released);
	public abstract void updateArchiveStatus(int mappingId, boolean archive);

	public abstract Integer getMajorVersion();

	public abstract Integer getMinorVersion();

	public abstract List<Version> getAllVersions(String projectKey, boolean isValid, boolean excludeArchived);

	public abstract void invalidateAllCaches();

	/**
	 * The returned check result type also defines the ReleaseStrategy that releaseComponentVersion
	 * takes.
	 */
	public abstract ComponentReleaseCheckResult preCheckComponentVersionRelease(long componentId, long versionId);

	/**
	 * newVersionId, releaseDate and releaseStrategy are supplied together with the component and
	 * version being released.
	 */
	public abstract void releaseComponentVersion(long componentId, long versionId, long newVersionId,
			Date releaseDate, ComponentReleaseCheckResult.ReleaseStrategy releaseStrategy);

	public abstract void unreleaseComponentVersion(long componentId, long versionId);

	public abstract void updateVersion(int mappingId, CmpVersionUpdateInfo updateInfo);

	public abstract CmpVersionMappingImp getMappingImp(int mappingId);

	public abstract Date fromStringToDate(String string);

	public abstract CmpVersionMapping updateMappingDescription(int mappingId, String sanitizedDescription);

}
