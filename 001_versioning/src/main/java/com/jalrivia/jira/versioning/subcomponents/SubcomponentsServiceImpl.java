/*
 * Keeps a per-project tree of project components, mixing real Jira components with virtual
 * components stored only by this service. Active Objects holds `VirtualComponent` rows and
 * `Subcomponent` link rows; each link places one component (id plus virtual flag) under a parent
 * (id plus virtual flag) with a sequence number among its siblings, and parent id -1 marks the top
 * level. Reads flatten a project's links and rebuild `ComponentHierarchy` trees with HTML titles,
 * and those trees drive name-to-component resolution, parent chains and recursive issue counts.
 * Writes run inside Jira `Txn` transactions, and Jira project and component deletion events remove
 * the related rows.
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
import com.atlassian.jira.issue.search.SearchException;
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

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import net.java.ao.Query;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;

public class SubcomponentsServiceImpl implements SubcomponentsService,InitializingBean,DisposableBean {
    private Logger log = LoggerFactory.getLogger(SubcomponentsServiceImpl.class);

    /**
     * Source of real components; `find` declares `EntityNotFoundException`, while
     * `getProjectComponent` is null-checked by its callers.
     */
    private final ProjectComponentManager componentManager;

    /**
     * Store for the `Subcomponent` link rows and `VirtualComponent` rows that this class owns.
     */
    private final ActiveObjects activeObjects;

    private final I18nResolver i18nResolver;

    private final ProjectManager projectManager;

    private final EventPublisher eventPublisher;

    private final JiraAuthenticationContext authenticationContext;

    /**
     * Used only by `getLeadInfo` to build a component lead's small avatar URL.
     */
    private final AvatarHelper avatarHelper;

    public SubcomponentsServiceImpl(ProjectComponentManager componentManager, ActiveObjects activeObjects, I18nResolver i18nResolver,
                                    ProjectManager projectManager, EventPublisher eventPublisher,JiraAuthenticationContext authenticationContext,AvatarHelper avatarHelper) {
        this.componentManager = componentManager;
        this.activeObjects = activeObjects;
        this.i18nResolver = i18nResolver;
        this.projectManager = projectManager;
        this.eventPublisher = eventPublisher;
        this.authenticationContext = authenticationContext;
        this.avatarHelper = avatarHelper;
    }

    @Override
    public void afterPropertiesSet() {
        // Without this registration, the project and component deletion listeners below are never
        // called, and rows for deleted projects or components stay in the store.
        eventPublisher.register(this);
    }

    @Override
    public void destroy() {
        // Unregisters on disposal so that a destroyed bean no longer receives deletion events.
        eventPublisher.unregister(this);
    }

    @EventListener
    public void onProjectDelete(ProjectDeletedEvent projectDeletedEvent){
        // Same pattern as every writing method here: if an exception skips `commit`, the finally
        // block rolls the transaction back.
        Transaction tx = Txn.begin();
        try {
            Long projectId = projectDeletedEvent.getId();
            List<Subcomponent> allSubcomponents = getAllSubcomponentsOf(projectId);
            // The list is turned into the varargs array that `delete` takes; a project with no
            // links gives an empty array.
            activeObjects.delete(allSubcomponents.toArray(new Subcomponent[0]));
            List<VirtualComponent> virtualComponentsOf = getVirtualComponentsOf(projectId);
            activeObjects.delete(virtualComponentsOf.toArray(new VirtualComponent[0]));
            tx.commit();
        } finally{
            tx.finallyRollbackIfNotCommitted();
        }
    }

    @EventListener
    public void onProjectComponentDelete(ProjectComponentDeletedEvent projectComponentDeletedEvent) {
        Transaction tx = Txn.begin();
        try {
            Long componentId = projectComponentDeletedEvent.getId();
            Subcomponent[] subcomponents = activeObjects.find(Subcomponent.class,Query.select().where("COMPONENT_ID = ? AND VIRTUAL_CMP = ?",componentId,false));
            if(subcomponents.length>0) {
                deleteLinkRecursive(subcomponents[0].getID());
            }
            tx.commit();
        } finally{
            tx.finallyRollbackIfNotCommitted();
        }
    }

    @Override
    public Optional<ComponentHierarchy> deleteLink(int linkId){
        Transaction tx = Txn.begin();
        try {
            Optional<ComponentHierarchy> componentHierarchy = getComponentHierarchy(linkId);
            deleteLinkRecursive(linkId);
            tx.commit();
            return componentHierarchy;
        } finally {
            tx.finallyRollbackIfNotCommitted();
        }
    }

    @Override
    public Optional<Subcomponent> getSubcomponentWithLinkId(int linkId){
        Query query = Query.select().where("ID = ?", linkId);
        Subcomponent[] subcomponents = activeObjects.find(Subcomponent.class, query);
        if(subcomponents.length>0) {
            return Optional.of(subcomponents[0]);
        }
        return Optional.empty();
    }

    /**
     * Deletes a link and all its descendants depth first, children before their parent. A child
     * link points at its parent's component (id plus virtual flag), not at the parent's link id,
     * so children are found through this link's component. For example, if link A places real
     * 10001 and link B has parent 10001, real, with B's own child C, then the deletion order is C,
     * B, A. A missing id only logs a warning.
     */
    private void deleteLinkRecursive(int id){
        Query query = Query.select().where("ID = ?", id);
        Subcomponent[] subcomponents = activeObjects.find(Subcomponent.class, query);
        if(subcomponents.length>0){
            Subcomponent subcomponent = subcomponents[0];
            // also delete all its children and their children
            Subcomponent[] subComponentsOfLink = activeObjects.find(Subcomponent.class, Query.select().where("PARENT_ID = ? AND PARENT_VIRTUAL = ?", subcomponent.getComponentId(), subcomponent.isVirtualCmp()));
            for (Subcomponent subComponentOfSubComponent : subComponentsOfLink) {
                deleteLinkRecursive(subComponentOfSubComponent.getID());
            }
            // Runs only after every descendant has been removed.
            activeObjects.delete(subcomponents);
        } else{
            log.warn("Request to delete subcomponent relationship which does not exist:{}",id);
        }
    }

    @Override
    public VirtualComponent createVirtualComponent(String name,String projectKey) {
        Transaction tx = Txn.begin();
        try {
            verifyVirtualComponentName(name);
            Project projectObj = projectManager.getProjectObjByKey(projectKey);
            if(projectObj == null){
                throw new IllegalArgumentException(i18nResolver.getText("error.unknown-project.label",projectKey));
            }
            Optional<VirtualComponent> virtualComponentWithSameName = getVirtualComponent(name, projectObj.getId());
            if(virtualComponentWithSameName.isPresent()){
                throw new IllegalArgumentException(i18nResolver.getText("com.jalrivia.jira.subcomponents.there-is-already-a-virtual-component-with-the-same-name"));
            }
            // Real and virtual components of one project share a single name space. This makes
            // name lookups such as `getProjectComponents` less ambiguous within a project.
            Optional<ProjectComponent> projectComponentWithName = getProjectComponentWithName(projectObj.getId(), name);
            if(projectComponentWithName.isPresent()){
                throw new IllegalArgumentException(i18nResolver.getText("com.jalrivia.jira.subcomponents.there-is-already-a-real-component-with-that-name"));
            }
            VirtualComponent virtualComponent = activeObjects.create(VirtualComponent.class);
            virtualComponent.setName(name);
            virtualComponent.setProjectId(projectObj.getId());
            virtualComponent.save();
            tx.commit();
            return virtualComponent;
        } finally {
            tx.finallyRollbackIfNotCommitted();
        }
    }

    /**
     * Accepts a trimmed length from 1 through 249: null fails, "   " fails, 249 characters pass,
     * and 250 fail.
     */
    private void verifyVirtualComponentName(String name) {
        if(name==null || name.trim().length()<=0 || name.trim().length()>=250){
            throw new IllegalArgumentException(i18nResolver.getText("com.jalrivia.jira.subcomponents.name-should-be-between-0-and-250-characters"));
        }
    }

    @Override
    public List<VirtualComponent> getVirtualComponentsOf(String projectKey,boolean filterUsedInHierarchy){
        Project projectObj = projectManager.getProjectObjByKey(projectKey);
        if(projectObj==null){
            //return blank list
            return Collections.emptyList();
        }
        List<VirtualComponent> virtualComponentsOf = getVirtualComponentsOf(projectObj.getId());
        if(filterUsedInHierarchy){
            Optional<ComponentHierarchy> componentHierarchy = getComponentHierarchy(projectKey,false);
            // The removal works because the private overload returns a mutable `ArrayList`.
            componentHierarchy.ifPresent(hierarchy -> removeVirtualComponentsInHierarchy(virtualComponentsOf, hierarchy));
        }
        return virtualComponentsOf;
    }

    /**
     * Walks the whole tree and drops each virtual component whose id matches a node that is also
     * virtual. Requiring both the id and the flag to match keeps a real node with id 5 from
     * removing virtual component 5. Matches are collected first and removed afterwards, so the
     * list is not changed while it is being iterated.
     */
    private void removeVirtualComponentsInHierarchy(List<VirtualComponent> virtualComponentsOf,ComponentHierarchy componentHierarchy) {
        List<VirtualComponent> itemsToRemove = new ArrayList<>();
        for (VirtualComponent virtualComponent : virtualComponentsOf) {
            if(virtualComponent.getID()==componentHierarchy.getComponentId().intValue() && componentHierarchy.isVirtual()){
                itemsToRemove.add(virtualComponent);
            }
        }
        for (VirtualComponent virtualComponent : itemsToRemove) {
            virtualComponentsOf.remove(virtualComponent);
        }
        for (ComponentHierarchy hierarchy : componentHierarchy.getChildren()) {
            removeVirtualComponentsInHierarchy(virtualComponentsOf,hierarchy);
        }
    }

    /**
     * Returns a mutable copy; one caller removes entries from it, and another passes it to
     * `delete`.
     */
    private List<VirtualComponent> getVirtualComponentsOf(Long projectId){
        VirtualComponent[] virtualComponents = activeObjects.find(VirtualComponent.class, Query.select().where("PROJECT_ID = ?", projectId));
        return Lists.newArrayList(virtualComponents);
    }

    @Override
    public Optional<VirtualComponent> updateVirtualComponent(int virtualComponentId, String name) {
        Transaction tx = Txn.begin();
        try {
            verifyVirtualComponentName(name);
            Optional<VirtualComponent> virtualComponentOpt = getVirtualComponentWithId(virtualComponentId);
            virtualComponentOpt.ifPresent(virtualComponent -> {
                // Excludes the component itself from the duplicate check, so saving it under its
                // current name passes.
                if(getVirtualComponent(name, virtualComponent.getProjectId()).filter(other -> other.getID() != virtualComponentId).isPresent()){
                    throw new IllegalArgumentException(i18nResolver.getText("com.jalrivia.jira.subcomponents.there-is-already-a-virtual-component-with-the-same-name"));
                }
                // Any real component in the project with this exact name blocks the rename, even
                // if the component's own name is unchanged.
                if(getProjectComponentWithName(virtualComponent.getProjectId(), name).isPresent()){
                    throw new IllegalArgumentException(i18nResolver.getText("com.jalrivia.jira.subcomponents.there-is-already-a-real-component-with-that-name"));
                }
                virtualComponent.setName(name);
                virtualComponent.save();
            });
            tx.commit();
            return virtualComponentOpt;
        } finally {
            tx.finallyRollbackIfNotCommitted();
        }
    }

    @Override
    public List<Subcomponent> getAllSubcomponentsOf(String projectKey) {
        Project projectObj = projectManager.getProjectObjByKey(projectKey);
        if(projectObj==null){
            //return blank list
            return Collections.emptyList();
        }
        return getAllSubcomponentsOf(projectObj.getId());
    }

    private List<Subcomponent> getAllSubcomponentsOf(Long projectId){
        // Ascending `SEQ` order matters: `addChildrenOf` visits siblings in list order, so this
        // sort decides the order in which children are added.
        return Lists.newArrayList(activeObjects.find(Subcomponent.class,Query.select().where("PROJECT_ID = ?", projectId).order("SEQ ASC")));
    }

    @Override
    public String getSubcomponentName(Long componentId,boolean isVirtual) throws EntityNotFoundException {
        if(isVirtual){
            Optional<VirtualComponent> virtualComponent = getVirtualComponentWithId(componentId.intValue());
            if(virtualComponent.isPresent()){
                return virtualComponent.get().getName();
            }
            throw new EntityNotFoundException("can't find virtual component"+componentId);
        }
        ProjectComponent projectComponent = componentManager.find(componentId);
        return projectComponent.getName();
    }

    @Override
    public void deleteVirtualComponent(int componentId){
        Transaction tx = Txn.begin();
        try {
            Optional<VirtualComponent> virtualComponentWithId = getVirtualComponentWithId(componentId);
            virtualComponentWithId.ifPresent(activeObjects::delete);
            tx.commit();
        } finally {
            tx.finallyRollbackIfNotCommitted();
        }
    }

    @Override
    public Optional<ComponentHierarchy> addComponentToHierarchy(String projectKey, long parentComponentId, boolean isParentVirtual, long componentId, boolean isVirtual, long afterComponentId, boolean isAfterComponentVirtual) throws EntityNotFoundException {
        Project projectObj = projectManager.getProjectObjByKey(projectKey);
        if(projectObj==null){
            return Optional.empty();
        }
        // The top level has no component to check, so -1 skips the existence test.
        if(parentComponentId != -1){
            getSubcomponentName(parentComponentId, isParentVirtual);
        }
        getSubcomponentName(componentId, isVirtual);
        long ancestorId = parentComponentId;
        boolean isAncestorVirtual = isParentVirtual;
        // Climbs from the new parent through the stored parent links until it reaches the top. For
        // example, moving real 10001 under virtual 7, whose link has parent real 10001, first
        // checks 7 (no match), then follows 7's link to 10001 with the real flag, which matches
        // and throws.
        while(ancestorId != -1){
            if(ancestorId == componentId && isAncestorVirtual == isVirtual){
                throw new IllegalArgumentException("A component can't be moved under itself or one of its subcomponents");
            }
            Optional<Subcomponent> ancestorOp = getSubcomponent(projectObj.getId(), ancestorId, isAncestorVirtual);
            // An ancestor without a link row maps to -1, which ends the climb.
            ancestorId = ancestorOp.map(Subcomponent::getParentId).orElse(-1L);
            isAncestorVirtual = ancestorOp.map(Subcomponent::isParentVirtual).orElse(false);
        }
        Transaction tx = Txn.begin();
        try {
            Optional<Subcomponent> subcomponentOp = getSubcomponent(projectObj.getId(),componentId, isVirtual);
            Optional<Subcomponent> afterComponentOp = getSubcomponent(projectObj.getId(), afterComponentId, isAfterComponentVirtual);
            // If the after-sibling has sequence 3, the desired position is 4. If there is no such
            // sibling, it is 0, the first position.
            int desiredOrder = afterComponentOp.map(afterComponent -> afterComponent.getSeq()+1).orElse(0);
            Subcomponent subcomponent;
            if(subcomponentOp.isPresent()){
                // Shifting first frees `desiredOrder` among the new siblings. A moved link leaves
                // a gap in its old parent's sequence numbers, which is harmless because only the
                // ascending order is read.
                moveComponentOrdersDown(projectObj.getId(),parentComponentId,isParentVirtual,desiredOrder);
                subcomponent = subcomponentOp.get();
                subcomponent.setParentId(parentComponentId);
                subcomponent.setParentVirtual(isParentVirtual);
                subcomponent.setSeq(desiredOrder);
            } else{
                moveComponentOrdersDown(projectObj.getId(),parentComponentId,isParentVirtual,desiredOrder);
                // A component with no link row yet is linked into the tree for the first time
                // here.
                subcomponent = activeObjects.create(Subcomponent.class);
                subcomponent.setProjectId(projectObj.getId());
                subcomponent.setParentId(parentComponentId);
                subcomponent.setParentVirtual(isParentVirtual);
                subcomponent.setComponentId(componentId);
                subcomponent.setVirtualCmp(isVirtual);
                subcomponent.setSeq(desiredOrder);
            }
            subcomponent.save();
            tx.commit();
            // Built after commit so that it reflects the saved state. The name lookup inside can
            // still throw `EntityNotFoundException`.
            return Optional.of(getComponentHierarchy(subcomponent));
        } finally {
            tx.finallyRollbackIfNotCommitted();
        }
    }

    /**
     * Increments the sequence of each sibling under the same parent (id and virtual flag) whose
     * sequence is at or above `desiredOrder`. For example, siblings at 0, 1, 2 with a desired
     * position of 1 become 0, 2, 3, which leaves 1 free. Runs in its own `Txn`.
     */
    private void moveComponentOrdersDown(Long projectId, long parentComponentId, boolean isParentVirtual, int desiredOrder) {
        Transaction tx = Txn.begin();
        try {
            Subcomponent[] subcomponents = activeObjects.find(Subcomponent.class, Query.select().where("PROJECT_ID = ? AND PARENT_ID = ? AND PARENT_VIRTUAL = ? AND SEQ >= ?",projectId, parentComponentId, isParentVirtual, desiredOrder));
            for (Subcomponent subcomponent : subcomponents) {
                subcomponent.setSeq(subcomponent.getSeq()+1);
                subcomponent.save();
            }
            tx.commit();
        } finally {
            tx.finallyRollbackIfNotCommitted();
        }
    }

    @Override
    public ComponentHierarchy getComponentHierarchy(Subcomponent subcomponent) throws EntityNotFoundException {
        ComponentHierarchy componentHierarchy = new ComponentHierarchy();
        componentHierarchy.setLinkId(subcomponent.getID());
        componentHierarchy.setIsVirtual(subcomponent.isVirtualCmp());
        componentHierarchy.setComponentId(subcomponent.getComponentId());
        componentHierarchy.setOrder(subcomponent.getSeq());
        setNameAndTitleOfComponentHierarchy(subcomponent,componentHierarchy);
        Project projectObj = projectManager.getProjectObj(subcomponent.getProjectId());
        addChildrenOf(componentHierarchy,getAllSubcomponentsOf(projectObj.getKey()));
        return componentHierarchy;
    }

    @Override
    public Optional<ComponentHierarchy> getComponentHierarchy(int linkId){
        Transaction tx = Txn.begin();
        try {
            Optional<ComponentHierarchy> result;
            Query query = Query.select().where("ID = ?", linkId);
            Subcomponent[] subcomponents = activeObjects.find(Subcomponent.class, query);
            if(subcomponents.length>0) {
                result = Optional.of(getComponentHierarchy(subcomponents[0]));
            } else {
                result = Optional.empty();
            }
            tx.commit();
            return result;
        } catch (EntityNotFoundException e) {
            deleteLinkRecursive(linkId);
            Optional<ComponentHierarchy> result = Optional.empty();
            tx.commit();
            return result;
        } finally {
            tx.finallyRollbackIfNotCommitted();
        }
    }

    @Override
    public Optional<ComponentHierarchy> getComponentHierarchy(String projectKey,boolean allComponentsAreChildren){
        List<Subcomponent> allSubcomponents = getAllSubcomponentsOf(projectKey);
        ComponentHierarchy root = new ComponentHierarchy();
        AvatarService avatarService = ComponentAccessor.getAvatarService();
        Project project = projectManager.getProjectObjByKey(projectKey);
        if(project==null){
            return Optional.empty();
        }
        String projectAvatarURL = avatarService.getProjectAvatarAbsoluteURL(project,Avatar.Size.smallerThan(16)).toString();
        // Single quotes in a `MessageFormat` pattern act as quoting, so the quotes around the
        // style value do not reach the output. A placeholder placed between single quotes would
        // not be substituted. Placeholders: {0} is the avatar URL, {1} the project key, {2} the
        // CSS classes.
        root.setTitle(MessageFormat.format("<img src=\"{0}\" class=\"{2}\"><span style='line-height:16px;margin-left:4px'>{1}</span>",projectAvatarURL,projectKey, "aui-avatar aui-avatar-xsmall aui-avatar-project jira-system-avatar"));
        root.setName(projectKey);
        addChildrenOf(root,allSubcomponents);
        // The fallback applies only when no stored link produced a child at all. A partly built
        // tree is returned as it is.
        if(root.getChildren().size()==0 && allComponentsAreChildren){
            //directly add all real components to root
            Collection<ProjectComponent> allForProject = componentManager.findAllForProject(projectManager.getProjectObjByKey(projectKey).getId());
            for (ProjectComponent projectComponent : allForProject) {
                ComponentHierarchy componentHierarchy = new ComponentHierarchy();
                componentHierarchy.setIsVirtual(false);
                componentHierarchy.setTitle(getTitleForRealComponent(projectComponent.getName()));
                componentHierarchy.setName(projectComponent.getName());
                componentHierarchy.setTooltip(projectComponent.getDescription());
                componentHierarchy.setComponentId(projectComponent.getId());
                componentHierarchy.setOrder(0);
                // Link id -1 marks nodes that have no stored link row behind them.
                componentHierarchy.setLinkId(-1);
                root.add(componentHierarchy);
            }
        }
        return Optional.of(root);
    }

    @Override
    public List<ProjectComponent> getProjectComponents(List<Project> projects,String componentName){
        List<ProjectComponent> result = new ArrayList<>();
        List<ProjectComponent> projectComponentsWithName = getProjectComponentsWithName(projects, componentName);
        for (ProjectComponent projectComponent : projectComponentsWithName) {
            Optional<Subcomponent> subcomponent = getSubcomponent(projectComponent.getProjectId(), projectComponent.getId(), false);
            if(subcomponent.isPresent()){
                //find subcomponents
                List<ProjectComponent> projectComponents = getProjectComponentsOfHierarchy(subcomponent.get().getID());
                result.addAll(projectComponents);
            } else{
                result.add(projectComponent);
            }
        }

        VirtualComponent[] virtualComponentsWithName = getVirtualComponentsWithName(projects, componentName);
        for (VirtualComponent virtualComponent : virtualComponentsWithName) {
            Optional<Subcomponent> subcomponent = getSubcomponent(virtualComponent.getProjectId(), virtualComponent.getID(), true);
            if(subcomponent.isPresent()){
                // Going through `getComponentHierarchy` first deletes the link if its component
                // has disappeared, and in that case nothing is added.
                Optional<ComponentHierarchy> componentHierarchy = getComponentHierarchy(subcomponent.get().getID());
                if(componentHierarchy.isPresent()) {
                    List<ProjectComponent> projectComponents = getProjectComponentsOfHierarchy(componentHierarchy.get().getLinkId());
                    result.addAll(projectComponents);
                }
            }
        }
        return result;
    }

    @Override
    public List<ProjectComponent> getProjectComponentsOfHierarchy(int linkId){
        Transaction tx = Txn.begin();
        try {
            List<ProjectComponent> result = new ArrayList<>();
            Optional<ComponentHierarchy> componentHierarchyOpt = getComponentHierarchy(linkId);
            if(componentHierarchyOpt.isPresent()) {
                ComponentHierarchy componentHierarchy = componentHierarchyOpt.get();
                if (!componentHierarchy.isVirtual()) {
                    try{
                        ProjectComponent projectComponent = componentManager.find(componentHierarchy.getComponentId());
                        result.add(projectComponent);
                    } catch (EntityNotFoundException e){
                        log.error("A reference to non-existing component is found in subcomponent hierarchy:"+componentHierarchy.getLinkId(),e);
                        //delete reference to subcomponent
                        deleteLinkRecursive(componentHierarchy.getLinkId());
                    }
                }

                Set<ComponentHierarchy> children = componentHierarchy.getChildren();
                for (ComponentHierarchy child : children) {
                    List<ProjectComponent> subResult = getProjectComponentsOfHierarchy(child.getLinkId());
                    result.addAll(subResult);
                }
            }

            tx.commit();
            return result;
        } finally {
            tx.finallyRollbackIfNotCommitted();
        }
    }

    @Override
    public Optional<Subcomponent> getSubcomponent(long projectId, long componentId, boolean isVirtual) {
        Subcomponent[] subcomponents = activeObjects.find(Subcomponent.class, Query.select().where("PROJECT_ID = ? AND COMPONENT_ID = ? AND VIRTUAL_CMP = ?", projectId, componentId, isVirtual));
        if(subcomponents.length > 0){
            return Optional.of(subcomponents[0]);
        }
        return Optional.empty();
    }

    /**
     * An empty `projects` list searches every component through `findAll`. Otherwise each
     * project's components are concatenated into one `ArrayList` by the three-argument `collect`.
     * Names match exactly and case-sensitively.
     */
    private List<ProjectComponent> getProjectComponentsWithName(List<Project> projects, String componentName){
        Collection<ProjectComponent> allComponents;
        if(projects.size()==0){
            allComponents = componentManager.findAll();
        } else{
            allComponents = projects.stream().map(project -> componentManager.findAllForProject(project.getId())).collect(ArrayList::new, ArrayList::addAll, ArrayList::addAll);
        }
        return allComponents.stream().filter(projectComponent -> projectComponent.getName().equals(componentName)).collect(Collectors.toList());
    }

    @Override
    public Optional<ProjectComponent> getProjectComponentWithName(long projectId,String componentName){
        Collection<ProjectComponent> allForProject = componentManager.findAllForProject(projectId);
        for (ProjectComponent projectComponent : allForProject) {
            if(projectComponent.getName().equals(componentName)){
                return Optional.of(projectComponent);
            }
        }
        return Optional.empty();
    }

    /**
     * Scans the entire flat list for rows whose parent id and parent-virtual flag both match this
     * node. Both must match because a real and a virtual component can share a numeric id.
     * Children are attached recursively in list order, which is ascending `SEQ`. A child whose
     * name lookup fails is deleted with its subtree and skipped. Its descendants stay in the list
     * but are unreachable, because their parent is never added.
     */
    private void addChildrenOf(ComponentHierarchy root, List<Subcomponent> allSubcomponents) {
        Transaction tx = Txn.begin();
        try {
            Long componentId = root.getComponentId();
            for (Subcomponent subcomponent : allSubcomponents) {
                if (subcomponent.getParentId().equals(componentId) && (subcomponent.isParentVirtual() == root.isVirtual())) {
                    ComponentHierarchy componentHierarchy;
                    try {
                        componentHierarchy = new ComponentHierarchy();
                        componentHierarchy.setIsVirtual(subcomponent.isVirtualCmp());
                        setNameAndTitleOfComponentHierarchy(subcomponent,componentHierarchy);
                        componentHierarchy.setComponentId(subcomponent.getComponentId());
                        componentHierarchy.setLinkId(subcomponent.getID());
                        componentHierarchy.setOrder(subcomponent.getSeq());
                    } catch (EntityNotFoundException e) {
                        log.error("Illegal state detected. Deleting invalid subcomponents related with unknown components",e);
                        deleteLinkRecursive(subcomponent.getID());
                        continue;
                    }
                    addChildrenOf(componentHierarchy, allSubcomponents);
                    root.add(componentHierarchy);
                }
            }
            tx.commit();
        } finally{
            tx.finallyRollbackIfNotCommitted();
        }
    }

    /**
     * A virtual title puts the escaped name both in a `data-name` attribute and in the visible
     * text; real components use `getTitleForRealComponent`. `setName` receives the raw, unescaped
     * name.
     */
    private void setNameAndTitleOfComponentHierarchy(Subcomponent subcomponent,ComponentHierarchy componentHierarchy) throws EntityNotFoundException {
        String name = getSubcomponentName(subcomponent.getComponentId(), subcomponent.isVirtualCmp());
        if(subcomponent.isVirtualCmp()) {
            String escapedName = escapeHtml(name);
            componentHierarchy.setTitle("<span class='cbsv-virtual' data-componentId='" + subcomponent.getComponentId() + "' data-name='" + escapedName + "'><span class='aui-icon aui-icon-small aui-iconfont-devtools-folder-open cbsv-component-icon'></span><span class='cbsv-name'>" + escapedName + "</span><span style='display: none' class='aui-icon aui-icon-small aui-iconfont-edit-small'></span></span>");
        } else{
            componentHierarchy.setTitle(getTitleForRealComponent(name));
        }
        componentHierarchy.setName(name);
    }

    private String getTitleForRealComponent(String name) {
        return "<span class='aui-icon aui-icon-small aui-iconfont-component cbsv-component-icon'></span>"+escapeHtml(name);
    }

    /**
     * Replaces the five HTML-sensitive characters with entities: for example, `Tom's <b>` becomes
     * `Tom&#39;s &lt;b&gt;`. `String.valueOf` turns a null input into the text "null".
     */
    private static String escapeHtml(String text) {
        String value = String.valueOf(text);
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * A null or empty `projects` list searches virtual components in every project. Otherwise the
     * project ids are written into an IN list seeded with "(-10000", and only the name is a bound
     * parameter.
     */
    private VirtualComponent[] getVirtualComponentsWithName(List<Project> projects, String name){
        if(projects==null || projects.size()==0) {
            return activeObjects.find(VirtualComponent.class, Query.select().where("NAME = ?", name));
        }
        // For projects 10100 and 10200, the reduce produces "(-10000, 10100, 10200", and the next
        // line closes the parenthesis.
        String inQuery = projects.stream().map(p -> String.valueOf(p.getId())).reduce("(-10000",(result,pId)->result+", "+pId);
        inQuery += ")";
        String query = "NAME = ? AND PROJECT_ID IN " + inQuery;
        log.debug("query for virtual components:{}",query);
        return activeObjects.find(VirtualComponent.class, Query.select().where(query, name));
    }

    private Optional<VirtualComponent> getVirtualComponent(String name, Long projectId) {
        // Name equality here is decided by the database comparison, not by Java `equals`.
        VirtualComponent[] virtualComponents = activeObjects.find(VirtualComponent.class, Query.select().where("NAME = ? AND PROJECT_ID = ?", name,projectId));
        if(virtualComponents.length > 0){
            return Optional.of(virtualComponents[0]);
        }
        return Optional.empty();
    }

    @Override
    public Optional<VirtualComponent> getVirtualComponentWithId(int id) {
        VirtualComponent[] virtualComponents = activeObjects.find(VirtualComponent.class, Query.select().where("ID = ?", id));
        if(virtualComponents.length > 0){
            return Optional.of(virtualComponents[0]);
        }
        return Optional.empty();
    }

    @Override
    public ParentComponentHierarchy getParentComponentHierarchy(long componentId){
        ProjectComponent projectComponent = componentManager.getProjectComponent(componentId);
        Long projectId;
        String componentName;
        if(projectComponent == null){
            Optional<VirtualComponent> virtualComponent = getVirtualComponentWithId((int) componentId);
            if(!virtualComponent.isPresent()){
                return null;
            }
            projectId = virtualComponent.get().getProjectId();
            componentName = virtualComponent.get().getName();
        } else{
            projectId = projectComponent.getProjectId();
            componentName = projectComponent.getName();
        }
        Project projectObj = projectManager.getProjectObj(projectId);
        if(projectObj == null){
            return null;
        }
        // Passing true applies the flat fallback, so real components are found even when the
        // project has no stored links.
        Optional<ComponentHierarchy> componentHierarchyOp = getComponentHierarchy(projectObj.getKey(),true);
        if(!componentHierarchyOp.isPresent()){
            return null;
        }
        ComponentHierarchy componentHierarchy = componentHierarchyOp.get();
        ParentComponentHierarchy parentComponentHierarchy = getParentComponentHierarchyImp(componentId, componentHierarchy);
        if(parentComponentHierarchy==null){
            return new ParentComponentHierarchy(componentId,componentName,null,null);
        }
        return parentComponentHierarchy;
    }

    @Override
    public void addIssueCounts(Long projectId, ComponentHierarchy componentHierarchy,String queryText) throws SearchException {
        log.debug("Adding issue counts for query:{}",queryText);
        SearchService searchService = ComponentAccessor.getComponent(SearchService.class);
        ApplicationUser loggedInUser = authenticationContext.getLoggedInUser();
        SearchService.ParseResult parseResult = searchService.parseQuery(loggedInUser,queryText);
        if(parseResult.isValid()){
            addIssueCountsImp(projectId,componentHierarchy,queryText,searchService,loggedInUser);
        } else{
            log.error("Invalid query:{}",queryText);
        }
    }

    /**
     * Returns null when there is no component or the component has no lead. Otherwise it returns
     * the lead's username, display name and small avatar URL.
     */
    private UserWithAvatar getLeadInfo(ProjectComponent component){
        if(component == null){
            return null;
        }
        ApplicationUser componentLead = component.getComponentLead();
        if(componentLead!=null){
            UserWithAvatar person = new UserWithAvatar();
            person.username = componentLead.getUsername();
            person.displayName = componentLead.getDisplayName();
            person.avatarURL = avatarHelper.getAbsoluteAvatarURL(componentLead, Avatar.Size.SMALL);
            return person;
        }
        return null;
    }

    /**
     * For id 10001 and "status = Open", this produces "component = 10001 AND (status = Open)". The
     * parentheses keep an OR inside `queryText` from widening the component filter.
     */
    private String getQueryForComponent(String queryText, Long componentId) {
        return "component = "+componentId+" AND ("+queryText+")";
    }

    /**
     * Used for the -1 node: it counts the project's issues that have no component, under the same
     * parenthesized filter.
     */
    private String getQueryForProject(String queryText, Long projectId) {
        return "project = "+projectId+" AND component is EMPTY AND ("+queryText+")";
    }

    /**
     * Sums in post-order: each node's total is its own direct count plus its children's totals,
     * and it is both stored on the node and returned. A -1 node counts the project's issues
     * without a component. Ids of 10000 or more are counted as components and get lead info. Any
     * other id has no search of its own, so its total is only the sum of its children. An issue in
     * two counted components under one node is counted once for each.
     */
    private long addIssueCountsImp(Long projectId, ComponentHierarchy componentHierarchy, String queryText, SearchService searchService, ApplicationUser loggedInUser) throws SearchException {
        Long componentId = componentHierarchy.getComponentId();
        long total = 0;
        if(componentId == -1){
            String queryForProject = getQueryForProject(queryText, projectId);
            log.debug("Query for project:{} is {}",projectId,queryForProject);
            SearchService.ParseResult parseResult = searchService.parseQuery(loggedInUser,queryForProject);
            if(parseResult.isValid()){
                total += searchService.searchCount(loggedInUser, parseResult.getQuery());
            } else{
                log.error("Invalid query:{}",queryForProject);
            }
        } else if(componentId >= 10000){
            String queryForComponent = getQueryForComponent(queryText, componentId);
            log.debug("Query for component:{} is {}",componentId,queryForComponent);
            SearchService.ParseResult parseResult = searchService.parseQuery(loggedInUser,queryForComponent);
            if(parseResult.isValid()){
                total += searchService.searchCount(loggedInUser, parseResult.getQuery());
            } else{
                log.error("Invalid query:{}",queryForComponent);
            }
            UserWithAvatar lead = getLeadInfo(componentManager.getProjectComponent(componentId));
            componentHierarchy.setLead(lead);
        }
        for (ComponentHierarchy child : componentHierarchy.getChildren()) {
            total += addIssueCountsImp(projectId,child,queryText, searchService,loggedInUser);
        }
        // The node receives its subtree total, not only its direct count.
        componentHierarchy.addIssueCount(total);
        log.debug("Total for component:{} is {}",componentId,total);
        return total;
    }

    /**
     * Searches depth first, matching on component id alone, and returns null when the id is not in
     * this subtree. On the way back up, each level wraps the found chain in a node for itself and
     * sets that node as the child's parent. For example, with root R over A over B, a search for B
     * gives B, then A with child B, then R with child A.
     */
    private ParentComponentHierarchy getParentComponentHierarchyImp(long componentId,ComponentHierarchy componentHierarchy){
        if(componentHierarchy.getComponentId()==componentId){
            return new ParentComponentHierarchy(componentId,componentHierarchy.getName(),null,null);
        }
        for (ComponentHierarchy child : componentHierarchy.getChildren()) {
            ParentComponentHierarchy childHierarchy = getParentComponentHierarchyImp(componentId,child);
            if(childHierarchy!=null){
                ParentComponentHierarchy parentComponentHierarchy = new ParentComponentHierarchy(componentHierarchy.getComponentId(), componentHierarchy.getName(), null, childHierarchy);
                childHierarchy.setParent(parentComponentHierarchy);
                return parentComponentHierarchy;
            }
        }
        return null;
    }
}
