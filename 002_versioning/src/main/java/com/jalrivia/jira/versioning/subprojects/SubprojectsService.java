/*
 * Contract behind the subproject REST resource and JQL function. It manages virtual projects,
 * builds and edits the hierarchy of real and virtual projects, resolves names to ids, and fills
 * hierarchy nodes with issue counts and project details.
 */
package com.jalrivia.jira.versioning.subprojects;

import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.project.Project;
import com.jalrivia.jira.versioning.DontObfuscateMethods;

import java.util.List;
import java.util.Optional;

@DontObfuscateMethods
public interface SubprojectsService {
    Optional<VirtualProject> getVirtualProjectByName(String name);

    void addVirtualProject(VirtualProjectImp newProject);

    void deleteVirtualProjectById(int id);

    List<VirtualProjectImp> getVirtualProjectImps(boolean filterOutUsedInHierarchy);


    ProjectHierarchy getSubprojectHierarchy(boolean useDefaultHierarchy);

    ProjectHierarchy getSubprojectHierarchyOf(long rootId);

    void removeFromSubprojectsHierarchy(Long projectId);

    /**
     * Returns ids for both kinds of project; callers treat null as not found and ids of 10000 and
     * above as real projects.
     */
    Long convertToVirtualOrRealProjectId(String projectName);

    List<RealProjectImp> getRealProjects(boolean filterOutUsedInHierarchy);

    boolean hasPermissionForProject(Project projectObj);

    void addToSubprojectsHierarchy(SubProjectAddInfo spai);

    void addIssueCounts(ProjectHierarchy hierarchy, String query) throws SearchException;

    void setExtendedProjectInfo(ProjectHierarchy hierarchy);

    void renameVirtualProject(int id, String name);
}
