/*
 * Stores "contains" edges between Jira versions of one project in an Active Objects table, where
 * each row holds a version id, a contained version id and the project id. Writes run inside Jira
 * transactions. These are add, remove, and the cleanup on project delete, version delete and
 * version merge events; add validates existence, same project, uniqueness and absence of cycles
 * before creating a row. Reads build either a flat node list or nested VersionGraph trees, or
 * follow edges recursively to collect contained, containing or in-between versions. A further
 * group orders versions by splitting their names on '-', '.' and '_' and comparing the parts. Any
 * lookup through versionIdToBasicVersion that finds no Jira version deletes that id's rows, so
 * reads can write, and the event handlers only fire between afterPropertiesSet and destroy.
 */
package com.jalrivia.jira.versioning.versiongraph;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.bc.project.component.ProjectComponentManager;
import com.atlassian.jira.event.ProjectDeletedEvent;
import com.atlassian.jira.event.project.VersionDeleteEvent;
import com.atlassian.jira.event.project.VersionMergeEvent;
import com.atlassian.jira.project.version.VersionManager;
import com.atlassian.jira.transaction.Transaction;
import com.atlassian.jira.transaction.Txn;
import com.jalrivia.jira.versioning.CmpVersionMapping;
import com.jalrivia.jira.versioning.CmpVersionMappingService;
import com.jalrivia.jira.versioning.Component;
import com.jalrivia.jira.versioning.NotFoundException;
import com.jalrivia.jira.versioning.Version;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.Stack;
import java.util.TreeSet;

import net.java.ao.Query;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;

/**
 * The Spring lifecycle interfaces are used to tie event-listener registration to the bean's
 * lifetime.
 */
public class VersionContainsVersionServiceImp implements VersionContainsVersionService,
        InitializingBean, DisposableBean {

    private Logger log = LoggerFactory.getLogger(VersionContainsVersionServiceImp.class);

    /**
     * activeObjects holds the VersionContainsVersion rows, while versionManager and
     * projectComponentManager resolve stored ids to live Jira objects.
     */
    private final ActiveObjects activeObjects;
    private final EventPublisher eventPublisher;
    private final VersionManager versionManager;
    private final ProjectComponentManager projectComponentManager;
    private final CmpVersionMappingService cmpVersionMappingService;

    public VersionContainsVersionServiceImp(ActiveObjects activeObjects,
                                            EventPublisher eventPublisher,
                                            VersionManager versionManager,
                                            ProjectComponentManager projectComponentManager,
                                            CmpVersionMappingService cmpVersionMappingService) {
        this.activeObjects = activeObjects;
        this.eventPublisher = eventPublisher;
        this.versionManager = versionManager;
        this.projectComponentManager = projectComponentManager;
        this.cmpVersionMappingService = cmpVersionMappingService;
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        // Without this registration none of the @EventListener methods receive events, so rows of
        // deleted projects or versions would stay in the table.
        eventPublisher.register(this);
    }

    @Override
    public void destroy() throws Exception {
        // Stops the publisher from delivering events to this instance once the bean is torn down.
        eventPublisher.unregister(this);

    }

    @EventListener
    public void onProjectDelete(ProjectDeletedEvent projectDeletedEvent) {
        // Find and delete share one transaction; if either throws, the finally block rolls back
        // instead of leaving a partial delete.
        Transaction tx = Txn.begin();
        try {
            Long projectId = projectDeletedEvent.getId();
            activeObjects.delete(getAllForProject(projectId));
            tx.commit();
        } finally {
            tx.finallyRollbackIfNotCommitted();
        }
    }

    @Override
    public boolean isVersionGraphInUse(long projectId) {
        // Counts rows only, so a project whose rows all point at versions already gone from Jira
        // still reports true until a lookup purges them.
        return activeObjects.count(VersionContainsVersion.class, Query.select().where("PROJECT_ID = ?", projectId)) > 0;
    }

    private VersionContainsVersion[] getAllForProject(long projectId) {
        // Highest ID first; getVersionGraphNodeList attaches contained versions in this row order.
        return activeObjects.find(VersionContainsVersion.class, Query.select().where
                ("PROJECT_ID = ?", projectId).order("ID DESC"));
    }

    /**
     * Builds one node per distinct containing version, with nodes ordered by version id
     * descending, and lists each node's contained versions in row order. Versions that only appear
     * as contained get no node of their own. Example: rows (5 contains 3) and (7 contains 5) give
     * nodes [7:{5}, 5:{3}]. allForProject is read once up front, so rows purged by later lookups
     * are still iterated, but their missing versions are skipped.
     */
    public List<VersionGraphNode> getVersionGraphNodeList(long projectId) {
        VersionContainsVersion[] allForProject = getAllForProject(projectId);
        // Version ids in descending order
        Set<Long> versionIdList = new TreeSet<>((o1, o2) -> -1 * o1.compareTo(o2));
        for (VersionContainsVersion version : allForProject) {
            Long versionId = version.getVersionId();
            versionIdList.add(versionId);
        }
        // The row count is an upper bound on the number of nodes.
        List<VersionGraphNode> result = new ArrayList<VersionGraphNode>(allForProject.length);

        for (Long versionId : versionIdList) {
            Optional<BasicVersion> basicVersionOptional = versionIdToBasicVersion(versionId);
            // Ids Jira no longer knows are skipped; the lookup has already deleted their rows.
            if (!basicVersionOptional.isPresent()) continue;
            BasicVersion version = basicVersionOptional.get();
            VersionGraphNode versionGraphNode = new VersionGraphNode();
            versionGraphNode.setVersion(version);
            result.add(versionGraphNode);
            // Rescans every row for each node, which costs nodes times rows comparisons.
            for (VersionContainsVersion versionContainsVersion : allForProject) {
                if (versionContainsVersion.getVersionId().equals(versionId)) {
                    Long containedVersionId = versionContainsVersion.getContainedVersionId();
                    Optional<BasicVersion> otherVersionOptional = versionIdToBasicVersion(containedVersionId);
                    if (otherVersionOptional.isPresent()) {
                        versionGraphNode.addContainedVersion(otherVersionOptional.get());
                    }
                }
            }
        }

        // Components are attached only after the whole list is built, as a separate pass over the
        // mapping service.
        fillApplicableComponentsForVersionGraphNodes(result);

        return result;
    }

    /**
     * A version that is both a node and a contained entry is held by separate BasicVersion
     * objects, so its mappings are queried once per occurrence.
     */
    private void fillApplicableComponentsForVersionGraphNodes(List<VersionGraphNode> result) {
        for (VersionGraphNode versionGraphNode : result) {
            fillApplicableComponents(versionGraphNode.getVersion());
            List<BasicVersion> containedVersions = versionGraphNode.getContainedVersions();
            fillApplicableComponents(containedVersions);
        }
    }

    private void fillApplicableComponents(List<BasicVersion> list) {
        for (BasicVersion basicVersion : list) {
            fillApplicableComponents(basicVersion);
        }
    }

    private void fillApplicableComponents(BasicVersion version) {
        long versionId = version.getVersionId();
        Set<Component> applicableComponentsForVersion = getApplicableComponentsForVersion(versionId);
        for (Component component : applicableComponentsForVersion) {
            version.addApplicableComponent(component);
        }
    }

    /**
     * Each Version takes its released flag, release date and description from the component
     * mapping rather than from the Jira version itself.
     */
    public Set<Version> getApplicableVersionsForComponent(long componentId) {
        Set<Version> applicableVersions = new HashSet<>();
        List<CmpVersionMapping> mappingsForComponent = cmpVersionMappingService.getMappingsForComponent(componentId);
        for (CmpVersionMapping cmpVersionMapping : mappingsForComponent) {
            com.atlassian.jira.project.version.Version projectVersion = versionManager.getVersion(cmpVersionMapping.getVersionId());
            Version version = new Version(projectVersion, true, false);
            version.setReleased(cmpVersionMapping.isReleased());
            version.setReleaseDate(cmpVersionMapping.getReleaseDate());
            version.setDescription(cmpVersionMapping.getDescription());
            applicableVersions.add(version);
        }
        return applicableVersions;
    }

    public Set<Component> getApplicableComponentsForVersion(long versionId) {
        Set<Component> applicableComponents = new HashSet<>();
        List<CmpVersionMapping> mappingsForVersion = cmpVersionMappingService.getMappingsForVersion(versionId);
        for (CmpVersionMapping cmpVersionMapping : mappingsForVersion) {
            ProjectComponent projectComponent = projectComponentManager.getProjectComponent(cmpVersionMapping.getComponentId());
            // Only the component's id and name are filled; the other two constructor arguments are
            // passed as null.
            Component component = new Component(projectComponent.getId(), projectComponent.getName(), null, null);
            applicableComponents.add(component);
        }
        return applicableComponents;
    }

    /**
     * Builds a forest over every Jira version of the project. Each version reuses its node if it
     * already exists anywhere in the forest, or else becomes a new root. For each row where it is
     * the container, an existing node for the contained version is moved under it, or a new leaf
     * is made. Example with rows 1→2 and 2→3 and visiting order 2, 1, 3: 2 becomes a root with new
     * leaf 3; 1 becomes a root and takes node 2, which is then removed from the roots; 3 is found
     * nested, giving the single tree 1→2→3.
     */
    @Override
    public List<VersionGraph> getVersionGraph(long projectId) {
        VersionContainsVersion[] allForProject = getAllForProject(projectId);
        // Versions are taken from Jira rather than from the rows, so versions with no edges still
        // appear as single-node roots; HashSet iteration order is unspecified.
        Set<Long> versionIdList = new HashSet<>();
        for (com.atlassian.jira.project.version.Version version : versionManager.getVersions(projectId)) {
            Long versionId = version.getId();
            versionIdList.add(versionId);
        }
        List<VersionGraph> result = new ArrayList<>();

        for (Long versionId : versionIdList) {
            Optional<BasicVersion> basicVersionOptional = versionIdToBasicVersion(versionId);
            if (!basicVersionOptional.isPresent()) continue;
            BasicVersion version = basicVersionOptional.get();
            // The search descends into children, so a version already placed under another node is
            // reused rather than added again as a root.
            Optional<VersionGraph> versionGraphOp = getVersionGraphForVersion(result, version);
            if (!versionGraphOp.isPresent()) {
                VersionGraph versionGraph = new VersionGraph();
                versionGraph.setVersion(version);

                versionGraphOp = Optional.of(versionGraph);
                result.add(versionGraph);
            }

            for (VersionContainsVersion versionContainsVersion : allForProject) {
                if (versionContainsVersion.getVersionId().equals(versionId)) {
                    Long containedVersionId = versionContainsVersion.getContainedVersionId();
                    Optional<BasicVersion> otherVersionOptional = versionIdToBasicVersion(containedVersionId);
                    if (otherVersionOptional.isPresent()) {

                        Optional<VersionGraph> otherVersionGraphOp = getVersionGraphForVersion(result, otherVersionOptional.get());
                        if (otherVersionGraphOp.isPresent()) {
                            versionGraphOp.get().addContainedVersion(otherVersionGraphOp.get());
                            // Only top-level roots are scanned; if the attached node was nested
                            // elsewhere, no root is removed.
                            for (Iterator<VersionGraph> iterator = result.iterator(); iterator.hasNext(); ) {
                                VersionGraph versionGraph = iterator.next();
                                if (versionGraph.getVersion().getVersionId() == otherVersionGraphOp.get().getVersion().getVersionId()) {
                                    iterator.remove();
                                    break;
                                }
                            }
                        } else {
                            // The new leaf is not added to result, but later
                            // getVersionGraphForVersion calls still find it through the recursive
                            // search.
                            VersionGraph versionGraphOther = new VersionGraph();
                            versionGraphOther.setVersion(otherVersionOptional.get());
                            versionGraphOp.get().addContainedVersion(versionGraphOther);
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Depth-first search by version id that returns the first match; recursion depth equals the
     * depth of the tree.
     */
    private Optional<VersionGraph> getVersionGraphForVersion(List<VersionGraph> result, BasicVersion version) {
        for (VersionGraph versionGraph : result) {
            if (versionGraph.getVersion().getVersionId() == version.getVersionId()) {
                return Optional.of(versionGraph);
            }
            List<VersionGraph> containedVersions = versionGraph.getContainedVersions();
            Optional<VersionGraph> foundVersionGraph = getVersionGraphForVersion(containedVersions, version);
            if (foundVersionGraph.isPresent()) return foundVersionGraph;
        }
        return Optional.empty();
    }

    /**
     * Side effect: when Jira has no such version, every row naming the id on either side is
     * deleted in its own transaction before empty is returned.
     */
    public Optional<BasicVersion> versionIdToBasicVersion(Long versionId) {
        com.atlassian.jira.project.version.Version version = versionManager.getVersion(versionId);
        if (version == null) {
            deleteVersionContainsVersionEntitiesWithVersionId(versionId);
            return Optional.empty();
        } else {
            return Optional.of(new BasicVersion(
                    versionId,
                    version.getName(),
                    version.isReleased()));
        }
    }

    @EventListener
    public void onProjectVersionDelete(VersionDeleteEvent versionDeleteEvent) {
        Long versionId = versionDeleteEvent.getVersionId();
        // Removes rows where the deleted version is either the container or the contained one.
        deleteVersionContainsVersionEntitiesWithVersionId(versionId);
    }

    private void deleteVersionContainsVersionEntitiesWithVersionId(Long versionId) {
        Transaction tx = Txn.begin();
        try {
            // One query with OR covers both columns, so a single delete clears every edge touching
            // the version.
            VersionContainsVersion[] versionContainsVersionsArr = activeObjects.find(VersionContainsVersion.class, Query.select().where
                    ("VERSION_ID = ? OR CONTAINED_VERSION_ID = ?", versionId, versionId));
            activeObjects.delete(versionContainsVersionsArr);
            tx.commit();
        } finally {
            tx.finallyRollbackIfNotCommitted();
        }
    }

    @EventListener
    public void onProjectVersionMerge(VersionMergeEvent versionMergeEvent) {
        // Rows naming the merged version are dropped, not re-pointed to the version it was merged
        // into.
        Long versionId = versionMergeEvent.getMergedVersionId();
        deleteVersionContainsVersionEntitiesWithVersionId(versionId);
    }

    @Override
    public void add(VersionContainsVersionImp
                            versionContainsVersionImp) throws NotFoundException {
        // Every check throws before activeObjects.create, so a failed add leaves no row. A missing
        // version raises NotFoundException; the other failures raise IllegalArgumentException.
        Transaction tx = Txn.begin();
        try {
            // Check if given versionId's exists
            com.atlassian.jira.project.version.Version version = getVersion(
                    versionContainsVersionImp.getVersionId());
            com.atlassian.jira.project.version.Version containedVersion = getVersion(
                    versionContainsVersionImp.getContainedVersionId());

            // Check if two versions are in the same project.
            checkVersionsAreInTheSameProject(version, containedVersion);

            // Check if version-containedVersion pair is already exists
            // Avoid double-insert
            checkVersionPairIsNotAlreadyExist(version, containedVersion);

            // Check if new record creates a cycle. (e.g. A contains A)
            checkCycle(version, containedVersion);

            // Create a new record in database
            VersionContainsVersion versionContainsVersion = activeObjects.create(VersionContainsVersion.class);

            // Update the fields
            versionContainsVersion.setVersionId(version.getId());
            versionContainsVersion.setContainedVersionId(containedVersion.getId());
            // The container's project id is stored; it equals the contained version's after the
            // same-project check.
            versionContainsVersion.setProjectId(version.getProjectId());

            // Save in database
            versionContainsVersion.save();

            // Commit the changes
            tx.commit();
        } finally {
            tx.finallyRollbackIfNotCommitted();
        }
    }

    /**
     * Matches the exact ordered pair only; the reverse pair (B contains A) is rejected by
     * checkCycle instead.
     */
    private void checkVersionPairIsNotAlreadyExist(com.atlassian.jira.project.version.Version version,
                                                   com.atlassian.jira.project.version.Version containedVersion) {
        Optional<VersionContainsVersion> byIdsOp = getByIds(version.getId(), containedVersion.getId());
        if (byIdsOp.isPresent()) {
            throw new IllegalArgumentException(
                    "This version pair is already added. versionId:" + version.getId() + ", containedVersionId:" +
                            containedVersion.getId());
        }
    }

    /**
     * Returns the first row when several match.
     */
    Optional<VersionContainsVersion> getByIds(long versionId, long containedVersionId) {
        VersionContainsVersion[] versionContainsVersions = activeObjects.find(
                VersionContainsVersion.class,
                Query.select().where("VERSION_ID = ? AND CONTAINED_VERSION_ID = ?",
                        versionId, containedVersionId));
        if (versionContainsVersions.length > 0) {
            return Optional.of(versionContainsVersions[0]);
        } else {
            return Optional.empty();
        }
    }

    /**
     * Walks the descendants of containedVersion depth-first and fails if version is among them.
     * Example: with rows A→B and B→C, adding C contains A checks A≠C, then B≠C, then reaches C=C
     * and throws. The walk ends because every earlier add passed the same check, and a descendant
     * missing from Jira makes getVersion throw NotFoundException.
     */
    private void checkCycle(com.atlassian.jira.project.version.Version version, com.atlassian.jira.project.version.Version
            containedVersion) throws NotFoundException {
        if (version.getId().equals(containedVersion.getId())) {
            String errorMessage = "A version can't contain itself, versionId:" + version.getId();
            throw new IllegalArgumentException(errorMessage);
        }
        VersionContainsVersion[] versionsContainedByContainedVersion = getRecordsForVersion(containedVersion.getId());
        for (VersionContainsVersion versionContainsVersion : versionsContainedByContainedVersion) {
            com.atlassian.jira.project.version.Version containedVersionOfContainedVersion = getVersion(versionContainsVersion.getContainedVersionId());
            checkCycle(version, containedVersionOfContainedVersion);
        }
    }

    @Override
    public VersionContainsVersion[] getRecordsForVersion(Long id) {
        // Returns the rows where id is the container, which are its direct children.
        return activeObjects.find(
                VersionContainsVersion.class,
                Query.select().where("VERSION_ID = ?", id));
    }

    private void checkVersionsAreInTheSameProject(
            com.atlassian.jira.project.version.Version version, com.atlassian.jira.project.version.Version containedVersion) {
        if (!version.getProjectId().equals(containedVersion.getProjectId())) {
            String errorMessage = "Two versions should have the same project: versionId:" + version.getId() +
                    ", containedVersionId:" + containedVersion.getId();
            // This is the only validation failure that is logged before throwing.
            log.error(errorMessage);
            throw new IllegalArgumentException(errorMessage);
        }
    }

    @Override
    public Set<BasicVersion> getVersionsContainedRecursively(long versionId) throws NotFoundException {
        com.atlassian.jira.project.version.Version version = getVersion(versionId);

        Set<BasicVersion> result = new HashSet<>();
        getVersionsContainedRecursivelyImp(result, version);

        return result;
    }

    @Override
    public Set<BasicVersion> getVersionsContainingRecursively(long versionId) throws NotFoundException {
        com.atlassian.jira.project.version.Version version = getVersion(versionId);

        Set<BasicVersion> result = new HashSet<>();
        getVersionsContainingRecursivelyImp(result, version);

        return result;
    }

    private void getVersionsContainedRecursivelyImp(Set<BasicVersion> result, com.atlassian.jira.project.version.Version version) throws NotFoundException {
        VersionContainsVersion[] containedVersions = getRecordsForVersion(version.getId());

        for (VersionContainsVersion containedVersionRecord : containedVersions) {
            // Skipping ids already collected stops the recursion from revisiting a version reached
            // by a second path.
            if (!includes(result, containedVersionRecord.getContainedVersionId())) {
                com.atlassian.jira.project.version.Version containedVersion = getVersion(containedVersionRecord.getContainedVersionId());
                // get() cannot fail here, because getVersion has just thrown for any missing id.
                BasicVersion basicVersion = versionIdToBasicVersion(containedVersion.getId()).get();
                result.add(basicVersion);
                getVersionsContainedRecursivelyImp(result, containedVersion);
            }
        }
    }


    private void getVersionsContainingRecursivelyImp(Set<BasicVersion> result, com.atlassian.jira.project.version.Version version) throws
            NotFoundException {
        // Queries by the contained column to move upward to the containers.
        VersionContainsVersion[] containingVersions = activeObjects.find(
                VersionContainsVersion.class,
                Query.select().where("CONTAINED_VERSION_ID = ?", version.getId()));

        for (VersionContainsVersion containingVersionRecord : containingVersions) {
            // Avoid repetitions.
            if (!includes(result, containingVersionRecord.getVersionId())) {
                com.atlassian.jira.project.version.Version containingVersion = getVersion(containingVersionRecord.getVersionId());
                BasicVersion basicVersion = versionIdToBasicVersion(containingVersion.getId()).get();
                result.add(basicVersion);
                getVersionsContainingRecursivelyImp(result, containingVersion);
            }
        }
    }

    /**
     * A linear scan by id, so each traversal step costs time proportional to the number of
     * versions collected so far.
     */
    private boolean includes(Collection<BasicVersion> result, Long containedVersionId) {
        for (BasicVersion basicVersion : result) {
            if (basicVersion.getVersionId() == containedVersionId) {
                return true;
            }
        }
        return false;
    }

    @Override
    public Set<BasicVersion> getVersionsBetween(long startVersionId, long endVersionId) throws NotFoundException {
        return getVersionsBetweenImp(new Stack<>(), startVersionId, endVersionId);
    }

    /**
     * Example: rows A→B, B→D and A→C with end D. B's branch returns {B,D}, which includes D and is
     * kept; C's returns {C}, which is dropped; so the result is {A,B,D}.
     */
    private Set<BasicVersion> getVersionsBetweenImp(Stack<Long> visited, long startVersionId, long endVersionId) throws
            NotFoundException {
        Set<BasicVersion> result = new HashSet<>();

        // Cycle detected
        if (visited.contains(startVersionId)) {
            return Collections.emptySet();
        }

        visited.push(startVersionId);

        com.atlassian.jira.project.version.Version startVersion = getVersion(startVersionId);
        // get() is safe because getVersion already threw for a missing id.
        result.add(versionIdToBasicVersion(startVersion.getId()).get());

        VersionContainsVersion[] containedVersions = getRecordsForVersion(startVersionId);

        for (VersionContainsVersion containedVersion : containedVersions) {
            Set<BasicVersion> versionsBetweenContainedAndEnd = getVersionsBetweenImp(visited, containedVersion
                    .getContainedVersionId(), endVersionId);
            if (includes(versionsBetweenContainedAndEnd, endVersionId)) {
                result.addAll(versionsBetweenContainedAndEnd);
            }
        }

        visited.pop();

        return result;
    }

    /**
     * Unlike versionIdToBasicVersion, an unknown id throws here and deletes no rows.
     */
    private com.atlassian.jira.project.version.Version getVersion(long versionId) throws NotFoundException {
        com.atlassian.jira.project.version.Version version = versionManager.getVersion(versionId);

        if (version == null) {
            throw new NotFoundException("No version with version id:" + versionId);
        }

        return version;
    }

    @Override
    public void remove(int versionContainsVersionId) {
        Transaction tx = Txn.begin();
        try {
            // Deletes by row id; an unknown id matches nothing and the transaction commits with no
            // change.
            VersionContainsVersion[] versionContainsVersions = activeObjects.find(
                    VersionContainsVersion.class,
                    Query.select().where("ID = ?", versionContainsVersionId));
            activeObjects.delete(versionContainsVersions);
            tx.commit();
        } finally {
            tx.finallyRollbackIfNotCommitted();
        }
    }

    @Override
    public Set<BasicVersion> getVersionsBetweenUsingSemanticVersioning(Long startVersionId, Long endVersionId) throws NotFoundException {
        Set<BasicVersion> result = new HashSet<>();

        com.atlassian.jira.project.version.Version startVersion = getVersion(startVersionId);
        com.atlassian.jira.project.version.Version endVersion = getVersion(endVersionId);

        // Character class of hyphen, dot and underscore: "1.2-rc_1" splits into [1, 2, rc, 1].
        String splitter = "[\\-._]";
        String[] startVersionParts = startVersion.getName().split(splitter);
        String[] endVersionParts = endVersion.getName().split(splitter);

        List<com.atlassian.jira.project.version.Version> allVersions = versionManager.getVersions(startVersion.getProject());

        for (com.atlassian.jira.project.version.Version version : allVersions) {
            String[] versionParts = version.getName().split(splitter);
            int comparisonToStart = compareTo(versionParts, startVersionParts);
            int comparisonToEnd = compareTo(versionParts, endVersionParts);

            if (comparisonToStart >= 0 && comparisonToEnd <= 0) {
                addIfExist(result, version);
            }

        }

        return result;
    }

    private void addIfExist(Set<BasicVersion> result, com.atlassian.jira.project.version.Version version) {
        // Goes through versionIdToBasicVersion, so a version that has vanished is skipped and its
        // rows are purged.
        Optional<BasicVersion> basicVersionOptional = versionIdToBasicVersion(version.getId());
        basicVersionOptional.ifPresent(result::add);
    }

    @Override
    public Set<BasicVersion> getVersionsGreaterThan(Long startVersionId) throws NotFoundException {
        return getVersionsGreaterOrLessThanGivenVersion(startVersionId, true);
    }

    @Override
    public Set<BasicVersion> getVersionsLessThan(Long startVersionId) throws NotFoundException {
        return getVersionsGreaterOrLessThanGivenVersion(startVersionId, false);
    }

    /**
     * Comparisons are strict, so the start version and any name comparing equal to it (for example
     * "1-0" against "1.0") are excluded from both directions.
     */
    private Set<BasicVersion> getVersionsGreaterOrLessThanGivenVersion(Long startVersionId, boolean greaterCheck) throws NotFoundException {
        Set<BasicVersion> result = new HashSet<>();

        com.atlassian.jira.project.version.Version startVersion = getVersion(startVersionId);

        String splitter = "[\\-._]";
        String[] startVersionParts = startVersion.getName().split(splitter);

        List<com.atlassian.jira.project.version.Version> allVersions = versionManager.getVersions(startVersion.getProject());

        for (com.atlassian.jira.project.version.Version version : allVersions) {
            String[] versionParts = version.getName().split(splitter);
            int comparisonToStart = compareTo(versionParts, startVersionParts);

            if (greaterCheck && comparisonToStart > 0) {
                addIfExist(result, version);
            } else if (!greaterCheck && comparisonToStart < 0) {
                addIfExist(result, version);
            }
        }

        return result;
    }

    public static boolean isDigits(String str) {
        // Null and empty strings count as non-numeric, so empty parts such as those from "1..2"
        // fall to string comparison.
        if (StringUtils.isEmpty(str)) return false;
        for (int i = 0; i < str.length(); i++) {
            if (!Character.isDigit(str.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Compares part by part: two numeric parts are compared as numbers, otherwise with
     * case-sensitive String.compareTo. Example: "1.10" against "1.9" gives 1 because 10 > 9, while
     * "1.a" against "1.10" gives 1 because 'a' sorts after '1'. A digit run too long for a long
     * makes Long.parseLong throw NumberFormatException.
     */
    private int compareTo(String[] versionParts, String[] otherVersionParts) {
        int commonParts = Math.min(versionParts.length, otherVersionParts.length);

        for (int i = 0; i < commonParts; i++) {
            String first = versionParts[i];
            String other = otherVersionParts[i];
            if (isDigits(first) && isDigits(other)) {
                long firstNum = Long.parseLong(first, 10);
                long secondNum = Long.parseLong(other, 10);
                if (firstNum > secondNum) {
                    return 1;
                } else if (firstNum < secondNum) {
                    return -1;
                }
            } else {
                if (first.compareTo(other) > 0) {
                    return 1;
                } else if (first.compareTo(other) < 0) {
                    return -1;
                }
            }
        }

        // When all shared parts are equal, the name with more parts is greater, so "1.2" sorts
        // before "1.2.1".
        return Integer.compare(versionParts.length, otherVersionParts.length);
    }

}
