/*
 * Contract for storing and reading component hierarchies: link rows between real or virtual
 * components, plus the virtual components themselves. Active Objects' @Transactional on the
 * interface runs each method call in a transaction. The REST resource uses it for reading, editing
 * and counting issues in the tree, and the JQL function uses it to resolve virtual components and
 * expand hierarchies. Missing data comes back as an empty Optional, while some lookups throw
 * EntityNotFoundException.
 */
package com.jalrivia.jira.versioning.subcomponents;

import com.atlassian.activeobjects.tx.Transactional;
import com.atlassian.jira.bc.EntityNotFoundException;
import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.project.Project;
import com.jalrivia.jira.versioning.DontObfuscateMethods;

import java.util.List;
import java.util.Optional;

@Transactional
@DontObfuscateMethods
public interface SubcomponentsService {
    /**
     * Callers fetch the row with getSubcomponentWithLinkId first to learn its project for the
     * permission check. The REST resource reports an empty result as 400.
     */
    Optional<ComponentHierarchy> deleteLink(int linkId);
    Optional<Subcomponent> getSubcomponentWithLinkId(int linkId);

    VirtualComponent createVirtualComponent(String name, String projectKey);

    List<VirtualComponent> getVirtualComponentsOf(String projectKey, boolean includeDeleted);

    Optional<VirtualComponent> updateVirtualComponent(int id, String name);

    List<Subcomponent> getAllSubcomponentsOf(String projectKey);

    String getSubcomponentName(Long componentId, boolean isVirtualComponent) throws EntityNotFoundException;

    void deleteVirtualComponent(int id);

    /**
     * The REST resource passes -1 for afterComponentId when no position is given, and maps
     * IllegalArgumentException or EntityNotFoundException from here to 400.
     */
    Optional<ComponentHierarchy> addComponentToHierarchy(String projectKey, long parentComponentId, boolean isParentVirtual, long componentId,
                                                         boolean isVirtual, long afterComponentId, boolean isAfterComponentVirtual)
            throws EntityNotFoundException;

    ComponentHierarchy getComponentHierarchy(Subcomponent subcomponent) throws EntityNotFoundException;

    /**
     * Looks up by the id of a link row. The String overload below builds a whole project's tree
     * instead.
     */
    Optional<ComponentHierarchy> getComponentHierarchy(int subcomponentId);

    Optional<ComponentHierarchy> getComponentHierarchy(String projectKey, boolean allComponentsAreChildren);

    List<ProjectComponent> getProjectComponents(List<Project> projectsWithComponents, String componentName);

    /**
     * The JQL function calls this with a hierarchy's link id to get the real components it
     * contains.
     */
    List<ProjectComponent> getProjectComponentsOfHierarchy(int subcomponentId);

    Optional<Subcomponent> getSubcomponent(long projectId, long componentId, boolean isVirtualComponent);

    Optional<ProjectComponent> getProjectComponentWithName(long projectId, String name);

    /**
     * Takes an int id, so the JQL function narrows its parsed long before calling.
     */
    Optional<VirtualComponent> getVirtualComponentWithId(int id);

    ParentComponentHierarchy getParentComponentHierarchy(long componentId);

    /**
     * The search endpoint calls this once per query string, each time on the same hierarchy
     * object.
     */
    void addIssueCounts(Long projectId, ComponentHierarchy componentHierarchy, String query) throws SearchException;
}
