/*
 * Base for a calculated Jira custom field whose value is the list of bundles matched by an issue's
 * versions and components. getValueFromIssue first checks a per-request attribute cache keyed by
 * issue key and field id. On a miss it asks BundleService, using the subclass's getVersions and a
 * formatter built once from getJQLOperand. An empty result is cached as a shared sentinel and
 * returned as null. Single values convert to and from strings by bundle id, with a fallback to
 * lookup by name.
 */
package com.jalrivia.jira.versioning.bundles;

import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.customfields.impl.CalculatedCFType;
import com.atlassian.jira.issue.customfields.impl.FieldValidationException;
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

/**
 * Displays the bundles for the issue's versions and components.
 *
 * The result may contain one or more bundles so the CustomField value is a list.
 */
public abstract class AbstractBundleNameCustomField extends CalculatedCFType<List<BundleImp>, BundleImp> {
    private static final Logger log = LoggerFactory.getLogger(AbstractBundleNameCustomField.class);

    private final BundleService bundleService;

    private final JiraBaseUrls jiraBaseUrls;

    private final List<BundleImp> NO_VALUE = Collections.emptyList();

    private final VersionManager versionManager;

    private final BundleNameFormatter bundleNameFormatter;

    AbstractBundleNameCustomField(BundleService bundleService, JiraBaseUrls jiraBaseUrls, VersionManager versionManager) {
        this.bundleService = bundleService;
        this.jiraBaseUrls = jiraBaseUrls;
        this.versionManager = versionManager;
        // getJQLOperand is abstract and called from this constructor, before any subclass fields
        // are assigned, so an override must not depend on its own instance state.
        this.bundleNameFormatter = new BundleNameFormatter(versionManager, this.jiraBaseUrls, getJQLOperand());
    }

    @Override
    public String getStringFromSingularObject(BundleImp bundle) {
        // The stored form is the bundle id as decimal text, and null maps to null.
        if (bundle == null) return null;
        return String.valueOf(bundle.getId());
    }

    @Override
    public BundleImp getSingularObjectFromString(String bundle) throws FieldValidationException {
        if (bundle == null) return null;
        // The text is first read as an integer id. "12" loads bundle 12, while non-numeric text,
        // or a number with no bundle behind it (NotFoundException), is looked up as a bundle name
        // instead.
        try {
            return new BundleImp(bundleService.getBundle(Integer.valueOf(bundle)));
        } catch (NumberFormatException | NotFoundException e) {
            // solve bundle name
            return bundleService.getBundle(bundle);
        }
    }

    @Override
    @Nullable
    public List<BundleImp> getValueFromIssue(CustomField customField, @Nullable Issue issue) {
        // No issue context gives no value, and nothing is cached for that case.
        if (issue == null) return null;

        HttpServletRequest request = ServletActionContext.getRequest();
        String issueKey = issue.getKey();
        // Combining issue key and field id keeps separate cache entries per field. For example,
        // issue ABC-1 and field 10010 give "com.jalrivia.jira.cbsv.bundle-name-cf-ABC-1-10010".
        String REQUEST_CACHE_KEY = "com.jalrivia.jira.cbsv.bundle-name-cf-"
                + issueKey
                + "-"
                + customField.getIdAsLong();

        log.debug("Cache Key: {}", REQUEST_CACHE_KEY);

        List<BundleImp> cachedValue = null;
        // The cache is only read when a request exists and its URL is not one of the two actions
        // excluded below. The write further down still happens for those URLs.
        if (request != null) {
            String url = request.getRequestURL().toString();
            if (!url.contains("QuickEditIssue.jspa") // don't cache value in quick edit page
                    && !url.contains("AjaxIssueAction.jspa")) { // don't cache value in ajax issue action
                cachedValue = (List) request.getAttribute(REQUEST_CACHE_KEY);
            }
        }
        if (cachedValue != null) {
            log.debug("Returning value from cache:{}", cachedValue);
            // The identity check against the sentinel tells a cached empty result from a cached
            // list, while a null attribute means nothing is cached yet.
            if (cachedValue == NO_VALUE)
                return null;
            return cachedValue;
        }
        log.debug("Cache miss");

        Collection<Version> versions = getVersions(issue);
        // A null version collection returns null without caching, so it is recomputed on every
        // call.
        if (versions == null) {
            return null;
        }
        Collection<ProjectComponent> components = issue.getComponents();
        List<BundleImp> result = bundleService.getBundles(bundleNameFormatter, versions, components);

        //request may be null when generating or updating index for issue
        if (request != null) {
            log.debug("Caching value:{}", result);
            // Empty results are stored as the sentinel so that a later call can tell "cached and
            // empty" from "not cached".
            request.setAttribute(REQUEST_CACHE_KEY, result.size() == 0 ? NO_VALUE : result);
        }

        // An empty list is returned as null, matching what the cached path returns for the
        // sentinel.
        if (result.size() == 0)
            return null;

        return result;
    }


    @Nonnull
    @Override
    public Map<String, Object> getVelocityParameters(Issue issue, CustomField field, FieldLayoutItem fieldLayoutItem) {
        Map<String, Object> velocityParameters = super.getVelocityParameters(issue, field, fieldLayoutItem);
        // Templates get a formatter built with the subclass's operand, alongside the parameters
        // from CalculatedCFType.
        velocityParameters.put("bundleNameFormatter", new BundleNameFormatter(versionManager, jiraBaseUrls, getJQLOperand()));
        return velocityParameters;
    }

    abstract protected Collection<Version> getVersions(Issue issue);

    abstract protected BundleNameFormatter.JQLOperand getJQLOperand();

    public BundleNameFormatter getBundleNameFormatter() {
        // Returns the formatter built in the constructor, the one getValueFromIssue passes to
        // BundleService.
        return bundleNameFormatter;
    }
}
