/*
 * Declares the operation that merges one version into another for a component.
 */
package com.jalrivia.jira.versioning.versionoperations;

public interface VersionMergeService {
    void merge(long cmpID, long from, long to);
}
