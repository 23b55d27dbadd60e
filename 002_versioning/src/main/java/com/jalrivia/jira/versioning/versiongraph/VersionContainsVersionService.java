/*
 * Defines the operations on containment links between versions of one project: adding and removing
 * links, reading the stored graph, and set queries that either follow links recursively or, in the
 * semantic variants, compare version names. Version arguments are Jira version ids, while remove
 * takes a link record id.
 */
package com.jalrivia.jira.versioning.versiongraph;

import com.jalrivia.jira.versioning.DontObfuscateMethods;

import java.util.List;
import java.util.Set;

@DontObfuscateMethods
public interface VersionContainsVersionService {

    boolean isVersionGraphInUse(long projectId);

    List<VersionGraph> getVersionGraph(long projectId);

    void add(VersionContainsVersionImp versionStructureImp);

    VersionContainsVersion[] getRecordsForVersion(Long id);

    Set<BasicVersion> getVersionsContainedRecursively(long versionId);

    Set<BasicVersion> getVersionsContainingRecursively(long versionId);

    Set<BasicVersion> getVersionsBetween(long versionId, long containedVersionId);

    void remove(int id);

    Set<BasicVersion> getVersionsBetweenUsingSemanticVersioning(Long versionId, Long containedVersionId);

    Set<BasicVersion> getVersionsGreaterThan(Long versionId);

    Set<BasicVersion> getVersionsLessThan(Long versionId);
}
