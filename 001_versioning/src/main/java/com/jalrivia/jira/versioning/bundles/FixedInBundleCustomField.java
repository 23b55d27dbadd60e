/*
 * Supplies the fix-version flavour of the bundle name custom field: the shared behaviour in
 * AbstractBundleNameCustomField is fed the issue's fix versions, and the links it builds use the
 * FIXED_IN_BUNDLE JQL operand.
 */
package com.jalrivia.jira.versioning.bundles;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.rest.json.beans.JiraBaseUrls;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.project.version.VersionManager;

import java.util.Collection;

public class FixedInBundleCustomField extends AbstractBundleNameCustomField {

    protected FixedInBundleCustomField(final BundleService bundleService,
                                       final JiraBaseUrls jiraBaseUrls,
                                       final VersionManager versionManager) {
        super(bundleService, jiraBaseUrls, versionManager);
    }

    @Override
    protected Collection<Version> getVersions(Issue issue) {
        // Fix versions, not affected versions, decide which bundles this field reports.
        return issue.getFixVersions();
    }

    @Override
    protected BundleNameFormatter.JQLOperand getJQLOperand() {
        return BundleNameFormatter.JQLOperand.FIXED_IN_BUNDLE;
    }
}
