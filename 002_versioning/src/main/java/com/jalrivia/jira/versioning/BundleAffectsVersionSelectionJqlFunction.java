/*
 * Provides the affected-version variant of the bundle JQL function. All argument resolution,
 * permission checks and query building come from the abstract base class, and only the version
 * field tested in each clause differs here.
 */
package com.jalrivia.jira.versioning;

import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.jql.builder.JqlClauseBuilder;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.project.version.VersionManager;
import com.atlassian.jira.security.PermissionManager;
import com.jalrivia.jira.versioning.bundles.BundleService;
import com.jalrivia.jira.versioning.licensing.LicenseManager;

public class BundleAffectsVersionSelectionJqlFunction extends AbstractBundleVersionSelectionJqlFunction {

    public BundleAffectsVersionSelectionJqlFunction(BundleService bundleService, PermissionManager permissionManager, VersionManager versionManager, CustomFieldManager customFieldManager, LicenseManager licenseManager, ProjectManager projectManager, JiraVersionCompatibilitySupport jiraVersionCompatibilitySupport) {
        super(bundleService, permissionManager, versionManager, customFieldManager, licenseManager, projectManager, jiraVersionCompatibilitySupport);
    }

    /**
     * Tests the issue's affected versions against the version's numeric id, passed as a string
     * instead of the version name. This condition is used both for the bundle's own version and
     * for each component row.
     */
    @Override
    protected JqlClauseBuilder addVersionCondition(Version version, JqlClauseBuilder jqlClauseBuilder) {
        return jqlClauseBuilder.affectedVersion(String.valueOf(version.getId()));
    }
}
