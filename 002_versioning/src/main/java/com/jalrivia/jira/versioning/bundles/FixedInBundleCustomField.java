/*
 * Specializes the shared bundle-name custom field for fix versions. For each issue it hands the
 * base class the issue's fix versions and reports FIXED_IN_BUNDLE as the JQL operand, the same
 * pairing the fixed-in-bundle grouper uses.
 */
package com.jalrivia.jira.versioning.bundles;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.rest.json.beans.JiraBaseUrls;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.project.version.VersionManager;

import java.util.Collection;

public class FixedInBundleCustomField extends AbstractBundleNameCustomField {
    protected FixedInBundleCustomField(BundleService bundleService, JiraBaseUrls jiraBaseUrls, VersionManager versionManager) {
        super(bundleService, jiraBaseUrls, versionManager);
    }

    @Override
    protected Collection<Version> getVersions(Issue issue) {
        return issue.getFixVersions();
    }

    @Override
    protected BundleNameFormatter.JQLOperand getJqlOperand() {
        return BundleNameFormatter.JQLOperand.FIXED_IN_BUNDLE;
    }
}
