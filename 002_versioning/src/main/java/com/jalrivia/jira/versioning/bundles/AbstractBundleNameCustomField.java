/*
 * Defines a calculated Jira custom field whose value is the list of bundles that match an issue's
 * versions and components; subclasses pick which versions count and which JQL operand the links
 * use. Values are computed through BundleService and cached per HTTP request under a key built
 * from the issue key and the field id. Quick-edit and AJAX issue requests always recompute instead
 * of reading that cache. An empty result is cached as a shared sentinel list and reported as null,
 * which is the field's value for "no bundles". Bundles are stored as strings by id: formatBundleId
 * writes the id and parseBundle reads it back.
 */
package com.jalrivia.jira.versioning.bundles;

import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.customfields.impl.CalculatedCFType;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutItem;
import com.atlassian.jira.issue.fields.rest.json.beans.JiraBaseUrls;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.project.version.VersionManager;
import com.jalrivia.jira.versioning.BundleImp;
import com.jalrivia.jira.versioning.NotFoundException;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import webwork.action.ServletActionContext;

public abstract class AbstractBundleNameCustomField extends CalculatedCFType<List<BundleImp>, BundleImp> {

    private static final Logger log = LoggerFactory.getLogger(AbstractBundleNameCustomField.class);

    private final BundleService bundleService;
    private final JiraBaseUrls jiraBaseUrls;
    private final List<BundleImp> emptyBundles = Collections.emptyList();

    private final VersionManager versionManager;
    private final BundleNameFormatter formatter;

    /**
     * The constructor calls getJqlOperand before the subclass's own fields are set, so
     * implementations must return a value that does not depend on subclass state, such as a
     * constant.
     */
    AbstractBundleNameCustomField(final BundleService bundleService, final JiraBaseUrls jiraBaseUrls, final VersionManager versionManager) {
        this.bundleService = bundleService;
        this.jiraBaseUrls = jiraBaseUrls;
        this.versionManager = versionManager;
        this.formatter = new BundleNameFormatter(versionManager, jiraBaseUrls, getJqlOperand());
    }

    /**
     * Converts a bundle to its id string.
     *
     * @param customFieldObject bundle to convert
     * @return id
     */
    public String formatBundleId(final BundleImp customFieldObject) {

        if (customFieldObject == null) {
            return null;
        }
        // Example: a bundle with id 42 gives "42", which parseBundle turns back into that bundle.
        return String.valueOf(customFieldObject.getId());
    }

    /**
     * Looks up a bundle by numeric id, falling back to a lookup by the given string.
     *
     * @param bundleId id of bundle
     * @return bundle
     */
    public BundleImp parseBundle(final String bundleId) {

        if (bundleId == null) {
            return null;
        }
        // A numeric string is looked up by id and wrapped in a new BundleImp. A non-numeric
        // string, or a number with no matching bundle, falls back to the string lookup. Example:
        // "abc" throws NumberFormatException and goes to getBundle("abc").
        try {
            return new BundleImp(bundleService.getBundle(Integer.valueOf(bundleId)));
        } catch (final NumberFormatException | NotFoundException e) {
            return bundleService.getBundle(bundleId);
        }
    }

    @Nullable
    public List<BundleImp> getBundlesForIssue(CustomField field, @Nullable Issue issue) {

        if (issue == null) {
            return null;
        }

        final HttpServletRequest request = ServletActionContext.getRequest();
        final String issueKey = issue.getKey();
        // Example key for issue ABC-1 in field 10100:
        // "com.jalrivia.jira.cbsv.bundle-name-cf-ABC-1-10100".
        final String cacheKey = "com.jalrivia.jira.cbsv.bundle-name-cf-" + issueKey + "-" + field.getIdAsLong();
        log.debug("Cache Key: {}", cacheKey);
        List<BundleImp> bundles = null;

        if (request != null) {

            final String requestUrl = request.getRequestURL().toString();

            if (requestUrl.contains("QuickEditIssue.jspa") || requestUrl.contains("AjaxIssueAction.jspa")) {
                // No cached value is used for quick edit and ajax issue requests.
            } else {
                bundles = (List<BundleImp>) request.getAttribute(cacheKey);
            }
        }

        if (bundles != null) {
            log.debug("Returning value from cache:{}", bundles);
            // Comparing by identity with the sentinel tells a cached empty result apart from a
            // cache miss, which reads as null.
            if (bundles == emptyBundles) {
                return null;
            }
            return bundles;
        }
        log.debug("Cache miss");
        final Collection<Version> versions = getVersions(issue);
        // Null versions return null without being cached, so the next call in the same request
        // tries again.
        if (versions == null) {
            return null;
        }
        final Collection<ProjectComponent> components = issue.getComponents();

        bundles = bundleService.getBundles(formatter, versions, components);

        if (request != null) {
            log.debug("Caching value:{}", bundles);
            // The result is cached even when the read above was skipped, replacing any earlier
            // entry for this key; empty lists are stored as the sentinel.
            request.setAttribute(cacheKey, bundles.size() == 0 ? emptyBundles : bundles);
        }
        return bundles.size() == 0 ? null : bundles;
    }

    @Nonnull
    @Override
    public Map<String, Object> getVelocityParameters(Issue issue, CustomField field, FieldLayoutItem fieldLayoutItem) {

        final Map<String, Object> parameters = super.getVelocityParameters(issue, field, fieldLayoutItem);

        // Templates get their own formatter, built with the same operand as the field's formatter.
        parameters.put("bundleNameFormatter", new BundleNameFormatter(versionManager, jiraBaseUrls, getJqlOperand()));

        return parameters;
    }

    protected abstract Collection<Version> getVersions(Issue issue);

    protected abstract BundleNameFormatter.JQLOperand getJqlOperand();

    public BundleNameFormatter getFormatter() {
        return formatter;
    }

    @Nullable
    @Override
    public List<BundleImp> getValueFromIssue(CustomField field, @Nullable Issue issue) {
        return getBundlesForIssue(field, issue);
    }

    @Override
    public BundleImp getSingularObjectFromString(String value) {
        return parseBundle(value);
    }

    @Override
    public String getStringFromSingularObject(BundleImp o) {
        return formatBundleId(o);
    }
}
