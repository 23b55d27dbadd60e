/*
 * JQL function whose version conditions test the fix version. It finds issues fixed in the
 * bundle's version (for issues with no component) or in the version paired with their component in
 * the bundle content. It also finds issues that name the bundle in a manual bundle-name field.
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

public class BundleFixVersionSelectionJqlFunction extends AbstractBundleVersionSelectionJqlFunction {

    public BundleFixVersionSelectionJqlFunction(final BundleService bundleService, final PermissionManager permissionManager,
                                              final VersionManager versionManager,
                                              final CustomFieldManager customFieldManager, final LicenseManager licenseManager,
                                              final ProjectManager projectManager, final JiraVersionCompatibilitySupport jiraVersionCompatibilitySupport) {
        super(bundleService,permissionManager,versionManager,customFieldManager,licenseManager,projectManager,jiraVersionCompatibilitySupport);
    }

    /**
     * Uses the version id in string form, exactly as the affects variant does; only the field
     * being tested differs.
     */
    @Override
    protected JqlClauseBuilder addVersionClause(Version version, JqlClauseBuilder clauseBuilder) {
        return clauseBuilder.fixVersion(String.valueOf(version.getId()));
    }

}
