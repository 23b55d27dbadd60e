/*
 * Moves issues' fix and affected versions from one version to another, either for a whole
 * component or for a given list of issues.
 */
package com.jalrivia.jira.versioning.versionoperations;

import com.atlassian.jira.issue.Issue;

import java.util.List;

public interface VersionTransferService {

    void transferIssues(long cmpID, long from, long to);

    void transferFixVersions(long fromVersionID, long toVersionID, List<Issue> issues);

    void transferAffectedVersions(long fromVersionID, long toVersionID, List<Issue> issues);
}
