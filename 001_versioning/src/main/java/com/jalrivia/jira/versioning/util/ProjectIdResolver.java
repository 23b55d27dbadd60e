/*
 * Resolves Jira project ids and Project objects from the identifiers the plugin stores: an
 * explicit id, a project key, a component id or a version id. Each is looked up through the
 * matching Jira manager. A lookup that finds nothing returns null. Ids pass through a Project
 * object, so an id that names no project also comes back as null.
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

public class ProjectIdResolver
{
	private final ProjectComponentManager componentManager;
	private final ProjectManager projectManager;
	private final VersionManager versionManager;

	public ProjectIdResolver(ProjectComponentManager componentManager, ProjectManager projectManager, VersionManager versionManager)
	{
		this.componentManager = componentManager;
		this.projectManager = projectManager;
		this.versionManager = versionManager;
	}

	public Long getProjectIdFromMapping(CmpVersionMapping mapping)
	{
		Project project;
		// An explicit project id wins outright; if it names no project, the method returns null
		// without trying the key or the component.
		if (mapping.getProjectId() != null)
		{
			project = projectManager.getProjectObj(mapping.getProjectId());
			return fromProject(project);
		}
		else if (mapping instanceof CmpVersionMappingImp)
		{
			CmpVersionMappingImp mappingImp = (CmpVersionMappingImp) mapping;
			// The key exists only on the CmpVersionMappingImp wrapper; a null key falls through to
			// the component lookup below, as does a plain entity.
			if (mappingImp.getProjectKey() != null)
			{
				project = projectManager.getProjectByCurrentKey(mappingImp.getProjectKey());
				return fromProject(project);
			}
		}
		// Last resort: the project that owns the mapping's component, or null if there is no
		// component id or the component no longer exists.
		if (mapping.getComponentId() != null)
		{
			ProjectComponent projectComponent = componentManager.getProjectComponent(mapping.getComponentId());
			if (projectComponent == null) return null;
			return projectComponent.getProjectId();
		}
		return null;
	}

	public Project getProject(Long projectId, String projectKey)
	{
		// An id of zero or below counts as absent, so the current project key is used instead.
		if (projectId != null && projectId > 0)
		{
			return projectManager.getProjectObj(projectId);
		}
		return projectManager.getProjectByCurrentKey(projectKey);
	}

	public Long getProjectId(Long projectId, String projectKey)
	{
		// Same choice as getProject, returning only the id.
		if (projectId != null && projectId > 0)
		{
			Project project = projectManager.getProjectObj(projectId);
			return fromProject(project);
		}
		Project project = projectManager.getProjectByCurrentKey(projectKey);
		return fromProject(project);
	}

	private Long fromProject(Project project)
	{
		if (project == null)
			return null;
		return project.getId();
	}

	public Long getProjectIdFromComponent(long componentId)
	{
		ProjectComponent projectComponent = componentManager.getProjectComponent(componentId);
		if (projectComponent == null) return null;
		return projectComponent.getProjectId();
	}

	public Long getProjectIdFromVersion(long versionId)
	{
		// A version id that matches no version gives null rather than a project id.
		Version version = versionManager.getVersion(versionId);
		if (version == null) return null;
		return version.getProjectId();
	}

	public Project getProject(String projectIdOrKey)
	{
		// The argument is tried first as a current project key, then as a numeric id.
		Project project = projectManager.getProjectByCurrentKey(projectIdOrKey);
		if (project != null) return project;
		try
		{
			// A non-numeric string such as "ABC" makes Long.valueOf throw, and the catch turns
			// that into null.
			return projectManager.getProjectObj(Long.valueOf(projectIdOrKey));
		}
		catch (Exception e)
		{
			return null;
		}

	}
}
