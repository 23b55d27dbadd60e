/*
 * Keeps a per-project tree of component links in ActiveObjects. Each Subcomponent row places
 * either a real Jira component or a named VirtualComponent under a parent, and a SEQ value orders
 * siblings. Callers create, rename and delete virtual components, insert or move links with a
 * cycle check, and delete links together with their subtrees. Reads rebuild ComponentHierarchy
 * trees with HTML titles, expand a tree into its real project components, find the ancestor chain
 * of a component, and add JQL issue counts per node. The bean registers for Jira events on start
 * so that deleting a project or component also removes its rows. Most writes run inside Jira
 * transactions that roll back when commit was not reached.
 */
package com.jalrivia.jira.versioning.subcomponents;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.jira.avatar.Avatar;
import com.atlassian.jira.avatar.AvatarService;
import com.atlassian.jira.bc.EntityNotFoundException;
import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.bc.project.component.ProjectComponentManager;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.event.ProjectDeletedEvent;
import com.atlassian.jira.event.bc.project.component.ProjectComponentDeletedEvent;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.transaction.Transaction;
import com.atlassian.jira.transaction.Txn;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.sal.api.message.I18nResolver;
import com.jalrivia.jira.versioning.data.UserWithAvatar;
import com.jalrivia.jira.versioning.util.AvatarHelper;
import com.google.common.collect.Lists;
import com.google.common.html.HtmlEscapers;

import java.net.URI;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import net.java.ao.Query;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;

/**
 * A tree node is identified by a component id paired with a virtual flag: real components use Jira
 * component ids and virtual ones use VirtualComponent ids. A link finds its children by matching
 * their parent id and parent-virtual flag to its own component id and virtual flag, not by link
 * id. A parent id of -1 marks a top-level link.
 */
public class SubcomponentsServiceImpl implements SubcomponentsService, DisposableBean, InitializingBean {
    private final EventPublisher eventPublisher;
    private final ProjectComponentManager projectComponentManager;
    private final ActiveObjects activeObjects;
    private final I18nResolver i18nResolver;
    private final ProjectManager projectManager;
    private final JiraAuthenticationContext authenticationContext;
    private final AvatarHelper avatarHelper;

    private Logger logger = LoggerFactory.getLogger(SubcomponentsServiceImpl.class);

    public SubcomponentsServiceImpl(ProjectComponentManager projectComponentManager,
                                    ActiveObjects activeObjects, I18nResolver i18nResolver,
                                    ProjectManager projectManager, EventPublisher eventPublisher,
                                    JiraAuthenticationContext authenticationContext, AvatarHelper avatarHelper
    ) {
        this.projectComponentManager = projectComponentManager;
        this.activeObjects = activeObjects;
        this.i18nResolver = i18nResolver;
        this.projectManager = projectManager;
        this.eventPublisher = eventPublisher;
        this.authenticationContext = authenticationContext;
        this.avatarHelper = avatarHelper;
    }

    @Override
    public void afterPropertiesSet() {
        eventPublisher.register(this);
    }

    /**
     * Unregisters on bean shutdown so the publisher no longer delivers events to this instance.
     */
    @Override
    public void destroy() {
        eventPublisher.unregister(this);
    }

    /**
     * Removes every link row and every virtual component of the deleted project in one
     * transaction, so a failure in either delete leaves both sets in place.
     */
    @EventListener
    public void onProjectDeleted(final ProjectDeletedEvent event) {
        final Transaction transaction = Txn.begin();
        try {
            final Long id = event.getId();
            List<Subcomponent> subcomponents = getSubcomponentsOfProject(id);
            activeObjects.delete(subcomponents.toArray(new Subcomponent[0]));
            List<VirtualComponent> virtualComponents = getVirtualComponentsOfProject(id);
            activeObjects.delete(virtualComponents.toArray(new VirtualComponent[0]));
            transaction.commit();
        } finally {
            transaction.finallyRollbackIfNotCommitted();
        }
    }

    /**
     * Only the link for the real component matters here (VIRTUAL_CMP false). Its whole subtree is
     * removed, so components that sat under it leave the tree rather than being moved up.
     */
    @EventListener
    public void onProjectComponentDeleted(final ProjectComponentDeletedEvent event) {
        final Transaction transaction = Txn.begin();
        try {
            final Long id = event.getId();
            // At most one link per component is expected, because addComponentToHierarchy reuses
            // an existing link instead of adding a second one; only the first match is used.
            final Subcomponent[] subcomponents = activeObjects.find(Subcomponent.class, Query.select().where("COMPONENT_ID = ? AND VIRTUAL_CMP = ?", id, false));
            if (subcomponents.length > 0) {
                deleteLinkRecursively(subcomponents[0].getID());
            }
            transaction.commit();
        } finally {
            transaction.finallyRollbackIfNotCommitted();
        }
    }

    /**
     * Returns the tree as it was before deletion, or empty when the link id is unknown. In that
     * case deleteLinkRecursively only logs a warning and nothing is removed.
     */
    @Override
    public Optional<ComponentHierarchy> deleteLink(final int id) {
        final Transaction transaction = Txn.begin();
        try {
            // The tree has to be read before the delete, since afterwards the rows it is built
            // from are gone.
            final Optional<ComponentHierarchy> deletedHierarchy = getComponentHierarchy(id);
            deleteLinkRecursively(id);
            transaction.commit();
            return deletedHierarchy;
        } finally {
            transaction.finallyRollbackIfNotCommitted();
        }
    }

    /**
     * Looks up a link by its own row id, not by component id.
     */
    @Override
    public Optional<Subcomponent> getSubcomponentWithLinkId(final int linkId) {
        final Query query = Query.select().where("ID = ?", linkId);
        final Subcomponent[] subcomponents = activeObjects.find(Subcomponent.class, query);
        if (subcomponents.length > 0) {
            return Optional.of(subcomponents[0]);
        }
        return Optional.empty();
    }

    /**
     * Deletes depth first, children before the link itself, so a failure part-way never leaves
     * rows whose parent row was already removed. An unknown id is logged and otherwise ignored.
     */
    private void deleteLinkRecursively(final int id) {
        final Query query = Query.select().where("ID = ?", id);
        final Subcomponent[] subcomponents = activeObjects.find(Subcomponent.class, query);
        if (subcomponents.length > 0) {
            final Subcomponent subcomponent = subcomponents[0];
            // Children are matched on the component the link places, so a component placed under
            // this link is found even if its own link row was created later.
            final Subcomponent[] children = activeObjects.find(Subcomponent.class,
                    Query.select().where("PARENT_ID = ? AND PARENT_VIRTUAL = ?", subcomponent.getComponentId(), subcomponent.isVirtualCmp()));
            for (final Subcomponent child : children) {
                deleteLinkRecursively(child.getID());
            }
            activeObjects.delete(subcomponents);
        } else {
            logger.warn("Request to delete subcomponent relationship which does not exist:{}", id);
        }
    }

    /**
     * Checks run in a fixed order: name length, project existence, clash with a virtual component
     * of that project, then clash with a real component of that project. Any failure throws
     * IllegalArgumentException before anything is created, and the finally block rolls back.
     */
    @Override
    public VirtualComponent createVirtualComponent(final String name, final String projectKey) {
        final Transaction transaction = Txn.begin();
        try {
            validateName(name);
            final Project project = projectManager.getProjectObjByKey(projectKey);
            if (project == null) {
                throw new IllegalArgumentException(i18nResolver.getText("error.unknown-project.label", projectKey));
            }
            if (findVirtualComponentByName(name, project.getId()).isPresent()) {
                throw new IllegalArgumentException(i18nResolver.getText("com.jalrivia.jira.subcomponents.there-is-already-a-virtual-component-with-the-same-name"));
            }
            if (getProjectComponentWithName(project.getId(), name).isPresent()) {
                throw new IllegalArgumentException(i18nResolver.getText("com.jalrivia.jira.subcomponents.there-is-already-a-real-component-with-that-name"));
            }
            final VirtualComponent vc = activeObjects.create(VirtualComponent.class);
            vc.setName(name);
            vc.setProjectId(project.getId());
            vc.save();
            transaction.commit();
            return vc;
        } finally {
            transaction.finallyRollbackIfNotCommitted();
        }
    }

    /**
     * Accepts a trimmed length from 1 to 249. For example, null, "   " (trimmed length 0) and a
     * 250-character name all throw. Callers still store and compare the untrimmed string.
     */
    private void validateName(String name) {
        if (name == null || name.trim().length() <= 0 || name.trim().length() >= 250) {
            throw new IllegalArgumentException(i18nResolver.getText("com.jalrivia.jira.subcomponents.name-should-be-between-0-and-250-characters"));
        }
    }

    /**
     * Returns an empty list for an unknown project key. With filterUsedInHierarchy set, virtual
     * components that already appear anywhere in the project tree are removed, leaving only the
     * ones not yet placed.
     */
    @Override
    public List<VirtualComponent> getVirtualComponentsOf(final String projectKey, final boolean filterUsedInHierarchy) {
        final Project project = projectManager.getProjectObjByKey(projectKey);
        if (project == null) {
            return Collections.emptyList();
        }
        final List<VirtualComponent> vcs = getVirtualComponentsOfProject(project.getId());
        if (filterUsedInHierarchy) {
            final Optional<ComponentHierarchy> componentHierarchy = getComponentHierarchy(projectKey, false);
            componentHierarchy.ifPresent(hierarchy -> removeHierarchyComponents(vcs, hierarchy));
        }
        return vcs;
    }

    /**
     * Walks the whole tree recursively and removes from the caller's list, which it changes in
     * place, each virtual node's matching component. Real nodes never match because of the
     * isVirtual test.
     */
    private void removeHierarchyComponents(List<VirtualComponent> components, ComponentHierarchy hierarchy) {
        List<VirtualComponent> toDelete = new ArrayList<>();
        for (VirtualComponent component : components) {
            if (component.getID() == hierarchy.getComponentId().intValue() && hierarchy.isVirtual()) {
                toDelete.add(component);
            }
        }
        // Matches are collected first and removed afterwards, because removing from the list while
        // iterating over it would throw ConcurrentModificationException.
        for (VirtualComponent virtualComponent : toDelete) {
            components.remove(virtualComponent);
        }
        for (ComponentHierarchy childHierarchy : hierarchy.getChildren()) {
            removeHierarchyComponents(components, childHierarchy);
        }
    }

    private List<VirtualComponent> getVirtualComponentsOfProject(Long projectId) {
        return Lists.newArrayList(
                activeObjects.find(VirtualComponent.class, Query.select().where("PROJECT_ID = ?", projectId)));
    }

    /**
     * Returns empty, with nothing changed, when no virtual component has this id. The exceptions
     * thrown inside the lambda escape ifPresent, so commit is skipped and the transaction rolls
     * back.
     */
    @Override
    public Optional<VirtualComponent> updateVirtualComponent(final int id, final String newName) {
        final Transaction transaction = Txn.begin();
        try {
            validateName(newName);
            final Optional<VirtualComponent> virtualComponentWithId = getVirtualComponentWithId(id);
            virtualComponentWithId.ifPresent(vc -> {
                // The component itself is excluded from the duplicate check, so saving it under
                // its current name passes here. It can still fail the real-component check below.
                if (findVirtualComponentByName(newName, vc.getProjectId()).filter(other -> other.getID() != id).isPresent()) {
                    throw new IllegalArgumentException(i18nResolver.getText("com.jalrivia.jira.subcomponents.there-is-already-a-virtual-component-with-the-same-name"));
                }
                if (getProjectComponentWithName(vc.getProjectId(), newName).isPresent()) {
                    throw new IllegalArgumentException(i18nResolver.getText("com.jalrivia.jira.subcomponents.there-is-already-a-real-component-with-that-name"));
                }
                vc.setName(newName);
                vc.save();
            });
            transaction.commit();
            return virtualComponentWithId;
        } finally {
            transaction.finallyRollbackIfNotCommitted();
        }
    }

    /**
     * Returns an empty list for an unknown project key.
     */
    @Override
    public List<Subcomponent> getAllSubcomponentsOf(final String projectKey) {
        final Project project = projectManager.getProjectObjByKey(projectKey);
        if (project == null) {
            return Collections.emptyList();
        }
        return getSubcomponentsOfProject(project.getId());
    }

    /**
     * Ordering by SEQ means that addChildHierarchies, which scans this list, adds siblings to each
     * node in sequence order.
     */
    private List<Subcomponent> getSubcomponentsOfProject(final Long projectId) {
        return Lists.newArrayList(
                activeObjects.find(Subcomponent.class,
                        Query.select()
                                .where("PROJECT_ID = ?", projectId)
                                .order("SEQ ASC")
                )
        );
    }

    /**
     * A virtual id is narrowed to int before lookup, and a missing virtual component throws
     * EntityNotFoundException. Several callers depend on this throw to spot and delete links to
     * components that no longer exist.
     */
    @Override
    public String getSubcomponentName(final Long componentId, final boolean isVirtual) {
        if (isVirtual) {
            final Optional<VirtualComponent> vc = getVirtualComponentWithId(componentId.intValue());
            if (vc.isPresent()) {
                return vc.get().getName();
            } else {
                throw new EntityNotFoundException("can't find virtual component" + componentId);
            }
        } else {
            return projectComponentManager.find(componentId).getName();
        }
    }

    /**
     * Only the VirtualComponent row is deleted. Links that point to it stay until the next tree
     * build reaches them; getSubcomponentName then throws and those links are deleted with their
     * subtrees.
     */
    @Override
    public void deleteVirtualComponent(final int id) {
        final Transaction transaction = Txn.begin();
        try {
            final Optional<VirtualComponent> vc = getVirtualComponentWithId(id);
            vc.ifPresent(activeObjects::delete);
            transaction.commit();
        } finally {
            transaction.finallyRollbackIfNotCommitted();
        }
    }

    /**
     * Returns empty for an unknown project. Parent and component are checked for existence first,
     * then the move is checked for cycles, and only then does the write transaction start. afterId
     * names the sibling to insert after; an id with no link puts the node at sequence 0.
     */
    @Override
    public Optional<ComponentHierarchy> addComponentToHierarchy(final String projectKey, final long parentComponentId,
                                                                final boolean parentIsVirtual, final long componentId,
                                                                final boolean isVirtual, final long afterId, final boolean afterIsVirtual) {
        final Project project = projectManager.getProjectObjByKey(projectKey);
        if (project == null) {
            return Optional.empty();
        }
        // A parent of -1 means top level and has no component to check; getSubcomponentName throws
        // for an unknown parent or component.
        if (parentComponentId != -1) {
            getSubcomponentName(parentComponentId, parentIsVirtual); // Validates parent id;
        }
        getSubcomponentName(componentId, isVirtual); // Validates component id;
        // Climbs from the proposed parent to the top through the stored links. For example, with A
        // at the top and B under A, moving A under B visits B, then B's parent A, which equals the
        // moved component, so the move is rejected. A component with no link ends the climb as if
        // it were top level.
        long ancestorId = parentComponentId;
        boolean ancestorIsVirtual = parentIsVirtual;
        while (ancestorId != -1) {
            if (ancestorId == componentId && ancestorIsVirtual == isVirtual) {
                throw new IllegalArgumentException("A component can't be moved under itself or one of its subcomponents");
            }
            final Optional<Subcomponent> ancestor = getSubcomponent(project.getId(), ancestorId, ancestorIsVirtual);
            ancestorId = ancestor.map(Subcomponent::getParentId).orElse(-1L);
            ancestorIsVirtual = ancestor.map(Subcomponent::isParentVirtual).orElse(false);
        }

        final Transaction transaction = Txn.begin();
        try {
            final Optional<Subcomponent> subcomponentWithTheId = getSubcomponent(project.getId(), componentId, isVirtual);
            // Example: if the "after" sibling has seq 1, the new seq is 2. If afterId has no link
            // in this project, seq is 0 and the node goes first.
            final int seq = getSubcomponent(project.getId(), afterId, afterIsVirtual).map(sc -> sc.getSeq() + 1).orElse(0);
            final Subcomponent subcomponent;
            if (subcomponentWithTheId.isPresent()) {
                // Makes room under the new parent. With siblings at 0, 1 and 2 and seq 2, the old
                // 2 becomes 3. Gaps left under a previous parent are not closed, so SEQ values
                // only need to order siblings.
                shiftSequences(project.getId(), parentComponentId, parentIsVirtual, seq);
                subcomponent = subcomponentWithTheId.get();
                // Only the parent and position change. Children are keyed on this component's id
                // and flag, not on the link row, so the whole subtree moves with it.
                subcomponent.setParentId(parentComponentId);
                subcomponent.setParentVirtual(parentIsVirtual);
                subcomponent.setSeq(seq);
            } else {
                shiftSequences(project.getId(), parentComponentId, parentIsVirtual, seq);
                subcomponent = activeObjects.create(Subcomponent.class);
                subcomponent.setProjectId(project.getId());
                subcomponent.setParentId(parentComponentId);
                subcomponent.setParentVirtual(parentIsVirtual);
                subcomponent.setComponentId(componentId);
                subcomponent.setVirtualCmp(isVirtual);
                subcomponent.setSeq(seq);
            }
            subcomponent.save();
            transaction.commit();
            // Built after commit from the saved row, so the returned tree reflects the new
            // position and the children the component already had.
            return Optional.of(getComponentHierarchy(subcomponent));
        } finally {
            transaction.finallyRollbackIfNotCommitted();
        }
    }

    /**
     * Adds one to the SEQ of every sibling under the given parent whose SEQ is at least seq. When
     * an existing link is moved within the same parent it may be shifted too, but its caller then
     * overwrites its SEQ.
     */
    private void shiftSequences(final Long projectId, final long parentComponentId,
                                final boolean parentIsVirtual, final int seq) {
        final Transaction transaction = Txn.begin();
        try {
            final Subcomponent[] toBeShifted = activeObjects.find(Subcomponent.class,
                    Query.select()
                            .where("PROJECT_ID = ? AND PARENT_ID = ? AND PARENT_VIRTUAL = ? AND SEQ >= ?",
                                    projectId, parentComponentId, parentIsVirtual, seq));
            for (Subcomponent subcomponent : toBeShifted) {
                subcomponent.setSeq(subcomponent.getSeq() + 1);
                subcomponent.save();
            }
            transaction.commit();
        } finally {
            transaction.finallyRollbackIfNotCommitted();
        }
    }

    /**
     * Builds the node for this link, then loads every link of its project once and attaches
     * descendants from that list. Throws EntityNotFoundException when this link's own component
     * cannot be named; broken descendants are deleted inside addChildHierarchies instead.
     */
    @Override
    public ComponentHierarchy getComponentHierarchy(final Subcomponent subcomponent) {
        final ComponentHierarchy topHierarchy = new ComponentHierarchy();
        topHierarchy.setLinkId(subcomponent.getID());
        topHierarchy.setIsVirtual(subcomponent.isVirtualCmp());
        topHierarchy.setComponentId(subcomponent.getComponentId());
        topHierarchy.setOrder(subcomponent.getSeq());
        fillHierarchyTitle(subcomponent, topHierarchy);
        addChildHierarchies(topHierarchy, getAllSubcomponentsOf(projectManager.getProjectObj(subcomponent.getProjectId()).getKey()));
        return topHierarchy;
    }

    /**
     * Returns empty for an unknown link id. If the link's own component no longer exists, the link
     * and its subtree are deleted, that deletion is committed, and empty is returned.
     */
    @Override
    public Optional<ComponentHierarchy> getComponentHierarchy(final int id) {
        final Transaction transaction = Txn.begin();
        try {
            final Query query = Query.select().where("ID = ?", id);
            Subcomponent[] subcomponents = activeObjects.find(Subcomponent.class, query);
            Optional<ComponentHierarchy> hierarchy;
            if (subcomponents.length > 0) {
                hierarchy = Optional.of(getComponentHierarchy(subcomponents[0]));
            } else {
                hierarchy = Optional.empty();
            }
            transaction.commit();
            return hierarchy;
        } catch (EntityNotFoundException e) {
            deleteLinkRecursively(id);
            Optional<ComponentHierarchy> empty = Optional.empty();
            transaction.commit();
            return empty;
        } finally {
            transaction.finallyRollbackIfNotCommitted();
        }
    }

    /**
     * Builds the whole project tree under a root node titled with the project's small avatar and
     * key. It returns empty only for an unknown project key; subcomponents is empty in that case
     * anyway.
     */
    @Override
    public Optional<ComponentHierarchy> getComponentHierarchy(final String projectKey, boolean includeProjectComponents) {
        final List<Subcomponent> subcomponents = getAllSubcomponentsOf(projectKey);
        final ComponentHierarchy topHierarchy = new ComponentHierarchy();
        final AvatarService as = ComponentAccessor.getAvatarService();

        final Project project = projectManager.getProjectObjByKey(projectKey);
        if (project == null) {
            return Optional.empty();
        }

        final URI configuredAvatarURL = as.getProjectAvatarAbsoluteURL(project, Avatar.Size.smallerThan(16));
        String avatarUrl = configuredAvatarURL.toString();
        topHierarchy.setTitle(MessageFormat.format("<img src=\"{0}\" class=\"{2}\"><span style='line-height:16px;margin-left:4px'>{1}</span>" , avatarUrl , projectKey, "aui-avatar aui-avatar-xsmall aui-avatar-project jira-system-avatar"));
        topHierarchy.setName(projectKey);
        // Top-level links are those whose parent id and parent-virtual flag match the root node's
        // component id and virtual flag, which this method leaves unset on the fresh node.
        addChildHierarchies(topHierarchy, subcomponents);
        // If no links exist yet and the caller asks for it, every real component of the project is
        // listed flat under the root. These nodes have link id -1 and order 0, since no rows back
        // them.
        if (topHierarchy.getChildren().size() == 0 && includeProjectComponents) {
            Collection<ProjectComponent> allProjectComponents = projectComponentManager.findAllForProject(
                    projectManager.getProjectObjByKey(projectKey).getId());
            for (ProjectComponent pc : allProjectComponents) {
                final ComponentHierarchy ch = new ComponentHierarchy();
                ch.setIsVirtual(false);
                ch.setTitle(decorateComponentTitle(pc.getName()));
                ch.setName(pc.getName());
                ch.setTooltip(pc.getDescription());
                ch.setComponentId(pc.getId());
                ch.setOrder(0);
                ch.setLinkId(-1);
                topHierarchy.add(ch);
            }
        }
        return Optional.of(topHierarchy);
    }

    /**
     * Name matching is exact and case-sensitive, over the given projects or over all projects when
     * the list is empty. A real match without a link adds itself. A real match with a link adds
     * the real components of its subtree, including itself.
     */
    @Override
    public List<ProjectComponent> getProjectComponents(final List<Project> projects, final String componentName) {
        final List<ProjectComponent> projectComponents = new ArrayList<>();
        List<ProjectComponent> projectComponentsWithMatchingName = findProjectComponentsByName(projects, componentName);

        for (ProjectComponent pc : projectComponentsWithMatchingName) {
            final Optional<Subcomponent> mbLinkToAnotherComponent = getSubcomponent(pc.getProjectId(), pc.getId(), false);
            if (mbLinkToAnotherComponent.isPresent()) {
                projectComponents.addAll(getProjectComponentsOfHierarchy(mbLinkToAnotherComponent.get().getID()));
            } else {
                projectComponents.add(pc);
            }
        }

        VirtualComponent[] virtualComponentsWithMatchingName = findVirtualComponentsByName(projects, componentName);

        // Virtual matches only contribute when they are placed in the tree. An unplaced virtual
        // component has no real components to add, and the presence check skips links that turned
        // out to be stale and were just deleted.
        for (VirtualComponent vc : virtualComponentsWithMatchingName) {
            final Optional<Subcomponent> mbLinkToAnotherComponent = getSubcomponent(vc.getProjectId(), vc.getID(), true);
            if (mbLinkToAnotherComponent.isPresent()) {
                final Optional<ComponentHierarchy> componentHierarchy = getComponentHierarchy(mbLinkToAnotherComponent.get().getID());
                if (componentHierarchy.isPresent()) {
                    projectComponents.addAll(getProjectComponentsOfHierarchy(componentHierarchy.get().getLinkId()));
                }
            }
        }

        return projectComponents;
    }

    /**
     * Collects real components in pre-order: a node's own component first, then each child's
     * subtree in sequence order. Each level rebuilds its subtree through
     * getComponentHierarchy(int), so deep trees are rebuilt many times.
     */
    @Override
    public List<ProjectComponent> getProjectComponentsOfHierarchy(final int id) {
        final Transaction transaction = Txn.begin();
        try {
            final List<ProjectComponent> projectComponents = new ArrayList<>();
            final Optional<ComponentHierarchy> componentHierarchy = getComponentHierarchy(id);
            if (componentHierarchy.isPresent()) {
                ComponentHierarchy ch = componentHierarchy.get();
                // Virtual nodes add nothing themselves but their children are still visited.
                if (!ch.isVirtual()) {
                    try {
                        projectComponents.add(projectComponentManager.find(ch.getComponentId()));
                    } catch (EntityNotFoundException e) {
                        logger.error("A reference to non-existing component is found in subcomponent hierarchy:" + ch.getLinkId(), e);
                        deleteLinkRecursively(ch.getLinkId());
                    }
                }
                for (ComponentHierarchy child : ch.getChildren()) {
                    projectComponents.addAll(getProjectComponentsOfHierarchy(child.getLinkId()));
                }
            }
            transaction.commit();
            return projectComponents;
        } finally {
            transaction.finallyRollbackIfNotCommitted();
        }
    }

    /**
     * Returns the first link that places this component in this project; the virtual flag is
     * needed because a real and a virtual id could be equal.
     */
    @Override
    public Optional<Subcomponent> getSubcomponent(long projectId, long componentId, boolean isVirtual) {
        final Query query = Query.select().where("PROJECT_ID = ? AND COMPONENT_ID = ? AND VIRTUAL_CMP = ?",
                projectId,
                componentId,
                isVirtual);
        final Subcomponent[] subcomponents = activeObjects.find(Subcomponent.class, query);
        if (subcomponents.length > 0) {
            return Optional.of(subcomponents[0]);
        } else {
            return Optional.empty();
        }

    }

    /**
     * An empty project list means all components of all projects; otherwise the per-project
     * collections are merged into one list before the exact, case-sensitive name filter.
     */
    private List<ProjectComponent> findProjectComponentsByName(final List<Project> allProjects, final String componentName) {
        Collection<ProjectComponent> allComponents;
        if (allProjects.size() == 0) {
            allComponents = projectComponentManager.findAll();
        } else {
            allComponents =
                    allProjects.stream().map(
                            p -> projectComponentManager.findAllForProject(p.getId()))
                            .collect(ArrayList::new, ArrayList::addAll, ArrayList::addAll);
        }
        return allComponents.stream().filter(projectComponent -> projectComponent.getName().equals(componentName)).collect(Collectors.toList());
    }

    /**
     * Exact, case-sensitive match within one project; the first component found with that name
     * wins.
     */
    @Override
    public Optional<ProjectComponent> getProjectComponentWithName(final long projectId, final String name) {
        final Collection<ProjectComponent> existingComponents = projectComponentManager.findAllForProject(projectId);
        for (ProjectComponent component : existingComponents) {
            if (component.getName().equals(name)) {
                return Optional.of(component);
            }
        }
        return Optional.empty();
    }

    /**
     * For each link whose parent is this node, builds a child node, fills its subtree recursively
     * from the same full list, then appends it. The parent therefore gets its children in list
     * order.
     */
    private void addChildHierarchies(final ComponentHierarchy parent, final List<Subcomponent> subcomponents) {
        final Transaction transaction = Txn.begin();
        try {
            final Long parentComponentId = parent.getComponentId();
            for (Subcomponent sc : subcomponents) {
                // Both parent id and parent-virtual flag must match, because a real and a virtual
                // component with equal ids are different parents.
                if (sc.getParentId().equals(parentComponentId) && sc.isParentVirtual() == parent.isVirtual()) {
                    final ComponentHierarchy ch;
                    try {
                        ch = new ComponentHierarchy();
                        ch.setIsVirtual(sc.isVirtualCmp());
                        fillHierarchyTitle(sc, ch);
                        ch.setComponentId(sc.getComponentId());
                        ch.setLinkId(sc.getID());
                        ch.setOrder(sc.getSeq());
                    } catch (EntityNotFoundException e) {
                        logger.error("Illegal state detected. Deleting invalid subcomponents related with unknown components", e);
                        deleteLinkRecursively(sc.getID());
                        continue;
                    }
                    addChildHierarchies(ch, subcomponents);
                    parent.add(ch);
                }
            }
            transaction.commit();
        } finally {
            transaction.finallyRollbackIfNotCommitted();
        }
    }

    /**
     * The name is looked up, so this throws EntityNotFoundException for a missing component.
     * Titles carry the HTML-escaped name, while setName keeps the raw name.
     */
    private void fillHierarchyTitle(Subcomponent subcomponent, ComponentHierarchy ch) {
        final String subcomponentName = getSubcomponentName(subcomponent.getComponentId(), subcomponent.isVirtualCmp());
        if (subcomponent.isVirtualCmp()) {
            // Escaped once and used both in the data-name attribute and in the visible text, so
            // quotes and angle brackets in a name cannot break the markup.
            final String htmlName = HtmlEscapers.htmlEscaper().escape(subcomponentName);
            ch.setTitle(
                    "<span class='cbsv-virtual' data-componentId='" + subcomponent.getComponentId() + "' data-name='" + htmlName
                            + "'>"
                            + "<span class='aui-icon aui-icon-small aui-iconfont-devtools-folder-open cbsv-component-icon'></span><span class='cbsv-name'>" + htmlName + "</span><span style='display: none' class='aui-icon aui-icon-small aui-iconfont-edit-small'></span></span>");

        } else {
            ch.setTitle(decorateComponentTitle(subcomponentName));
        }
        ch.setName(subcomponentName);
    }

    /**
     * Prefixes the escaped name with the component icon span; also used for the flat fallback
     * nodes of the project tree.
     */
    private String decorateComponentTitle(String title) {
        return "<span class='aui-icon aui-icon-small aui-iconfont-component cbsv-component-icon'></span>" + HtmlEscapers.htmlEscaper().escape(title);
    }

    /**
     * Finds virtual components with the given name in the given projects, or in all projects when none are given
     */
    private VirtualComponent[] findVirtualComponentsByName(final List<Project> allProjects, final String componentName) {
        if (allProjects != null && allProjects.size() != 0) {
            // The IN list is built as text from a fixed leading value followed by each project id.
            // For example, project ids 10100 and 10200 give "(-10000, 10100, 10200)", and only the
            // name is bound as a parameter.
            String projectIds = allProjects.stream().map(p -> String.valueOf(p.getId())).reduce("(-10000", (acc, id) -> acc + ", " + id);
            projectIds += ")";
            String query = "NAME = ? AND PROJECT_ID IN " + projectIds;
            logger.debug("query for virtual components:{}", query);
            return activeObjects.find(VirtualComponent.class,
                Query.select().where(query, componentName));
        } else {
            return activeObjects.find(VirtualComponent.class, Query.select().where("NAME = ?", componentName));
        }
    }

    /**
     * Exact name within one project; the first row found is returned.
     */
    private Optional<VirtualComponent> findVirtualComponentByName(final String name, final Long projectId) {
        final VirtualComponent[] foundVirtualComponents = activeObjects.find(VirtualComponent.class,
                Query.select().where("NAME = ? AND PROJECT_ID = ?", name, projectId));
        if (foundVirtualComponents.length > 0) {
            return Optional.of(foundVirtualComponents[0]);
        }
        return Optional.empty();
    }

    /**
     * Looks up by VirtualComponent row id; empty when none exists.
     */
    @Override
    public Optional<VirtualComponent> getVirtualComponentWithId(final int id) {
        final VirtualComponent[] foundVirtualComponents = activeObjects.find(VirtualComponent.class,
                Query.select().where("ID = ?", id));
        if (foundVirtualComponents.length > 0) {
            return Optional.of(foundVirtualComponents[0]);
        }
        return Optional.empty();
    }

    /**
     * Resolves the id as a real component first and only then as a virtual one, so an id that
     * exists as both is treated as real. Returns null when neither exists or the project is gone.
     */
    @Override
    public ParentComponentHierarchy getParentComponentHierarchy(final long componentId) {
        final ProjectComponent projectComponent = projectComponentManager.getProjectComponent(componentId);
        final Long projectId;
        final String subcomponentName;
        if (projectComponent == null) {
            final Optional<VirtualComponent> virtualComponent = getVirtualComponentWithId((int) componentId);
            if (!virtualComponent.isPresent()) {
                return null;
            }
            projectId = virtualComponent.get().getProjectId();
            subcomponentName = virtualComponent.get().getName();
        } else {
            projectId = projectComponent.getProjectId();
            subcomponentName = projectComponent.getName();
        }
        final Project project = projectManager.getProjectObj(projectId);
        if (project == null) {
            return null;
        }

        // Requests the flat fallback, so real components still appear in the tree and can be found
        // even before any link exists.
        final Optional<ComponentHierarchy> projectHierarchy = getComponentHierarchy(project.getKey(), true);
        if (!projectHierarchy.isPresent()) {
            return null;
        }
        final ParentComponentHierarchy parentHierarchy = findParentHierarchy(componentId, projectHierarchy.get());
        // A component missing from the tree still gets a single node with its name and no parent.
        if (parentHierarchy == null) {
            return new ParentComponentHierarchy(componentId, subcomponentName, null, null);
        }
        return parentHierarchy;
    }

    /**
     * The user's query is parsed once up front, so an invalid query is logged and no counts are
     * added at all. Searches run as the logged-in user.
     */
    @Override
    public void addIssueCounts(final Long projectId, final ComponentHierarchy hierarchy, String qry) {
        logger.debug("Adding issue counts for query:{}", qry);
        final SearchService searchService = ComponentAccessor.getComponent(SearchService.class);
        final ApplicationUser au = authenticationContext.getLoggedInUser();

        SearchService.ParseResult pr = searchService.parseQuery(au, qry);
        if (pr.isValid()) {
            countIssues(projectId, hierarchy, qry, searchService, au);
        } else {
            logger.error("Invalid query:{}", qry);
        }
    }

    /**
     * Returns null when the component is unknown or has no lead; otherwise the lead's username,
     * display name and small avatar URL.
     */
    private UserWithAvatar toUserWithAvatar(final ProjectComponent projectComponent) {
        if (projectComponent == null) {
            return null;
        }
        final ApplicationUser componentLead = projectComponent.getComponentLead();
        if (componentLead != null) {
            final UserWithAvatar userWithAvatar = new UserWithAvatar();
            userWithAvatar.username = componentLead.getUsername();
            userWithAvatar.displayName = componentLead.getDisplayName();
            userWithAvatar.avatarURL = avatarHelper.getAbsoluteAvatarURL(componentLead, Avatar.Size.SMALL);
            return userWithAvatar;
        }
        return null;
    }


    /**
     * Example: "status = Open" with id 10100 gives "component = 10100 AND (status = Open)". The
     * parentheses keep an OR in the user query from widening the component filter.
     */
    private String buildComponentQuery(String qry, Long componentId) {
        return "component = " + componentId + " AND (" + qry + ")";
    }

    /**
     * Example: "status = Open" with project 10000 gives "project = 10000 AND component is EMPTY
     * AND (status = Open)", so the root counts only issues that have no component.
     */
    private String buildProjectQuery(String qry, Long projectId) {
        return "project = " + projectId + " AND component is EMPTY AND (" + qry + ")";
    }

    /**
     * Each node's total is its own count plus its children's totals. For example, a root with 3
     * componentless issues over component 10100 with 5, which holds 10200 with 2, gives 10200 = 2,
     * 10100 = 7 and root = 10. An issue with two components is counted under each.
     */
    private long countIssues(Long projectId, ComponentHierarchy hierarchy, String qry, SearchService searchService,
                             ApplicationUser au) {
        Long componentId = hierarchy.getComponentId();
        long total = 0l;

        // The root node of the project tree carries component id -1 and counts the project's
        // issues that have no component.
        if (componentId == -1) {
            String queryForProject = buildProjectQuery(qry, projectId);
            logger.debug("Query for project:{} is {}", projectId, queryForProject);
            SearchService.ParseResult pr = searchService.parseQuery(au, queryForProject);
            if (pr.isValid()) {
                total += searchService.searchCount(au, pr.getQuery());
            } else {
                logger.error("Invalid query:{}", queryForProject);
            }
        } else if (componentId >= 10000) { // Ids below 10000 are treated as virtual components and not searched
            String query = buildComponentQuery(qry, componentId);
            logger.debug("Query for component:{} is {}", componentId, query);
            SearchService.ParseResult pr = searchService.parseQuery(au, query);
            if (pr.isValid()) {
                total += searchService.searchCount(au, pr.getQuery());
            } else {
                logger.error("Invalid query:{}", query);
            }
            // The lead is attached only to real component nodes, alongside their count.
            hierarchy.setLead(toUserWithAvatar(projectComponentManager.getProjectComponent(componentId)));
        }
        for (ComponentHierarchy cch : hierarchy.getChildren()) {
            total += countIssues(projectId, cch, qry, searchService, au);
        }
        // addIssueCount is called on every node, virtual ones included, with the subtree total.
        hierarchy.addIssueCount(total);
        logger.debug("Total for component:{} is {}", componentId, total);
        return total;
    }

    /**
     * Depth-first search that matches on component id only, ignoring the virtual flag. It returns
     * the outermost node of the chain, the tree root, linked down to the matched component; null
     * when the id is absent.
     */
    private ParentComponentHierarchy findParentHierarchy(final long componentId, ComponentHierarchy ch) {
        if (ch.getComponentId() == componentId) {
            return new ParentComponentHierarchy(componentId, ch.getName(), null, null);
        }
        for (ComponentHierarchy cch : ch.getChildren()) {
            ParentComponentHierarchy parent = findParentHierarchy(componentId, cch);
            if (parent != null) {
                // On the way back up, each level wraps the result from below and registers itself
                // as that result's parent, so the chain can be followed in both directions.
                ParentComponentHierarchy curr = new ParentComponentHierarchy(ch.getComponentId(), ch.getName(), null, parent);
                parent.setParent(curr);
                return curr;
            }
        }
        return null;
    }


}
