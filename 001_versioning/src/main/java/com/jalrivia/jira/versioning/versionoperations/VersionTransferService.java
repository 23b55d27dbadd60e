package com.jalrivia.jira.versioning.versionoperations;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.search.SearchException;
import com.jalrivia.jira.versioning.NotFoundException;

import java.util.List;

/**
 * Replaces one version with another on issues. Both ids must name existing versions of the same
 * project, else NotFoundException or IllegalArgumentException.
 */
public interface VersionTransferService {
    /**
     * Updates fix and affected versions of the issues belongs to the component
     * that has currentVersionId with newVersionId
     *
     * @param componentId
     * @param currentVersionId
     * @param newVersionId
     */
    void transferFixAndAffectedVersions(long componentId, long currentVersionId, long newVersionId) throws NotFoundException, SearchException;

    /**
     * Updates fix version of the issues that has currentVersionId in the fix versions with newVersionId
     *
     * @param currentVersionId
     * @param newVersionId
     * @param issues
     */
    void transferFixVersion(long currentVersionId, long newVersionId, List<Issue> issues) throws NotFoundException;

    /**
     * Updates affected version of the issues that has currentVersionId in the affected versions with newVersionId
     *
     * @param currentVersionId
     * @param newVersionId
     * @param issues
     */
    void transferAffectedVersion(long currentVersionId, long newVersionId, List<Issue> issues) throws NotFoundException;
}
