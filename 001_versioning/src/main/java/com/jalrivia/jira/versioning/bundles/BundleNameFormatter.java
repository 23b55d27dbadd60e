/*
 * Renders a bundle's name either as plain text or as an HTML anchor that opens the Jira issue
 * search for that bundle. The JQLOperand given at construction decides the search: the
 * affects-bundle function, the fixed-in-bundle function, or an OR of both. When the bundle's
 * version id resolves through the VersionManager, the version name is appended in parentheses.
 */
package com.jalrivia.jira.versioning.bundles;

import com.atlassian.jira.issue.fields.rest.json.beans.JiraBaseUrls;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.project.version.VersionManager;
import com.google.common.html.HtmlEscapers;
import com.jalrivia.jira.versioning.BundleImp;
import com.jalrivia.jira.versioning.DontObfuscateMethods;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.jetbrains.annotations.NotNull;

@DontObfuscateMethods
public class BundleNameFormatter {
    private final VersionManager versionManager;
    private final JiraBaseUrls jiraBaseUrls;
    /**
     * getLink reads this. BOTH makes it combine the clauses of the other two constants.
     */
    private final JQLOperand jqlOperand;

    /**
     * Each constant names a JQL function that getLink wraps as "issue in <name>(<bundleId>)". BOTH
     * carries an empty name and is never put into a clause itself.
     */
    public enum JQLOperand {
        AFFECTS_BUNDLE("affectsBundle"),
        FIXED_IN_BUNDLE("fixedInBundle"),
        BOTH("");

        private final String jqlClause;

        JQLOperand(String jqlClause) {
            this.jqlClause = jqlClause;
        }

        public String getJqlClause() {
            return jqlClause;
        }
    }

    public BundleNameFormatter(VersionManager versionManager, JiraBaseUrls jiraBaseUrls, JQLOperand jqlOperand) {
        this.versionManager = versionManager;
        this.jiraBaseUrls = jiraBaseUrls;
        this.jqlOperand = jqlOperand;
    }

    public String getHTMLDisplayString(BundleImp bundle) {
        final Long bundleVersionId = bundle.getVersionId();
        final Long projectId = bundle.getProjectId();
        final String link = getLink(bundle, projectId);
        // The bundle and version names are HTML-escaped. The bundle id and the URL-encoded link go
        // in as they are.
        String displayName = "<a class='cbsv-bundle-name-field' data-bundle-id='" + bundle.getId() + "' href='" + link + "'>" + HtmlEscapers.htmlEscaper().escape(bundle.getBundleName());
        if (bundleVersionId != null) {
            final Version bundleVersion = versionManager.getVersion(bundleVersionId);
            if (bundleVersion != null) {
                displayName += " (" + HtmlEscapers.htmlEscaper().escape(bundleVersion.getName()) + ")</a>";
            }
        }
        // The version branch closes the tag only when the version resolves. This closes it in
        // every other case, so a bundle "Core" without a version gives "<a ...>Core</a>".
        if (!displayName.endsWith("</a>"))
            displayName += "</a>";
        return displayName;
    }

    @NotNull
    private String getLink(BundleImp bundle, Long projectId) {
        // Example: FIXED_IN_BUNDLE with project 10000 and bundle 7 gives "project = 10000 AND
        // issue in fixedInBundle(7)", which is then encoded after "/issues/?jql=".
        if (jqlOperand != JQLOperand.BOTH) {
            return jiraBaseUrls.baseUrl() + "/issues/?jql=" + encodeURIComponent(String.format("project = %d AND issue in " + jqlOperand.getJqlClause() + "(%d)", projectId, bundle.getId()));
        } else {
            // The format has three %d placeholders, so the bundle id is passed twice, once for
            // each function.
            return jiraBaseUrls.baseUrl() + "/issues/?jql=" + encodeURIComponent(String.format("project = %d AND (issue in " + JQLOperand.AFFECTS_BUNDLE.getJqlClause() + "(%d) OR issue in " + JQLOperand.FIXED_IN_BUNDLE.getJqlClause() + "(%d))", projectId, bundle.getId(), bundle.getId()));
        }
    }

    /**
     * Plain-text form without a link or escaping. For example, "Core (2.1)".
     */
    public String getDisplayString(BundleImp bundle) {
        final Long bundleVersionId = bundle.getVersionId();
        String displayName = bundle.getBundleName();
        if (bundleVersionId != null) {
            final Version bundleVersion = versionManager.getVersion(bundleVersionId);
            if (bundleVersion != null) {
                displayName += " (" + bundleVersion.getName() + ")";
            }
        }
        return displayName;
    }

    /**
     * URLEncoder produces form encoding. Turning "+" into %20 and restoring ! ' ( ) ~ gives the
     * shape of JavaScript's encodeURIComponent, so "in x(7)" becomes "in%20x(7)".
     */
    public static String encodeURIComponent(String s) {
        String result;
        try {
            result = URLEncoder.encode(s, "UTF-8")
                    .replaceAll("\\+", "%20")
                    .replaceAll("%21", "!")
                    .replaceAll("%27", "'")
                    .replaceAll("%28", "(")
                    .replaceAll("%29", ")")
                    .replaceAll("%7E", "~");
        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this unencoded fallback is not reached in
            // practice.
            result = s;
        }

        return result;
    }
}
