/*
 * A bundle-name custom field driven by an issue's affected versions, whose bundle links search
 * with the affectsBundle JQL function. getJqlOperand returns a constant, which the base
 * constructor can read before this class is fully built.
 */
package com.jalrivia.jira.versioning.bundles;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.rest.json.beans.JiraBaseUrls;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.project.version.VersionManager;

import java.util.Collection;

public class AffectsBundleCustomField extends AbstractBundleNameCustomField {

    protected AffectsBundleCustomField(BundleService bundleService, JiraBaseUrls jiraBaseUrls, VersionManager versionManager) {
        super(bundleService, jiraBaseUrls, versionManager);
    }

    @Override
    protected Collection<Version> getVersions(Issue issue) {
        return issue.getAffectedVersions();
    }

    @Override
    protected BundleNameFormatter.JQLOperand getJqlOperand() {
        return BundleNameFormatter.JQLOperand.AFFECTS_BUNDLE;
    }
}
