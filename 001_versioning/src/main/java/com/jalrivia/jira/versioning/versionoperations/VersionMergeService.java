package com.jalrivia.jira.versioning.versionoperations;

import com.jalrivia.jira.versioning.NotFoundException;

/**
 * Merges inside one component only. Issues of other components keep the deleted version.
 */
public interface VersionMergeService {
    /**
     * merges fix version and affected version of the issues that belongs to the component
     * targetVersionId version will be assigned and deletedVersionId version will be removed from the issues
     *
     * @param componentId
     * @param deletedVersionId
     * @param targetVersionId
     */
    void mergeComponentVersion(long componentId, long deletedVersionId, long targetVersionId) throws NotFoundException;

}
