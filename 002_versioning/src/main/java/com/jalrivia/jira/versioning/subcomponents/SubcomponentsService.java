/*
 * Service contract for virtual components, hierarchy links and component lookups, used by the REST
 * resources and the JQL function. Many lookups return an Optional, which callers turn into 404 or
 * 400 responses or an empty result. The interface is marked for Active Objects transaction
 * handling.
 */
package com.jalrivia.jira.versioning.subcomponents;

import com.atlassian.activeobjects.tx.Transactional;
import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.project.Project;
import com.jalrivia.jira.versioning.DontObfuscateMethods;

import java.util.List;
import java.util.Optional;

@Transactional
@DontObfuscateMethods
public interface SubcomponentsService {
    VirtualComponent createVirtualComponent(String name, String projectKey);
    Optional<VirtualComponent>  updateVirtualComponent(int id, String name);
    void deleteVirtualComponent(int id);
    /**
     * isParentVirtual, isVirtual and isAfterVirtual say whether each matching id names a virtual
     * or a real component. The resource passes -1 as afterComponentId when no sibling is given.
     */
    Optional<ComponentHierarchy> addComponentToHierarchy(String projectKey, long parentComponentId, boolean isParentVirtual, long componentId, boolean isVirtual, long afterComponentId, boolean isAfterVirtual);

    List<Subcomponent> getAllSubcomponentsOf(String projectKey);
    List<VirtualComponent> getVirtualComponentsOf(String projectKey, boolean filterUsedInHierarchy);
    /**
     * virtual selects which kind of component id refers to; the JQL function passes a virtual
     * component's id with true.
     */
    Optional<Subcomponent> getSubcomponent(long projectId, long id, boolean virtual);
    Optional<Subcomponent> getSubcomponentWithLinkId(int linkId);
    /**
     * @return Hierarchy of which the component with id=<code>linkId</code> in.
     */
    Optional<ComponentHierarchy> deleteLink(int linkId);
    /**
     * Overloads fetch a hierarchy by link id, by project key, or from a Subcomponent; only the
     * Subcomponent form returns a value directly rather than an Optional.
     */
    Optional<ComponentHierarchy> getComponentHierarchy(int linkId);

    Optional<VirtualComponent> getVirtualComponentWithId(int id);
    List<ProjectComponent> getProjectComponents(List<Project> projects, String componentName);

    /**
     * Get the component hierarchy of a project.
     *
     * @param projectKey key of the project
     * @param allComponentsAreChildren make all components subordinate to a common parent
     */
    Optional<ComponentHierarchy> getComponentHierarchy(String projectKey, boolean allComponentsAreChildren);
    ComponentHierarchy getComponentHierarchy(Subcomponent subcomponent);
    List<ProjectComponent> getProjectComponentsOfHierarchy(int hierarchyLinkId);
    String getSubcomponentName(Long componentId, boolean isVirtual);
    Optional<ProjectComponent> getProjectComponentWithName(long projectId, String name);
    ParentComponentHierarchy getParentComponentHierarchy(long id);

    /**
     * Returns nothing; the search resource reads the counts back from the hierarchy it passed in.
     */
    void addIssueCounts(Long projectId, ComponentHierarchy hierarchy, String query);
}
