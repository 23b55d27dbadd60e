/*
 * Renders bundles as text for a chosen JQL operand: plain display strings for labels, and HTML
 * anchors that link to an issue search for the bundle within its project. Both forms add the name
 * of the bundle's assigned version in parentheses when that version still exists. The link's JQL
 * uses the operand's function, or for BOTH an OR of the affects and fixed-in functions, and is
 * URL-encoded with encodeURIComponent.
 */
package com.jalrivia.jira.versioning.bundles;

import com.atlassian.jira.issue.fields.rest.json.beans.JiraBaseUrls;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.project.version.VersionManager;
import com.jalrivia.jira.versioning.BundleImp;
import com.jalrivia.jira.versioning.DontObfuscateMethods;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.jetbrains.annotations.NotNull;

@DontObfuscateMethods
public class BundleNameFormatter {

    private final VersionManager versionManager;
    private final JiraBaseUrls jiraBaseUrls;
    private final JQLOperand jqlOperand;

    public BundleNameFormatter(final VersionManager versionManager,
                               final JiraBaseUrls jiraBaseUrls,
                               final JQLOperand jqlOperand) {

        this.versionManager = versionManager;
        this.jiraBaseUrls = jiraBaseUrls;
        this.jqlOperand = jqlOperand;
    }

    public String getHTMLDisplayString(BundleImp bundle) {

        final Long assignedVersionId = bundle.getVersionId();
        final String href = getLink(bundle, bundle.getProjectId());
        // The anchor is left open here so the version name can go inside it.
        String displayString = "<a class='cbsv-bundle-name-field' data-bundle-id='" + bundle.getId() + "' href='" + href + "'>" + escapeHtml(bundle.getBundleName());

        if (assignedVersionId != null) {

            final Version version = versionManager.getVersion(assignedVersionId);
            if (version != null) {

                displayString += " (" + escapeHtml(version.getName()) + ")</a>";
            }
        }

        // When there is no assigned version, or it no longer exists, the anchor is closed here.
        // Escaped names cannot end with "</a>", so this test only detects the close added above.
        if (!displayString.endsWith("</a>")) {
            displayString += "</a>";
        }

        return displayString;
    }

    // Escapes user-entered names before they are embedded in HTML.
    private static String escapeHtml(String s) {
        if (s == null) {
            return null;
        }
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&#39;");
    }

    @NotNull
    private String getLink(BundleImp bundle, Long projectId) {
        if (jqlOperand != JQLOperand.BOTH) {
            // Example: project 10000, bundle 5 and AFFECTS_BUNDLE give "project = 10000 AND issue
            // in affectsBundle(5)", which is encoded as
            // project%20%3D%2010000%20AND%20issue%20in%20affectsBundle(5).
            return jiraBaseUrls.baseUrl() + "/issues/?jql=" + encodeURIComponent(String.format("project = %d AND issue in " + jqlOperand.getJqlClause() + "(%d)", projectId, bundle.getId()));
        } else {
            // BOTH has no function of its own, so its query ORs the other two clauses with the
            // same bundle id.
            return jiraBaseUrls.baseUrl() + "/issues/?jql=" + encodeURIComponent(String.format("project = %d AND (issue in " + JQLOperand.AFFECTS_BUNDLE.getJqlClause() + "(%d) OR issue in " + JQLOperand.FIXED_IN_BUNDLE.getJqlClause() + "(%d))", projectId, bundle.getId(), bundle.getId()));
        }
    }

    /**
     * Unescaped, for plain-text uses such as Structure folder names. Example: bundle "Mobile" with
     * version "2.1" gives "Mobile (2.1)"; with no version, or a deleted one, it gives just
     * "Mobile".
     */
    public String getDisplayString(final BundleImp bundle) {

        final Long assignedVersionId = bundle.getVersionId();

        String displayString = bundle.getBundleName();

        if (assignedVersionId != null) {

            final Version version = versionManager.getVersion(assignedVersionId);
            if (version != null) {
                displayString += " (" + version.getName() + ")";
            }
        }

        return displayString;
    }

    public enum JQLOperand {
        /**
         * BOTH's empty clause is never placed in a query, because getLink builds its query
         * separately.
         */
        AFFECTS_BUNDLE("affectsBundle"), FIXED_IN_BUNDLE("fixedInBundle"), BOTH("");

        private final String jqlClause;
        JQLOperand(String jqlClause) {
            this.jqlClause = jqlClause;
        }

        public String getJqlClause() {
            return jqlClause;
        }
    }

    /**
     * URLEncoder does form encoding, so spaces become "+" and the characters !'()~ are escaped;
     * the replacements turn these back so the result matches JavaScript's encodeURIComponent.
     * Example: "a b(1)" becomes "a%20b(1)".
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
        }
        // This exception should never occur.
        catch (UnsupportedEncodingException e) {
            result = s;
        }

        return result;
    }
}
