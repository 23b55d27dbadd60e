/*
 * A Structure grouper that files issues under the bundles matching their affected versions, naming
 * folders with a formatter that uses the affectsBundle operand. It makes the same two choices as
 * AffectsBundleCustomField.
 */
package com.jalrivia.jira.versioning.bundles;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.rest.json.beans.JiraBaseUrls;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.project.version.VersionManager;
import com.atlassian.jira.util.I18nHelper;

import java.util.Collection;

public class AffectsBundleGrouper extends AbstractBundleGrouper {

    public AffectsBundleGrouper(BundleService bundleService, JiraBaseUrls jiraBaseUrls, I18nHelper i18nHelper, VersionManager versionManager) {
        super(bundleService, jiraBaseUrls, i18nHelper, versionManager);
    }

    @Override
    public BundleNameFormatter.JQLOperand getJqlOperand() {
        return BundleNameFormatter.JQLOperand.AFFECTS_BUNDLE;
    }

    @Override
    public Collection<Version> getVersions(Issue issue) {
        return issue.getAffectedVersions();
    }
}
