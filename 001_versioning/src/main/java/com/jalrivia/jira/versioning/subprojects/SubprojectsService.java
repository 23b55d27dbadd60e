/*
 * Declares the operations behind the subprojects REST resource and JQL function: managing virtual
 * projects, reading and editing the hierarchy, turning a project key, name or id into an id,
 * checking project permission and adding issue counts. SubprojectsResource maps the checked
 * exceptions declared here to 400 responses.
 */
package com.jalrivia.jira.versioning.subprojects;

import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.project.Project;
import com.jalrivia.jira.versioning.DontObfuscateMethods;
import com.jalrivia.jira.versioning.NotFoundException;
import com.jalrivia.jira.versioning.ValidationException;

import java.util.List;
import java.util.Optional;

@DontObfuscateMethods
public interface SubprojectsService
{
    /**
     * An empty Optional means no virtual project has this name, which the resource answers with a
     * 404 after an add.
     */
    Optional<VirtualProject> getVirtualProjectByName(String name);

    /**
     * A ValidationException here becomes a 400 with the exception message in the resource.
     */
    void addVirtualProject(VirtualProjectImp virtualProjectImp) throws ValidationException;

    /**
     * The resource maps NotFoundException to a 400 as well, not a 404.
     */
    void deleteVirtualProjectById(int id) throws NotFoundException;

    List<VirtualProjectImp> getVirtualProjectImps(boolean filterOutUsedInHierarchy);

    ProjectHierarchy getSubprojectHierarchy(boolean useDefaultHierarchy);

    ProjectHierarchy getSubprojectHierarchyOf(long projectId);

    void removeFromSubprojectsHierarchy(Long projectId);

    /**
     * The JQL function treats a null result as a project that does not exist.
     */
    Long convertToVirtualOrRealProjectId(String projectKeyOrNameOrId);

    List<RealProjectImp> getRealProjects(boolean filterOutUsedInHierarchy);

    boolean hasPermissionForProject(Project project);

    void addToSubprojectsHierarchy(SubProjectAddInfo subProjectAddInfo);

    /**
     * The resource calls this once per query on the same hierarchy, and a SearchException stops
     * the remaining queries.
     */
    void addIssueCounts(ProjectHierarchy subprojectHierarchy, String queryText) throws SearchException;

    void setExtendedProjectInfo(ProjectHierarchy projectHierarchy);

    void renameVirtualProject(int virtualProjectId, String newName) throws ValidationException;


}
