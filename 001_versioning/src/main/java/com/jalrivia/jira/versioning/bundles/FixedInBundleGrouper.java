/*
 * Supplies the fix-version flavour of the bundle grouper: AbstractBundleGrouper receives each
 * issue's fix versions to derive its bundles and uses the FIXED_IN_BUNDLE operand for the JQL it
 * builds.
 */
package com.jalrivia.jira.versioning.bundles;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.rest.json.beans.JiraBaseUrls;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.project.version.VersionManager;
import com.atlassian.jira.util.I18nHelper;

import java.util.Collection;

public class FixedInBundleGrouper extends AbstractBundleGrouper {

    public FixedInBundleGrouper(BundleService bundleService,
                                JiraBaseUrls jiraBaseUrls, I18nHelper i18nHelper,
                                VersionManager versionManager) {
        super(bundleService, jiraBaseUrls, i18nHelper, versionManager);
    }

    @Override
    public BundleNameFormatter.JQLOperand getJQLOperand() {
        // Keeps the grouper's JQL consistent with FixedInBundleCustomField, which returns the same
        // operand.
        return BundleNameFormatter.JQLOperand.FIXED_IN_BUNDLE;
    }

    @Override
    public Collection<Version> getVersions(Issue issue) {
        return issue.getFixVersions();
    }
}
