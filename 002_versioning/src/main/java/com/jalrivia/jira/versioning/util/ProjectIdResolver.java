/*
 * Maps mappings, components, versions, ids and keys onto Jira projects or their ids, returning
 * null rather than throwing when nothing matches. It wraps three Jira managers.
 * MappingProjectIdUpgradeTask calls resolveMappingProjectId to back-fill mapping rows.
 */
package com.jalrivia.jira.versioning.util;

import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.bc.project.component.ProjectComponentManager;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.project.version.VersionManager;
import com.jalrivia.jira.versioning.CmpVersionMapping;
import com.jalrivia.jira.versioning.CmpVersionMappingImp;

public class ProjectIdResolver {

    private final ProjectComponentManager componentManager;
    private final ProjectManager projectManager;
    private final VersionManager versionManager;

    public ProjectIdResolver(
            ProjectComponentManager componentManager,
            ProjectManager projectManager,
            VersionManager versionManager) {
        this.componentManager = componentManager;
        this.projectManager = projectManager;
        this.versionManager = versionManager;
    }

    /**
     * Tries sources in order. A stored project id comes first, checked against ProjectManager so
     * that a deleted project gives null. Next is the project key when the mapping is a
     * CmpVersionMappingImp, then the project of the mapping's component. A missing component or no
     * usable source yields null.
     */
    public Long resolveMappingProjectId(CmpVersionMapping mapping) {
        if (mapping.getProjectId() != null)
            return toProjectId(projectManager.getProjectObj(mapping.getProjectId()));

        if (mapping instanceof CmpVersionMappingImp) {
            CmpVersionMappingImp imp = (CmpVersionMappingImp) mapping;
            if (imp.getProjectKey() != null)
                return toProjectId(projectManager.getProjectByCurrentKey(imp.getProjectKey()));
        }

        if (mapping.getComponentId() != null) {
            ProjectComponent component = componentManager.getProjectComponent(mapping.getComponentId());
            if (component == null)
                return null;
            return component.getProjectId();
        }

        return null;
    }

    public Project findProject(Long id, String key) {
        // Ids of zero or below count as absent, so findProject(0L, "ABC") looks the project up by
        // key "ABC". A positive id wins even when a key is also given.
        return (id != null && id > 0) ? projectManager.getProjectObj(id) : projectManager.getProjectByCurrentKey(key);
    }

    public Long resolveProjectIdByIdOrKey(Long id, String key) {
        return (id != null && id > 0) ? toProjectId(projectManager.getProjectObj(id)) : toProjectId(projectManager.getProjectByCurrentKey(key));
    }

    private Long toProjectId(Project project) {
        return project == null ? null : project.getId();
    }

    public Long getComponentProjectId(long componentId) {
        ProjectComponent component = componentManager.getProjectComponent(componentId);
        if (component == null)
            return null;
        return component.getProjectId();
    }

    public Long getVersionProjectId(long versionId) {
        Version version = versionManager.getVersion(versionId);
        if (version == null)
            return null;
        return version.getProjectId();
    }

    public Project findProjectByKeyOrId(String projectKeyOrId) {
        // The text is tried as a project key first. Only when no project has that key is it parsed
        // as a numeric id, so "10000" resolves by id, and any parse failure gives null.
        Project project = projectManager.getProjectByCurrentKey(projectKeyOrId);
        if(project != null) {
            return project;
        }

        try {
            Long projectId = Long.valueOf(projectKeyOrId);
            return projectManager.getProjectObj(projectId);
        } catch (Exception e) {
            return null;
        }
    }
}
