/*
 * Contract for managing component-version mappings in a Jira project: creating, reading, updating
 * and deleting mappings, listing a project's versions and components, checking user permissions,
 * and releasing or unreleasing a version for one component. Lookups by int mapping id declare
 * NotFoundException. The workflow validator calls getApplicableVersions, and the project tab calls
 * getAllMappings(Long) and the two permission checks.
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
public interface CmpVersionMappingService
{

	/**
	 * Policy passed to addMapping through its setMappingVersionToProjectVersion parameter; how
	 * each constant is applied is left to the implementation.
	 */
	public enum UPDATE_PROJECT_VERSION
	{
		ONE_TO_ONE,
		ALWAYS,
		NEVER
	}

	/**
	 * Same update as the documented overload below, but identifies the project version by its ID.
	 */
	public void updateProjectVersion(CmpVersionUpdateInfo cmpVersionUpdateInfo, Long projectVersionId);

    /**
     * Updates a project version with the given update data.
     * @param cmpVersionUpdateInfo update data
     * @param projectVersion project version
     */
	public void updateProjectVersion(CmpVersionUpdateInfo cmpVersionUpdateInfo, com.atlassian.jira.project.version.Version projectVersion);

	public void synchFromProjectVersionsToComponentVersions(Project project);

	public CmpVersionMapping addMapping(CmpVersionMapping mapping, UPDATE_PROJECT_VERSION setMappingVersionToProjectVersion);

	public CmpVersionMapping updateReleaseDate(int id, Date date) throws NotFoundException;

	public CmpVersionMapping updateStartDate(int id, Date date) throws NotFoundException;

	public void deleteMapping(int id) throws NotFoundException;

	public CmpVersionMapping getMapping(int id) throws NotFoundException;

	/**
	 * The workflow validator passes false for includeAllVersions and treats an empty result as no
	 * restriction for the issue's components.
	 */
	public List<Version> getApplicableVersions(List<Long> componentIds, long projectId, boolean includeAllVersions);

	public Project getProject(String projectKey);
	public Project getProject(Long projectId);

	public List<CmpVersionMapping> getMappingsForComponent(Long componentId);
	public List<CmpVersionMapping> getMappingsForVersion(Long versionId);
	public List<Version> getAllVersions(Long projectId, boolean isValid, boolean excludeArchived);
	
	public List<Component> getAllComponents(String projectKey);
	public List<Component> getAllComponents(Long projectId);
	public List<CmpVersionMappingImp> getAllMappings(String projectKey) throws NotFoundException;
	public List<CmpVersionMappingImp> getAllMappings();
	public boolean hasAdministerProjectPermission(Project project, ApplicationUser appUser);
	public boolean hasBrowseOrAdministerProjectPermission(Project project, ApplicationUser appUser);
	public boolean hasCMPermission(Project project, ApplicationUser appUser);

	/**
	 * Returns detail beans rather than entities; the project tab calls this with the current
	 * project's ID.
	 */
	public List<CmpVersionMappingImp> getAllMappings(Long projectId);

	public CmpVersionUpdateInfo getUpdateInfoFromProjectVersion(@Nonnull com.atlassian.jira.project.version.Version projectVersion);
    public CmpVersionUpdateInfo getUpdateInfoFromProjectVersion(Long projectVersionId);

	public void setBundleService(BundleService bundleService);

	/**
	 * Looks up by component and version pair rather than by mapping ID; unlike the int overloads,
	 * it declares no NotFoundException.
	 */
	public CmpVersionMapping getMapping(long componentId, long versionId);

	public CmpVersionMapping updateReleaseStatus(int id, boolean isReleased) throws NotFoundException;
	public void updateArchiveStatus(int id, boolean isArchived) throws NotFoundException;

	public Integer getMajorVersion();
	public Integer getMinorVersion();

	public List<Version> getAllVersions(String projectKey, boolean isValid, boolean excludeArchived);
	public void invalidateAllCaches();


	/**
	 * Returns a ComponentReleaseCheckResult, whose nested ReleaseStrategy type is the one
	 * releaseComponentVersion takes.
	 */
	public ComponentReleaseCheckResult preCheckComponentVersionRelease(long componentId, long versionId) throws NotFoundException;
	public void releaseComponentVersion(long componentId, long versionId, long newVersionId, Date releaseDate, ComponentReleaseCheckResult.ReleaseStrategy releaseStrategy) throws NotFoundException;
	public void unreleaseComponentVersion(long componentId, long versionId) throws NotFoundException;

    void updateVersion(int cmpVersionMappingId, CmpVersionUpdateInfo newVersion) throws NotFoundException;

    CmpVersionMappingImp getMappingImp(int mappingId) throws NotFoundException;

    Date fromStringToDate(String dateStr);

    CmpVersionMapping updateMappingDescription(int id, String description) throws NotFoundException;
}
