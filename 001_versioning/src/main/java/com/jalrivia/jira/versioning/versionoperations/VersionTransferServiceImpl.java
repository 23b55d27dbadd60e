/*
 * Replaces one version with another in the fix or affected version fields of issues, where both
 * versions must belong to the same project. For a component-wide transfer, two JQL searches run
 * with issue security overridden and no page limit, one per field. Each result list goes through
 * one shared loop that reloads every issue as mutable and applies the field-specific swap, passed
 * in as a method reference. The loop then saves the issue as the logged-in user with an
 * issue-updated event.
 */
package com.jalrivia.jira.versioning.versionoperations;

import com.atlassian.jira.event.type.EventDispatchOption;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.UpdateIssueRequest;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.jql.builder.JqlClauseBuilder;
import com.atlassian.jira.jql.builder.JqlQueryBuilder;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.project.version.VersionManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.web.bean.PagerFilter;
import com.atlassian.query.Query;
import com.jalrivia.jira.versioning.JiraVersionCompatibilitySupport;
import com.jalrivia.jira.versioning.NotFoundException;

import java.util.Collection;
import java.util.List;

public class VersionTransferServiceImpl implements VersionTransferService {
    private final IssueManager issueManager;
    private final VersionManager versionManager;
    private final JiraAuthenticationContext authenticationContext;
    private final JiraVersionCompatibilitySupport jiraVersionCompatibilitySupport;

    public VersionTransferServiceImpl(IssueManager issueManager, VersionManager versionManager, JiraAuthenticationContext authenticationContext, JiraVersionCompatibilitySupport jiraVersionCompatibilitySupport) {
        this.issueManager = issueManager;
        this.versionManager = versionManager;
        this.authenticationContext = authenticationContext;
        this.jiraVersionCompatibilitySupport = jiraVersionCompatibilitySupport;
    }

    @Override
    public void transferFixAndAffectedVersions(long componentId, long currentVersionId, long newVersionId) throws NotFoundException, SearchException {
        // Verifying first makes bad ids or a cross-project pair fail even when no issue matches,
        // because transferVersionImp skips its own check for empty lists.
        verifyVersions(currentVersionId, newVersionId);
        List<Issue> issues = getIssuesOfComponentWithFixVersion(componentId, currentVersionId);
        transferFixVersion(currentVersionId, newVersionId, issues);
        // The affected-version search runs only after every fix-version change has been saved.
        issues = getIssuesOfComponentWithAffectedVersion(componentId, currentVersionId);
        transferAffectedVersion(currentVersionId, newVersionId, issues);
    }

    @Override
    public void transferFixVersion(long currentVersionId, long newVersionId, List<Issue> issues) throws NotFoundException {
        // The method reference fits VersionTransferOperation, so one loop serves both fields.
        transferVersionImp(currentVersionId, newVersionId, issues, this::transferFixVersionOfIssue);
    }

    @Override
    public void transferAffectedVersion(long currentVersionId, long newVersionId, List<Issue> issues) throws NotFoundException {
        transferVersionImp(currentVersionId, newVersionId, issues, this::transferAffectedVersionOfIssue);
    }

    private List<Issue> getIssuesOfComponentWithFixVersion(long componentId, long versionId) throws SearchException {
        JqlClauseBuilder clauseBuilder = JqlQueryBuilder.newClauseBuilder();
        Query query = clauseBuilder.component(componentId).and().fixVersion(versionId).buildQuery();
        // The unlimited filter returns every match in one list, and overriding security finds
        // issues the current user could not see.
        return jiraVersionCompatibilitySupport.searchOverrideSecurity(query, PagerFilter.getUnlimitedFilter());
    }

    private List<Issue> getIssuesOfComponentWithAffectedVersion(long componentId, long versionId) throws SearchException {
        JqlClauseBuilder clauseBuilder = JqlQueryBuilder.newClauseBuilder();
        // Affected version has no id shortcut like fixVersion, so the clause is built with eq.
        Query query = clauseBuilder.component(componentId).and().affectedVersion().eq(versionId).buildQuery();
        return jiraVersionCompatibilitySupport.searchOverrideSecurity(query, PagerFilter.getUnlimitedFilter());
    }

    private void transferVersionImp(long currentVersionId, long newVersionId, List<Issue> issues,
                                    VersionTransferOperation versionTransferOperation) throws NotFoundException {
        // An empty list returns before any lookup, so callers of the public transfer methods get
        // no NotFoundException when there is nothing to change.
        if (issues.size() == 0) return;
        VersionInfo versionInfo = verifyVersions(currentVersionId, newVersionId);

        for (Issue immutableIssue : issues) {
            // Search results are read-only Issue objects; reloading by id gives the MutableIssue
            // that the setters need.
            MutableIssue issue = issueManager.getIssueObject(immutableIssue.getId());
            versionTransferOperation.transferVersion(issue, versionInfo.currentVersion, versionInfo.newVersion);
            // Each issue is saved on its own, so an exception partway through leaves the issues
            // before it already updated.
            issueManager.updateIssue(authenticationContext.getLoggedInUser(), issue, UpdateIssueRequest.builder().eventDispatchOption(EventDispatchOption.ISSUE_UPDATED).build());
        }
    }

    /**
     * The new version is looked up first, so when both ids are unknown the error names
     * newVersionId. Project ids are compared with equals, and, for example, versions from projects
     * 1 and 2 raise IllegalArgumentException.
     */
    private VersionInfo verifyVersions(long currentVersionId, long newVersionId) throws NotFoundException {
        Version newVersion = versionManager.getVersion(newVersionId);
        if (newVersion == null) {
            throw new NotFoundException("No version with id:" + newVersionId);
        }
        Version oldVersion = versionManager.getVersion(currentVersionId);
        if (oldVersion == null) {
            throw new NotFoundException("No version with id:" + currentVersionId);
        }
        if (!newVersion.getProjectId().equals(oldVersion.getProjectId())) {
            throw new IllegalArgumentException("current version and new version belongs to different projects");
        }
        return new VersionInfo(oldVersion, newVersion);
    }

    private void transferFixVersionOfIssue(MutableIssue issue, Version oldVersion, Version newVersion) {
        Collection<Version> oldFixVersions = issue.getFixVersions();
        // Removing and then adding keeps the issue's other fix versions untouched; the new version
        // is added even if the old one was absent.
        oldFixVersions.remove(oldVersion);
        oldFixVersions.add(newVersion);
        issue.setFixVersions(oldFixVersions);
    }

    /**
     * The same swap as for fix versions, applied to the affected versions collection.
     */
    private void transferAffectedVersionOfIssue(MutableIssue issue, Version oldVersion, Version newVersion) {
        Collection<Version> oldAffectedVersions = issue.getAffectedVersions();
        oldAffectedVersions.remove(oldVersion);
        oldAffectedVersions.add(newVersion);
        issue.setAffectedVersions(oldAffectedVersions);
    }

    /**
     * Holds the looked-up pair so the loop does not fetch the versions again for each issue.
     */
    private static class VersionInfo {
        final Version currentVersion;
        final Version newVersion;

        private VersionInfo(Version currentVersion, Version newVersion) {
            this.currentVersion = currentVersion;
            this.newVersion = newVersion;
        }
    }

    /**
     * Shape of the per-issue swap; it only changes the issue in memory, and transferVersionImp
     * does the saving.
     */
    interface VersionTransferOperation {
        void transferVersion(MutableIssue issue, Version oldVersion, Version newVersion);
    }
}
