/*
 * Decides whether a version is still referenced anywhere, which the merge uses to choose whether
 * to delete it. It checks, in order, issues using it as fix or affected version, bundles, bundle
 * contents, component mappings and version graph records. The first check that finds anything
 * returns true, and only when all of them come up empty is the answer false.
 */
package com.jalrivia.jira.versioning.versionoperations;

import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.jql.builder.JqlClauseBuilder;
import com.atlassian.jira.jql.builder.JqlQueryBuilder;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.query.Query;
import com.jalrivia.jira.versioning.Bundle;
import com.jalrivia.jira.versioning.BundleContent;
import com.jalrivia.jira.versioning.CmpVersionMappingService;
import com.jalrivia.jira.versioning.bundles.BundleService;
import com.jalrivia.jira.versioning.versiongraph.VersionContainsVersion;
import com.jalrivia.jira.versioning.versiongraph.VersionContainsVersionService;

public class VersionUsageChecker {
    private final CmpVersionMappingService cmpVersionMappingService;
    private final BundleService bundleService;
    private final VersionContainsVersionService versionContainsVersionService;
    private final SearchService searchService;
    private final JiraAuthenticationContext authenticationContext;

    public VersionUsageChecker(CmpVersionMappingService cmpVersionMappingService, BundleService bundleService, VersionContainsVersionService versionContainsVersionService, SearchService searchService, JiraAuthenticationContext authenticationContext) {
        this.cmpVersionMappingService = cmpVersionMappingService;
        this.bundleService = bundleService;
        this.versionContainsVersionService = versionContainsVersionService;
        this.searchService = searchService;
        this.authenticationContext = authenticationContext;
    }

    /**
     * Package-private, for use by the merge service in this package.
     */
    boolean isVersionUsed(long versionId) {
        JqlClauseBuilder clauseBuilder = JqlQueryBuilder.newClauseBuilder();
        // One OR query covers both fields, and the count runs with security overridden, so issues
        // the current user cannot see still count.
        Query query = clauseBuilder.fixVersion(versionId).or().affectedVersion().eq(versionId).buildQuery();
        try {
            long issueCount = searchService.searchCountOverrideSecurity(authenticationContext.getLoggedInUser(), query);
            if (issueCount > 0) {
                return true;
            }
        } catch (SearchException e) {
            // A failed count is treated as a use, so the merge keeps the version instead of
            // deleting it.
            return true;
        }

        Bundle[] bundles = bundleService.getBundlesWithVersion(versionId);
        if (bundles.length > 0) {
            return true;
        }

        BundleContent[] bundleContents = bundleService.getBundleContentWithVersion(versionId);
        if (bundleContents.length > 0) {
            return true;
        }

        if (!cmpVersionMappingService.getMappingsForVersion(versionId).isEmpty()) {
            return true;
        }

        // Any version graph record for the id, on either side, counts as a use; the result is
        // false only after every earlier check found nothing.
        VersionContainsVersion[] recordsForVersion = versionContainsVersionService.getRecordsForVersion(versionId);
        return recordsForVersion.length > 0;
    }
}
