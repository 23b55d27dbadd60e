/*
 * Stores "version contains version" links between Jira versions of one project through Active
 * Objects and answers graph queries on them. It keeps the links in step with Jira by deleting them
 * when a project or version is deleted or merged, which needs afterPropertiesSet to have
 * registered the bean for events. Writes go through add, which resolves both versions and checks
 * project, duplicate and cycle rules before saving, and each write runs in its own Jira
 * transaction. Link queries walk stored records recursively, while the semantic queries ignore
 * links and compare version names part by part. Many reads go through findBasicVersion, which
 * deletes a version's links when Jira no longer knows it, so reads can write.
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

import lombok.SneakyThrows;

import net.java.ao.Query;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;

public class VersionContainsVersionServiceImp
        implements VersionContainsVersionService, DisposableBean, InitializingBean {

    private Logger logger = LoggerFactory.getLogger(VersionContainsVersionServiceImp.class);

    private final ActiveObjects activeObjects;
    private final EventPublisher eventPublisher;
    private final VersionManager versionManager;
    private final ProjectComponentManager projectComponentManager;
    /**
     * Supplies component-to-version mappings; the released flag, release date and description of
     * each mapping override those of the Jira version in getVersionsForComponent.
     */
    private final CmpVersionMappingService mappingService;


    public VersionContainsVersionServiceImp(
            ActiveObjects activeObjects,
            EventPublisher eventPublisher,
            VersionManager versionManager,
            ProjectComponentManager projectComponentManager,
            CmpVersionMappingService mappingService) {
        this.activeObjects = activeObjects;
        this.eventPublisher = eventPublisher;
        this.versionManager = versionManager;
        this.projectComponentManager = projectComponentManager;
        this.mappingService = mappingService;
    }

    /**
     * Spring calls this after construction; registering with the publisher is what makes the
     * EventListener methods below receive project and version events.
     */
    @Override
    public void afterPropertiesSet() {
        eventPublisher.register(this);
    }

    /**
     * Unregisters on bean shutdown so the publisher stops delivering events to this instance.
     */
    @Override
    public void destroy() {
        eventPublisher.unregister(this);
    }

    /**
     * Removes every link stored for the deleted project in one transaction; if the delete throws,
     * the finally block rolls back so no partial deletion remains.
     */
    @EventListener
    public void onProjectDeleted(ProjectDeletedEvent event) {
        Transaction transaction = Txn.begin();
        try {
            Long projectId = event.getId();
            VersionContainsVersion[] records = findRecordsByProject(projectId);
            activeObjects.delete(records);
            transaction.commit();
        } finally {
            transaction.finallyRollbackIfNotCommitted();
        }
    }

    @Override
    public boolean isVersionGraphInUse(long projectId) {
        // Counts by the project id that add stores on each record, so a project without links, or
        // an unknown id, gives false.
        return activeObjects.count(
                VersionContainsVersion.class, Query.select().where("PROJECT_ID = ?", projectId)) > 0;
    }

    /**
     * Returns all links of a project with the highest record id first, or an empty array when
     * there are none.
     */
    private VersionContainsVersion[] findRecordsByProject(long projectId) {
        return activeObjects.find(VersionContainsVersion.class,
                Query.select().where("PROJECT_ID = ?", projectId)
                        .order("ID DESC"));
    }


    /**
     * Builds a flat list with one node per containing version, each holding its direct contained
     * versions, and fills in the mapped components for both. A version that only appears on the
     * contained side gets no node of its own, and versions Jira no longer knows are skipped while
     * findBasicVersion deletes their links.
     */
    public List<VersionGraphNode> buildVersionGraphNodes(long projectId){
        VersionContainsVersion[] records = findRecordsByProject(projectId);
        //Sort visited versions so that newer versions will be placed on the top
        Set<Long> visitedVersionIds = new TreeSet<>((id1, id2) -> -1 * id1.compareTo(id2));
        // Collects each distinct containing id once; the set above keeps them in descending order,
        // for example 12, 7, 3.
        for (VersionContainsVersion record : records) {
            visitedVersionIds.add(record.getVersionId());
        }
        List<VersionGraphNode> nodes = new ArrayList<>(records.length);
        for (Long versionId : visitedVersionIds) {
            Optional<BasicVersion> optional = findBasicVersion(versionId);
            if (!optional.isPresent()) continue;
            BasicVersion candidate = optional.get();
            VersionGraphNode node = new VersionGraphNode();
            node.setVersion(candidate);
            nodes.add(node);
            // Scans all records again for this version, and only records whose containing id
            // matches become children; a contained version Jira no longer knows is left out.
            for (VersionContainsVersion record : records) {
                if (record.getVersionId().equals(versionId)) {
                    Optional<BasicVersion> containedCandidate = findBasicVersion(record.getContainedVersionId());
                    if (containedCandidate.isPresent()) {
                        node.addContainedVersion(containedCandidate.get());
                    }
                }
            }
        }
        // Components are attached only after all nodes exist. findBasicVersion builds a new
        // BasicVersion on every call, so a version contained by several nodes is a separate object
        // under each one and gets its own component set.
        fillNodeComponents(nodes);
        return nodes;
    }

    private void fillNodeComponents(List<VersionGraphNode> nodes) {
        for (VersionGraphNode node : nodes) {
            addApplicableComponents(node.getVersion());
            fillComponents(node.getContainedVersions());
        }
    }

    private void fillComponents(List<BasicVersion> containedVersions) {
        for (BasicVersion version : containedVersions) {
            addApplicableComponents(version);
        }
    }

    /**
     * Each call queries the mappings again and looks up one project component per mapping.
     */
    private void addApplicableComponents(BasicVersion version) {
        for (Component component : getComponentsForVersion(version.getVersionId())) {
            version.addApplicableComponent(component);
        }
    }

    /**
     * Wraps the Jira version of each mapping of the component, then overwrites released, release
     * date and description with the values of the mapping itself.
     */
    public Set<Version> getVersionsForComponent(long cmpId){
        Set<Version> versions = new HashSet<>();
        for (CmpVersionMapping mapping : mappingService.getMappingsForComponent(cmpId)) {
            com.atlassian.jira.project.version.Version jiraVersion = versionManager.getVersion(mapping.getVersionId());
            Version version = new Version(jiraVersion, true, false);
            version.setReleased(mapping.isReleased());
            version.setReleaseDate(mapping.getReleaseDate());
            version.setDescription(mapping.getDescription());
            versions.add(version);
        }
        return versions;
    }

    /**
     * Builds a Component from the id and name of the Jira ProjectComponent only, passing null for
     * the other two constructor arguments.
     */
    public Set<Component> getComponentsForVersion(long versionId){
        Set<Component> components = new HashSet<>();
        for (CmpVersionMapping mapping : mappingService.getMappingsForVersion(versionId)) {
            ProjectComponent projectComponent = projectComponentManager.getProjectComponent(mapping.getComponentId());
            components.add(new Component(projectComponent.getId(), projectComponent.getName(), null, null));
        }
        return components;
    }

    @Override
    public List<VersionGraph> getVersionGraph(long projectId) {
        VersionContainsVersion[] records = findRecordsByProject(projectId);
        Set<Long> visitedVersionIds = new HashSet<>();
        for (com.atlassian.jira.project.version.Version version : versionManager.getVersions(projectId))
            visitedVersionIds.add(version.getId());
        List<VersionGraph> graphs = new ArrayList<>();
        for (Long versionId : visitedVersionIds) {
            Optional<BasicVersion> optional = findBasicVersion(versionId);
            if (!optional.isPresent()) continue;
            BasicVersion currentVersion = optional.get();
            // findGraph also searches nested nodes, so a version first created as a leaf under a
            // parent is found here and its own links attach below that leaf rather than starting a
            // new root.
            Optional<VersionGraph> containingOptional = findGraph(graphs, currentVersion);
            if (!containingOptional.isPresent()) {
                VersionGraph node = new VersionGraph();
                node.setVersion(currentVersion);
                containingOptional = Optional.of(node);
                graphs.add(node);
            }
            // Attaches each directly contained version. If that version already has a node
            // anywhere in the forest, the same node is linked, so a version contained by two
            // parents sits under both as one shared object.
            for (VersionContainsVersion record : records) {
                if (record.getVersionId().equals(versionId)) {
                    Optional<BasicVersion> containedOptional = findBasicVersion(record.getContainedVersionId());
                    if (containedOptional.isPresent()) {
                        Optional<VersionGraph> containedCandidate = findGraph(graphs, containedOptional.get());
                        if (containedCandidate.isPresent()) {
                            containingOptional.get().addContainedVersion(containedCandidate.get());
                            // the contained graph is no longer a root
                            for (Iterator<VersionGraph> iterator = graphs.iterator(); iterator.hasNext(); ) {
                                VersionGraph graph = iterator.next();
                                if (graph.getVersion().getVersionId() == containedCandidate.get().getVersion().getVersionId()) {
                                    iterator.remove();
                                    break;
                                }
                            }
                        } else {
                            // Creates a leaf that is not placed in the root list; when the outer
                            // loop later reaches this version, findGraph finds it nested and its
                            // links attach there.
                            VersionGraph node = new VersionGraph();
                            node.setVersion(containedOptional.get());
                            containingOptional.get().addContainedVersion(node);
                        }
                    }
                }
            }
        }
        return graphs;
    }

    /**
     * Searches depth first by version id through the given nodes and all their descendants and
     * returns the first match, or empty when the id is nowhere in the forest.
     */
    private Optional<VersionGraph> findGraph(List<VersionGraph> graphs, BasicVersion currentVersion) {
        for (VersionGraph graph : graphs) {
            if (graph.getVersion().getVersionId() == currentVersion.getVersionId()) return Optional.of(graph);
            Optional<VersionGraph> inner = findGraph(graph.getContainedVersions(), currentVersion);
            if (inner.isPresent()) return inner;
        }
        return Optional.empty();
    }

    /**
     * Builds a new BasicVersion from the id, name and released flag that Jira returns. When Jira
     * returns null, the version's links are deleted in their own transaction before empty is
     * returned.
     */
    public Optional<BasicVersion> findBasicVersion(Long id) {
        com.atlassian.jira.project.version.Version jiraVersion = versionManager.getVersion(id);
        if (jiraVersion == null) {
            // the version no longer exists, so its records are stale
            deleteRecordsForVersion(id);
            return Optional.empty();
        }
        return Optional.of(
                new BasicVersion(id, jiraVersion.getName(), jiraVersion.isReleased()));
    }

    /**
     * Removes every record where the deleted version is on either side, so no link points to it
     * afterwards.
     */
    @EventListener
    public void onVersionDeleted(VersionDeleteEvent versionDeleteEvent) {
        deleteRecordsForVersion(versionDeleteEvent.getVersionId());
    }

    /**
     * Matches the id on either side, so the version's links as container and as contained go in
     * one transaction; when no record matches, nothing is deleted.
     */
    private void deleteRecordsForVersion(Long id) {
        Transaction transaction = Txn.begin();
        try {
            VersionContainsVersion[] records =
                    activeObjects.find(VersionContainsVersion.class,
                            Query.select().where("VERSION_ID = ? OR CONTAINED_VERSION_ID = ?",
                                    id, id));
            activeObjects.delete(records);
            transaction.commit();
        } finally {
            transaction.finallyRollbackIfNotCommitted();
        }
    }

    /**
     * The version it was merged into keeps its own links, and the links of the merged version are
     * not moved over to it.
     */
    @EventListener
    public void onVersionMerged(VersionMergeEvent versionMergeEvent) {
        //all records of the merged version are removed
        deleteRecordsForVersion(versionMergeEvent.getMergedVersionId());
    }

    @Override
    public void add(VersionContainsVersionImp versionStructureImp) {
        Transaction transaction = Txn.begin();
        try {
            com.atlassian.jira.project.version.Version version =
                    getJiraVersion(versionStructureImp.getVersionId());
            com.atlassian.jira.project.version.Version containedVersion =
                    getJiraVersion(versionStructureImp.getContainedVersionId());
            checkSameProject(version, containedVersion);
            ensureNotAdded(version, containedVersion);
            checkNoCycle(version, containedVersion);
            VersionContainsVersion record = activeObjects.create(VersionContainsVersion.class);
            record.setVersionId(version.getId());
            record.setContainedVersionId(containedVersion.getId());
            // Takes the project id from the containing version; checkSameProject has ensured both
            // sides share it, and the project queries filter on this column.
            record.setProjectId(version.getProjectId());
            record.save();
            transaction.commit();
        } finally {
            transaction.finallyRollbackIfNotCommitted();
        }
    }

    /**
     * Rejects only an exact repeat of the ordered pair; the reverse pair is caught by checkNoCycle
     * instead.
     */
    private void ensureNotAdded(com.atlassian.jira.project.version.Version version, com.atlassian.jira.project.version.Version containedVersion) {
        Optional<VersionContainsVersion> optional = findRecord(version.getId(), containedVersion.getId());
        if (optional.isPresent()) {
            String message = "This version pair is already added. versionId:"+
                    version.getId()+", containedVersionId:"+containedVersion.getId();
            throw new IllegalArgumentException(message);
        }
    }


    /**
     * Returns the first record for the ordered pair; add refuses a second record for the same
     * pair.
     */
    Optional<VersionContainsVersion> findRecord(long versionId, long containedVersionId) {
        VersionContainsVersion[] records = activeObjects.find(VersionContainsVersion.class, Query.select().where(
                "VERSION_ID = ? AND CONTAINED_VERSION_ID = ?",
                versionId,
                containedVersionId));
        if (records.length > 0) return Optional.of(records[0]);
        return Optional.empty();
    }

    /**
     * Walks down from containedVersion along stored links, and reaching version means the new link
     * would close a loop. Example: with B contains A stored, adding A contains B recurses from B
     * to A, where the self check throws.
     */
    private void checkNoCycle(
            com.atlassian.jira.project.version.Version version,
            com.atlassian.jira.project.version.Version containedVersion) {
        //a version can't contain itself
        if (version.getId().equals(containedVersion.getId())) {
            throw new IllegalArgumentException(
                    "A version can't contain itself, versionId:"+version.getId());
        }
        //We need to check if any version which the containedVersion contains recursively
        //is the version itself. If we find that case, then a cycle exists.
        VersionContainsVersion[] alreadyContainedRecords =
                getRecordsForVersion(containedVersion.getId());
        // Each already-contained version is resolved through Jira, so a link that points to a
        // version Jira no longer knows throws NotFoundException here.
        for (VersionContainsVersion alreadyContainedRecord : alreadyContainedRecords) {
            //using recursive approach
            checkNoCycle(
                    version,
                    getJiraVersion(alreadyContainedRecord.getContainedVersionId()));
        }
    }

    @Override
    public VersionContainsVersion[] getRecordsForVersion(Long versionId) {
        return activeObjects.find(VersionContainsVersion.class, Query.select()
                .where("VERSION_ID = ?", versionId));
    }

    /**
     * Compares the project ids with equals on their boxed values; on a mismatch the message is
     * logged before the exception is thrown.
     */
    private void checkSameProject(
            com.atlassian.jira.project.version.Version version,
            com.atlassian.jira.project.version.Version containedVersion) {
        if (!version.getProjectId().equals(containedVersion.getProjectId())){
            String message ="Two versions should have the same project: " +
                    "versionId:" + version.getId()+", containedVersionId:" + containedVersion.getId();
            logger.error(message);
            throw new IllegalArgumentException(message);
        }
    }

    //Returns all versions contained directly or indirectly by the given version.
    @Override
    public Set<BasicVersion> getVersionsContainedRecursively(long versionId) {
        com.atlassian.jira.project.version.Version version =
                getJiraVersion(versionId);
        final HashSet<BasicVersion> containedVersions = new HashSet<>();
        collectContained(containedVersions, version);
        return containedVersions;
    }

    @Override
    public Set<BasicVersion> getVersionsContainingRecursively(long versionId) {
        com.atlassian.jira.project.version.Version version =
                getJiraVersion(versionId);
        final HashSet<BasicVersion> containingVersions = new HashSet<>();
        collectContaining(containingVersions, version);
        return containingVersions;
    }

    /**
     * Walks depth first, using the result set as the visited set so a version reached by two paths
     * is added and expanded once. Example: with A containing B and C and B containing C, the walk
     * from A gives {B, C} and expands C only once.
     */
    private void collectContained(Set<BasicVersion> containedVersions,
                                  com.atlassian.jira.project.version.Version version) {
        VersionContainsVersion[] records = getRecordsForVersion(version.getId());
        for (VersionContainsVersion record : records) {
            if (!containsVersion(containedVersions, record.getContainedVersionId())) {
                com.atlassian.jira.project.version.Version containedVersion =
                        getJiraVersion(record.getContainedVersionId());
                // getJiraVersion has just confirmed the version exists, so findBasicVersion
                // returns a value for get.
                containedVersions.add(findBasicVersion(containedVersion.getId()).get());
                collectContained(containedVersions, containedVersion);
            }
        }
    }

    /**
     * Does the same walk as collectContained, but queries by the contained column to move up to
     * the containers.
     */
    private void collectContaining(Set<BasicVersion> containingVersions,
                                  com.atlassian.jira.project.version.Version version) {
        VersionContainsVersion[] records = activeObjects.find(VersionContainsVersion.class, Query.select()
                .where("CONTAINED_VERSION_ID = ?", version.getId()));
        for (VersionContainsVersion record : records) {
            if (!containsVersion(containingVersions, record.getVersionId())) {
                com.atlassian.jira.project.version.Version containingVersion =
                        getJiraVersion(record.getVersionId());
                containingVersions.add(findBasicVersion(containingVersion.getId()).get());
                collectContaining(containingVersions, containingVersion);
            }
        }
    }

    /**
     * Scans the collection linearly by id; the Long argument is unboxed and compared as a number.
     */
    private boolean containsVersion(Collection<BasicVersion> list, Long versionId) {
        //Id should be enough for comparison
        for (BasicVersion version : list) if (version.getVersionId() == versionId) return true;
        return false;
    }


    @Override
    public Set<BasicVersion> getVersionsBetween(long versionId, long containedVersionId) {
        return collectBetween(new Stack<>(), versionId, containedVersionId);
    }

    /**
     * Searches depth first, with visited holding only the current path: each id is pushed on entry
     * and popped on exit. A version can therefore be reached again along another path, while a
     * cycle returns empty. A child's set is kept only when it contains the target. Example: with A
     * containing B and D and B containing C, the search from A to C drops the D branch {D} and
     * returns {A, B, C}. When no path exists, the result is just the start version.
     */
    private Set<BasicVersion> collectBetween(
            Stack<Long> visited,
            long fromVersionId,
            long toVersionId) {
        Set<BasicVersion> result = new HashSet<>();
        if (visited.contains(fromVersionId)) return Collections.emptySet();
        visited.push(fromVersionId);
        // getJiraVersion throws NotFoundException for an unknown id before findBasicVersion runs,
        // so get finds a value.
        result.add(findBasicVersion(getJiraVersion(fromVersionId).getId()).get());
        VersionContainsVersion[] nextVersions = getRecordsForVersion(fromVersionId);
        for (VersionContainsVersion nextRecord : nextVersions) {
            Set<BasicVersion> set = collectBetween(
                    visited, nextRecord.getContainedVersionId(), toVersionId);
            // When the child is the target itself, its own set already contains it, which is how
            // the end of a path is recognized one level up.
            if (containsVersion(set, toVersionId)) {
                result.addAll(set);
            }
        }
        visited.pop();
        return result;
    }

    @SneakyThrows
    private com.atlassian.jira.project.version.Version getJiraVersion(long versionId) {
        com.atlassian.jira.project.version.Version version = versionManager.getVersion(versionId);
        if (version == null)
            throw new NotFoundException("No version with version id:" + versionId);
        return version;
    }

    @Override
    public void remove(int id) {
        Transaction transaction = Txn.begin();
        try {
            VersionContainsVersion[] records = activeObjects
                    .find(VersionContainsVersion.class, Query.select().where("ID = ?", id));
            activeObjects.delete(records);
            transaction.commit();
        } finally {
            transaction.finallyRollbackIfNotCommitted();
        }

    }

    @Override
    public Set<BasicVersion> getVersionsBetweenUsingSemanticVersioning(Long versionId, Long containedVersionId) {
        Set<BasicVersion> result = new HashSet<>();

        com.atlassian.jira.project.version.Version from = getJiraVersion(versionId);
        com.atlassian.jira.project.version.Version to = getJiraVersion(containedVersionId);

        // Splits names on hyphen, dot and underscore, so 1.2-beta becomes 1, 2 and beta.
        String regex = "[\\-._]";

        String[] fromVersionSplit = from.getName().split(regex);
        String[] toVersionSplit = to.getName().split(regex);

        for (com.atlassian.jira.project.version.Version version : versionManager.getVersions(from.getProject())) {
            String candidateName = version.getName();
            String[]	candidateSplit = candidateName.split(regex);
            int	fromValue = compareVersionParts(candidateSplit, fromVersionSplit);
            int toValue = compareVersionParts(candidateSplit, toVersionSplit);
            if (fromValue >= 0) {
                if (toValue <= 0) {
                    addVersionToSet(result, version);
                }
            }
        }
        return result;
    }

    /**
     * Adds a version only when Jira still knows it; otherwise findBasicVersion also deletes its
     * links.
     */
    private void addVersionToSet(Set<BasicVersion> set, com.atlassian.jira.project.version.Version version) {
        findBasicVersion(version.getId()).ifPresent(set::add);
    }

    @Override
    public Set<BasicVersion> getVersionsGreaterThan(Long versionId) {
        return getVersionsByComparison(versionId, true);
    }

    @Override
    public Set<BasicVersion> getVersionsLessThan(Long versionId) {
        return getVersionsByComparison(versionId, false);
    }

    /**
     * Compares every version of the same project strictly against the reference name. The
     * reference version is left out, and so is any name that compares equal, such as 1-0 against
     * 1.0, since both split to 1 and 0.
     */
    private Set<BasicVersion> getVersionsByComparison(Long versionId, boolean greaterThan) {
        Set<BasicVersion> result = new HashSet<>();

        com.atlassian.jira.project.version.Version version = getJiraVersion(versionId);

        String regex = "[\\-._]";
        String[] versionSplit = version.getName().split(regex);

        for (com.atlassian.jira.project.version.Version candidate : versionManager.getVersions(version.getProject())) {
            String[] candidateSplit = candidate.getName().split(regex);

            int comparison = compareVersionParts(candidateSplit, versionSplit);
            if (greaterThan && comparison > 0) {
                addVersionToSet(result, candidate);
            } else if (!greaterThan && comparison < 0) {
                addVersionToSet(result, candidate);
            }
        }

        return result;
    }

    /**
     * Returns true only for a non-empty string of digits. Null and empty strings give false, so an
     * empty part from a name such as 1..2 is compared as text.
     */
    public static boolean isNumeric(String str) {
        if (StringUtils.isEmpty(str)) {
            return false;
        }
        for (int i = 0; i < str.length(); i++) {
            if (!Character.isDigit(str.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    // Method to compare two sets of version parts
    private int compareVersionParts(String[] candidateSplit, String[] referenceSplit) {
        // Returns 1, -1 or 0 by comparing parts pairwise up to the shorter length, where the first
        // difference decides. When both parts are numeric they are compared as numbers, so 1.10 is
        // above 1.9. Otherwise they are compared as strings, so beta is above alpha and 10 is
        // below 9a. A numeric part beyond the long range makes parseLong throw
        // NumberFormatException.
        int minLength = Math.min(candidateSplit.length, referenceSplit.length);
        for (int i = 0; i < minLength; i++) {
            String candidateNumStr = candidateSplit[i];
            String referenceNumStr = referenceSplit[i];
            if (isNumeric(candidateNumStr) && isNumeric(referenceNumStr)) {
                long candidateValue = Long.parseLong(candidateNumStr, 10);
                long referenceValue = Long.parseLong(referenceNumStr, 10);
                if (candidateValue > referenceValue) {
                    return 1;
                } else if (candidateValue < referenceValue) {
                    return -1;
                }
            } else {
                if (candidateNumStr.compareTo(referenceNumStr) > 0) {
                    return 1;
                } else if (candidateNumStr.compareTo(referenceNumStr) < 0) {
                    return -1;
                }
            }
        }
        // With equal common parts, the name with more parts ranks higher, so 1.2.1 is above 1.2.
        return Integer.compare(candidateSplit.length, referenceSplit.length);
    }


}
