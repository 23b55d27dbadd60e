/*
 * Decides whether a version is still referenced anywhere. It runs its checks in turn: issues using
 * the version as fix or affected version, bundles holding it, bundle content, component mappings
 * and version-contains records. It answers true at the first check that finds anything.
 */
package com.jalrivia.jira.versioning.versionoperations;

import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.jql.builder.JqlQueryBuilder;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.query.Query;
import com.jalrivia.jira.versioning.CmpVersionMappingService;
import com.jalrivia.jira.versioning.bundles.BundleService;
import com.jalrivia.jira.versioning.versiongraph.VersionContainsVersionService;

public class VersionUsageChecker {

    private final CmpVersionMappingService mappingService;
    private final BundleService bundleService;
    private final VersionContainsVersionService versionContainsService;
    private final SearchService searchService;
    private final JiraAuthenticationContext authenticationContext;

    public VersionUsageChecker(CmpVersionMappingService mappingService, BundleService bundleService,
                          VersionContainsVersionService versionContainsService, SearchService searchService, JiraAuthenticationContext authenticationContext) {
        this.mappingService = mappingService;
        this.bundleService = bundleService;
        this.versionContainsService = versionContainsService;
        this.searchService = searchService;
        this.authenticationContext = authenticationContext;
    }

    /**
     * Package-private, so the merge service calls it after removing the source mapping. It returns
     * false only when all five checks find nothing.
     */
    boolean hasUsages(long versionID) {
        // The query has no component or project clause, so an issue of any component that uses the
        // version counts.
        Query query = JqlQueryBuilder.newClauseBuilder()
            .fixVersion(versionID)
            .or().affectedVersion().eq(versionID)
            .buildQuery();

        try {
            // The count ignores the current user's issue permissions, so issues hidden from that
            // user still count as usages.
            if (searchService.searchCountOverrideSecurity(authenticationContext.getLoggedInUser(), query) > 0) {
                //issues has this version either as fixVersion or affectedVersion
                return true;
            }
        } catch (SearchException e) {
            //a failed search counts as the version being in use
            return true;
        }

        // Bundles that hold the version and bundle content that names it are checked separately,
        // and either one keeps the version in use.
        if (bundleService.getBundlesWithVersion(versionID).length > 0) {
            return true;
        }

        if (bundleService.getBundleContentWithVersion(versionID).length > 0) {
            return true;
        }

        if (!mappingService.getMappingsForVersion(versionID).isEmpty()) {
            return true;
        }

        if (versionContainsService.getRecordsForVersion(versionID).length > 0) {
            return true;
        }

        return false;
    }
}
