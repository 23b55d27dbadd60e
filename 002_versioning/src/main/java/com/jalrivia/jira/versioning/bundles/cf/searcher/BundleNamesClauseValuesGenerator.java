/*
 * Supplies JQL autocomplete suggestions for the bundle field. It loads every bundle from the
 * service, sorts them by name and walks them in that order. It keeps each bundle whose name starts
 * with the typed prefix and whose project exists and can be browsed by the searcher, and stops
 * once the requested number of suggestions is reached. Each suggestion is the formatter's display
 * string, not the raw name.
 */
package com.jalrivia.jira.versioning.bundles.cf.searcher;

import com.atlassian.jira.issue.fields.rest.json.beans.JiraBaseUrls;
import com.atlassian.jira.jql.values.ClauseValuesGenerator;
import com.atlassian.jira.jql.values.ClauseValuesGenerator.Result;
import com.atlassian.jira.jql.values.ClauseValuesGenerator.Results;
import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.project.version.VersionManager;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.user.ApplicationUser;
import com.jalrivia.jira.versioning.BundleImp;
import com.jalrivia.jira.versioning.bundles.BundleNameFormatter;
import com.jalrivia.jira.versioning.bundles.BundleNameFormatter.JQLOperand;
import com.jalrivia.jira.versioning.bundles.BundleService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

/**
 * Generate a list of all the bundles for which the user has permission
 *
 */
public class BundleNamesClauseValuesGenerator implements ClauseValuesGenerator
{
    private final PermissionManager permissionManager;
    private final BundleService bundleService;
    private final ProjectManager projectManager;
    private final JiraBaseUrls jiraBaseUrls;
    private final VersionManager versionManager;

    BundleNamesClauseValuesGenerator(final BundleService bundleService, final PermissionManager permissionManager, final ProjectManager projectManager, final JiraBaseUrls jiraBaseUrls, final VersionManager versionManager)
    {
        this.bundleService = bundleService;
        this.permissionManager = permissionManager;
        this.projectManager = projectManager;
        this.jiraBaseUrls = jiraBaseUrls;
        this.versionManager = versionManager;
    }

    @Override
    public Results getPossibleValues(ApplicationUser searcher, String jqlClauseName, String valuePrefix, int maxNumResults)
    {
        // All bundles are fetched regardless of project, and permission is checked per bundle
        // below.
        final List<BundleImp> bundles = getSortedBundles();

        // Use a LinkedHashSet to remove duplicates
        final Set<Result> matchingBundles = new LinkedHashSet<ClauseValuesGenerator.Result>();

        // Built on each call with JQLOperand.BOTH, so suggestions use the same display form as the
        // searcher's renderer and statistics mapper.
        final BundleNameFormatter bundleNameFormatter = new BundleNameFormatter(versionManager, jiraBaseUrls, JQLOperand.BOTH);

        for (final BundleImp bundle : bundles)
        {

            // The limit is checked before each bundle and counts only distinct results. A
            // maxNumResults of 0 returns nothing, and a negative value never ends the loop early.
            if (matchingBundles.size() == maxNumResults)
            {
                break;
            }
            
            final String lowerCaseRaw = bundle.getBundleName().toLowerCase();

            // Matching is case-insensitive on the raw bundle name, and a blank prefix matches
            // everything: prefix "Rel" matches "release-2".
            if (StringUtils.isBlank(valuePrefix) || lowerCaseRaw.startsWith(valuePrefix.toLowerCase()))
            {
                final Project projectObj = projectManager.getProjectObj(bundle.getProjectId());
                // A bundle is skipped if its project id resolves to no project, or if the searcher
                // cannot browse that project.
                if (projectObj != null && permissionManager.hasPermission(ProjectPermissions.BROWSE_PROJECTS, projectObj, searcher)){
                    Result result = new ClauseValuesGenerator.Result(bundleNameFormatter.getDisplayString(bundle));
                    matchingBundles.add(result);
                }
            }
        }

        // The list keeps the name-sorted order in which results were first added.
        return new Results(new ArrayList<Result>(matchingBundles));
    }

    private List<BundleImp> getSortedBundles()
    {
        final List<BundleImp> bundles = bundleService.getAllBundles();
        // Sorts the list returned by the service in place, by bundle name in natural String order.
        Collections.sort(bundles, Comparator.comparing(BundleImp::getBundleName));
        return bundles;
    }
}
