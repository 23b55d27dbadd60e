/*
 * Implements a custom field whose value is a bundle picked by hand, stored in the database as the
 * bundle's numeric id. Strings and database values are turned back into a BundleImp through
 * bundleIdToBundle, which also sets the display string produced by a BundleNameFormatter. Database
 * reads are cached as attributes of the current HTTP request, keyed by the stored value, so
 * repeated reads of the same id during one request hit the bundle service once. The edit view
 * receives every bundle of the issue's project plus the formatter, and the REST handler offers no
 * operations.
 */
package com.jalrivia.jira.versioning.bundles.cf;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueInputParameters;
import com.atlassian.jira.issue.context.IssueContext;
import com.atlassian.jira.issue.customfields.SortableCustomField;
import com.atlassian.jira.issue.customfields.impl.AbstractSingleFieldType;
import com.atlassian.jira.issue.customfields.impl.FieldValidationException;
import com.atlassian.jira.issue.customfields.manager.GenericConfigManager;
import com.atlassian.jira.issue.customfields.persistence.CustomFieldValuePersister;
import com.atlassian.jira.issue.customfields.persistence.PersistenceFieldType;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.config.FieldConfig;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutItem;
import com.atlassian.jira.issue.fields.rest.FieldOperationHolder;
import com.atlassian.jira.issue.fields.rest.RestFieldOperations;
import com.atlassian.jira.issue.fields.rest.RestFieldOperationsHandler;
import com.atlassian.jira.issue.fields.rest.json.JsonData;
import com.atlassian.jira.issue.fields.rest.json.beans.JiraBaseUrls;
import com.atlassian.jira.project.version.VersionManager;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.SimpleErrorCollection;
import com.jalrivia.jira.versioning.Bundle;
import com.jalrivia.jira.versioning.BundleImp;
import com.jalrivia.jira.versioning.NotFoundException;
import com.jalrivia.jira.versioning.bundles.BundleNameFormatter;
import com.jalrivia.jira.versioning.bundles.BundleService;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import webwork.action.ServletActionContext;

/**
 * With AffectsBundle and FixedIn custom fields the value of the bundle
 * depends on other fields of the issue (e.g. fixed versions of the issue). This field
 * allows users to manually pick the bundle instead.
 */
public class ManualBundleNameCustomField extends AbstractSingleFieldType<BundleImp>
        implements SortableCustomField<BundleImp>, RestFieldOperations {

    private static final Logger log = LoggerFactory.getLogger(ManualBundleNameCustomField.class);
    private final BundleService bundleService;
    private final JiraBaseUrls jiraBaseUrls;
    private final VersionManager versionManager;

    /**
     * Sentinel compared by reference: a cached attribute that is this exact instance means "no
     * bundle" and makes getObjectFromDbValue return null.
     */
    private final BundleImp NO_VALUE = new BundleImp();
    private final BundleNameFormatter bundleNameFormatter;

    protected ManualBundleNameCustomField(
            CustomFieldValuePersister customFieldValuePersister,
            GenericConfigManager genericConfigManager, BundleService bundleService,
            JiraBaseUrls jiraBaseUrls, VersionManager versionManager) {
        super(customFieldValuePersister, genericConfigManager);
        this.bundleService = bundleService;
        this.jiraBaseUrls = jiraBaseUrls;
        this.versionManager = versionManager;
        // Formatter built with the BOTH operand and handed to the edit template alongside the
        // bundle list.
        this.bundleNameFormatter = new BundleNameFormatter(versionManager, jiraBaseUrls, BundleNameFormatter.JQLOperand.BOTH);
    }

    @Override
    public String getStringFromSingularObject(BundleImp bundle) {
        // The string form is the id, so getSingularObjectFromString turns it back into the same
        // bundle.
        return String.valueOf(bundle.getId());
    }

    @Override
    public BundleImp getSingularObjectFromString(String bundle) throws FieldValidationException {
        // Numeric text is treated as an id, and an unknown id gives null without trying the name;
        // any other text goes to the string overload of getBundle.
        try {
            Integer bundleId = Integer.valueOf(bundle);
            return bundleIdToBundle(bundleId);
        } catch (NumberFormatException e) {
            return bundleService.getBundle(bundle);
        }
    }

    @Nonnull
    @Override
    public Map<String, Object> getVelocityParameters(Issue issue, CustomField field, FieldLayoutItem fieldLayoutItem) {
        Map<String, Object> map = super.getVelocityParameters(issue, field, fieldLayoutItem);
        // Without an issue there is no project, so the bundle list and formatter are left out of
        // the template parameters.
        if (issue == null) {
            return map;
        }
        Long projectId = issue.getProjectId();
        // Only bundles of the issue's own project are offered for selection.
        List<BundleImp> bundles = bundleService.getAllBundles(projectId);
        map.put("bundles", bundles);
        map.put("bundleNameFormatter", bundleNameFormatter);

        return map;
    }

    public BundleNameFormatter getBundleNameFormatter() {
        return bundleNameFormatter;
    }

    @Nonnull
    @Override
    protected PersistenceFieldType getDatabaseType() {
        // Stored as a decimal, which is why getObjectFromDbValue reads the value through Number
        // rather than casting to Integer.
        return PersistenceFieldType.TYPE_DECIMAL;
    }

    @Nullable
    @Override
    protected Object getDbValueFromObject(BundleImp bundle) {
        if (bundle == null)
            return null;
        return bundle.getId();
    }

    @Nullable
    @Override
    protected BundleImp getObjectFromDbValue(@Nonnull Object dbValue) throws FieldValidationException {

        HttpServletRequest request = ServletActionContext.getRequest();
        // The key includes the stored value's string form, so each distinct bundle id has its own
        // cache entry within one request.
        String REQUEST_CACHE_KEY = "com.jalrivia.jira.cbsv.manual-bundle-name-cf-" + dbValue;
        log.debug("Cache Key: {}", REQUEST_CACHE_KEY);

        BundleImp cachedValue = null;
        // Outside a web request there is no request object, so nothing is read from or written to
        // the cache.
        if (request != null) {
            cachedValue = (BundleImp)request.getAttribute(REQUEST_CACHE_KEY);
        }

        if (cachedValue != null) {
            log.debug("Returning value from cache:{}", cachedValue);

            if (cachedValue == NO_VALUE) {
                return null;
            } else {
                return cachedValue;
            }
        }

        log.debug("Cache miss");

        // The decimal from the database is narrowed to int through Number.intValue before lookup.
        Integer bundleId = ((Number) dbValue).intValue();
        BundleImp bundleImp = bundleIdToBundle(bundleId);

        if (request != null){
            log.debug("Caching value:{}", bundleImp);
            // A null result is passed too; under the Servlet API, setAttribute with null acts like
            // removeAttribute, so a missing bundle is looked up again on the next read.
            request.setAttribute(REQUEST_CACHE_KEY, bundleImp);
        }

        return bundleImp;
    }

    private BundleImp bundleIdToBundle(Integer bundleId) {
        try {
            Bundle bundle = bundleService.getBundle(bundleId.intValue());
            BundleImp bundleImp = new BundleImp(bundle);

            // A fresh formatter with the same BOTH operand as the field's own one builds the
            // display string shown in the edit view and changelog.
            BundleNameFormatter bundleNameFormatter = new BundleNameFormatter(versionManager, jiraBaseUrls, BundleNameFormatter.JQLOperand.BOTH);
            bundleImp.setDisplayString(bundleNameFormatter.getDisplayString(bundleImp));
            return bundleImp;
        } catch (NotFoundException e) {
            // A bundle id with no bundle becomes a null field value rather than an error.
            return null;
        }
    }

    @Override
    public int compare(@Nonnull BundleImp bundle, @Nonnull BundleImp otherBundle, FieldConfig fieldConfig) {
        // Orders bundles by name with String.compareTo, which is case-sensitive, so "Beta" sorts
        // before "alpha".
        return bundle.getBundleName().compareTo(otherBundle.getBundleName());
    }

    @Override
    public RestFieldOperationsHandler getRestFieldOperation() {
        // The handler supports no operations, and its update adds nothing to the input parameters
        // and reports no errors.
        return new RestFieldOperationsHandler() {
            @Override
            public Set<String> getSupportedOperations() {
                return Collections.emptySet();
            }

            @Override
            public ErrorCollection updateIssueInputParameters(IssueContext issueContext, Issue issue, String s, IssueInputParameters issueInputParameters, List<FieldOperationHolder> list) {
                return new SimpleErrorCollection();
            }
        };
    }

    @Override
    public JsonData getJsonDefaultValue(IssueContext issueContext) {
        return null;
    }

    @Override
    public String getChangelogValue(CustomField field, BundleImp value) {
        // The changelog keeps the id as the raw value and the formatted display string as the
        // readable text.
        return String.valueOf(value.getId());
    }

    @Override
    public String getChangelogString(CustomField field, BundleImp value) {
        return value.getDisplayString();
    }
}
