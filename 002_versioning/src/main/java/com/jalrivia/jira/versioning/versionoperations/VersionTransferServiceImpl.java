package com.jalrivia.jira.versioning.versionoperations;

import com.atlassian.jira.event.type.EventDispatchOption;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.UpdateIssueRequest;
import com.atlassian.jira.jql.builder.JqlQueryBuilder;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.project.version.VersionManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.web.bean.PagerFilter;
import com.atlassian.query.Query;
import com.jalrivia.jira.versioning.JiraVersionCompatibilitySupport;
import com.jalrivia.jira.versioning.NotFoundException;
import lombok.SneakyThrows;

import java.util.Collection;
import java.util.List;

public class VersionTransferServiceImpl implements VersionTransferService {
    private final IssueManager issueManager;
    private final VersionManager versionManager;
    private final JiraAuthenticationContext authenticationContext;
    private final JiraVersionCompatibilitySupport compatibilitySupport;

    public VersionTransferServiceImpl(IssueManager issueManager, VersionManager versionManager, JiraAuthenticationContext authenticationContext, JiraVersionCompatibilitySupport compatibilitySupport) {
        this.issueManager = issueManager;
        this.versionManager = versionManager;
        this.authenticationContext = authenticationContext;
        this.compatibilitySupport = compatibilitySupport;
    }

    /**
     * Searches and updates all issues of this component which are related with fromVersion either using fix-version or affected-version field.
     *
     * @param cmpID the component whose issues are updated
     * @param from  the version to move away from
     * @param to    the version to move to
     * @throws IllegalArgumentException if fromVersion and toVersion are from different projects.
     * @throws NotFoundException        if fromVersion or toVersion doesn't exist
     */
    @Override
    public void transferIssues(long cmpID, long from, long to) {
        // Validated up front because applyOperation skips resolving for empty lists; a bad id or
        // cross-project pair still fails when no issue matches.
        resolveVersions(from, to);
        List<Issue> issues = findFixVersionIssues(cmpID, from);
        transferFixVersions(from, to, issues);
        // Searched after fix versions are moved, so an issue holding from in both fields is found
        // again here and its affected versions get updated too.
        issues = findAffectedVersionIssues(cmpID, from);
        transferAffectedVersions(from, to, issues);
    }

    @Override
    public void transferFixVersions(long fromVersionID, long toVersionID, List<Issue> issues) {
        applyOperation(fromVersionID, toVersionID, issues, this::replaceFixVersion);
    }

    @Override
    public void transferAffectedVersions(long fromVersionID, long toVersionID, List<Issue> issues) {
        applyOperation(fromVersionID, toVersionID, issues, this::replaceAffectedVersion);
    }

    /**
     * Finds all issues of the given component which has fixVersion filed set to the given version
     *
     * @param fixVersionId the version to search for
     * @return the matching issues
     */
    private List<Issue> findFixVersionIssues(long cmpID, long fixVersionId) {
        final Query query = JqlQueryBuilder.newClauseBuilder()
                .component(cmpID)
                .and()
                .fixVersion(fixVersionId)
                .buildQuery();
        // An unlimited pager returns every matching issue, not just the first page.
        return compatibilitySupport.searchIssuesWithoutUser(query, PagerFilter.getUnlimitedFilter());
    }

    /**
     * Finds all issues of the given component which has affectedVersion filed set to the given version
     *
     * @param affectedVersionId the version to search for
     * @return the matching issues
     */
    private List<Issue> findAffectedVersionIssues(long cmpID, long affectedVersionId) {
        final Query query = JqlQueryBuilder.newClauseBuilder()
                .component(cmpID)
                .and()
                .affectedVersion().eq(affectedVersionId)
                .buildQuery();
        return compatibilitySupport.searchIssuesWithoutUser(query, PagerFilter.getUnlimitedFilter());
    }

    /**
     * Applies operation to all issues
     *
     * @param operation transfers fix version or affected versions
     */
    private void applyOperation(long fromVersionId, long toVersionId, List<Issue> issues, VersionTransferOperation operation) {
        // Nothing to update, so the versions are not looked up.
        if (issues.size() == 0) {
            return;
        }
        // Resolved once per call, not per issue.
        final VersionInfo info = resolveVersions(fromVersionId, toVersionId);
        for (Issue issue : issues) {
            // Each search result is loaded again by id to get a MutableIssue to edit.
            final MutableIssue mutable = issueManager.getIssueObject(issue.getId());
            operation.transferVersion(mutable, info.fromVersion, info.toVersion);
            // Each issue is saved on its own with an ISSUE_UPDATED event. If one update throws,
            // issues before it stay moved.
            issueManager.updateIssue(authenticationContext.getLoggedInUser(), mutable, UpdateIssueRequest.builder()
                    .eventDispatchOption(EventDispatchOption.ISSUE_UPDATED)
                    .build());
        }
    }

    @SneakyThrows
    private VersionInfo resolveVersions(long fromVersionId, long toVersionId) {
        // To is checked before from, so when both are missing the message names toVersionId.
        final Version toVersion = versionManager.getVersion(toVersionId);
        if (toVersion == null) {
            throw new NotFoundException("No version with id:" + toVersionId);
        }
        final Version fromVersion = versionManager.getVersion(fromVersionId);
        if (fromVersion == null) {
            throw new NotFoundException("No version with id:" + fromVersionId);
        }
        // Project ids are Long objects, so equals compares their values where == would compare
        // references.
        if (!toVersion.getProjectId().equals(fromVersion.getProjectId())) {
            throw new IllegalArgumentException("current version and new version belongs to different projects");
        }
        return new VersionInfo(fromVersion, toVersion);
    }

    /**
     * Replace fixVersion old with fixVersion new
     */
    private void replaceFixVersion(MutableIssue mutableIssue, Version old, Version fixVersion) {
        Collection<Version> fixVersions = mutableIssue.getFixVersions();
        // If the issue does not hold old, remove does nothing and the new version is still added.
        fixVersions.remove(old);
        fixVersions.add(fixVersion);
        mutableIssue.setFixVersions(fixVersions);
    }

    /**
     * Replace affectedVersion old with affectedVersion new
     */
    private void replaceAffectedVersion(MutableIssue mutableIssue, Version old, Version newVersion) {
        Collection<Version> affectedVersions = mutableIssue.getAffectedVersions();
        affectedVersions.remove(old);
        affectedVersions.add(newVersion);
        mutableIssue.setAffectedVersions(affectedVersions);
    }

    /**
     * Holds the pair returned by resolveVersions so applyOperation can pass both to each issue.
     */
    static class VersionInfo {
        final Version fromVersion;
        final Version toVersion;

        VersionInfo(Version fromVersion, Version toVersion) {
            this.fromVersion = fromVersion;
            this.toVersion = toVersion;
        }
    }

    /**
     * Lets applyOperation serve both fields. It is implemented by replaceFixVersion and
     * replaceAffectedVersion.
     */
    interface VersionTransferOperation {
        void transferVersion(MutableIssue mutableIssue, Version from, Version to);
    }
}
