/*
 * A Jira single-value custom field whose value is a bundle, stored as a decimal column that holds
 * the bundle's numeric ID. Reading goes from getObjectFromDbValue through getCachedBundle, which
 * memoizes each ID as a servlet-request attribute, to loadBundle, which fetches the bundle from
 * BundleService, wraps it in a BundleImp and fills its display string. Text input from forms or
 * searches is accepted either as a numeric ID or as a bundle name. The edit view gets every bundle
 * of the issue's project plus a shared formatter, sorting compares bundle names, and the changelog
 * records the ID and display string.
 */
package com.jalrivia.jira.versioning.bundles.cf;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueInputParameters;
import com.atlassian.jira.issue.context.IssueContext;
import com.atlassian.jira.issue.customfields.SortableCustomField;
import com.atlassian.jira.issue.customfields.impl.AbstractSingleFieldType;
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

public class ManualBundleNameCustomField extends AbstractSingleFieldType<BundleImp> implements SortableCustomField<BundleImp>, RestFieldOperations {

    private static final Logger logger = LoggerFactory.getLogger(ManualBundleNameCustomField.class);

    private final BundleService bundleService;
    private final JiraBaseUrls baseUrls;
    private final VersionManager versionManager;
    /**
     * Sentinel compared by identity in getCachedBundle: a cached attribute that is this exact
     * instance is returned as null.
     */
    private final BundleImp emptyBundle = new BundleImp();
    private final BundleNameFormatter formatter;

    protected ManualBundleNameCustomField(CustomFieldValuePersister customFieldValuePersister,
                                      GenericConfigManager genericConfigManager, BundleService bundleService,
                                      JiraBaseUrls baseUrls, VersionManager versionManager) {
        super(customFieldValuePersister, genericConfigManager);
        this.bundleService = bundleService;
        this.baseUrls = baseUrls;
        this.versionManager = versionManager;
        // Built once with JQLOperand.BOTH and shared by the velocity parameters and getFormatter;
        // loadBundle builds its own with the same arguments.
        this.formatter = new BundleNameFormatter(versionManager, baseUrls, BundleNameFormatter.JQLOperand.BOTH);
    }

    /**
     * Writes only the ID, which getBundleByValue parses back as an integer, so "42" round-trips to
     * loadBundle(42).
     */
    public String toIdString(BundleImp bundle) {
        return String.valueOf(bundle.getId());
    }

    /**
     * Numeric text is looked up by ID and anything else by name: "42" goes to loadBundle(42),
     * while "Release A" or null (Integer.parseInt throws NumberFormatException for both) goes to
     * the name lookup. An unknown numeric ID yields null from loadBundle and never falls back to a
     * name lookup.
     */
    public BundleImp getBundleByValue(String value) {
        try {
            return this.loadBundle(Integer.parseInt(value));
        } catch (NumberFormatException e) {
            return bundleService.getBundle(value);
        }
    }

    @Nonnull
    public Map<String, Object> getVelocityParameters(Issue issue, CustomField field, FieldLayoutItem fieldLayoutItem) {
        Map<String, Object> map = super.getVelocityParameters(issue, field, fieldLayoutItem);
        // The bundle list is scoped by the issue's project ID, so without an issue only the base
        // parameters are returned.
        if(issue==null){
            return map;
        }

        Long projectId = issue.getProjectId();
        List<BundleImp> allBundles = bundleService.getAllBundles(projectId);
        map.put("bundles", allBundles);
        map.put("bundleNameFormatter", this.formatter);
        return map;
    }

    public BundleNameFormatter getFormatter() {
        return formatter;
    }

    @Nonnull
    @Override
    protected PersistenceFieldType getDatabaseType() {
        // The decimal column holds the bundle ID; getCachedBundle reads it back as a Number and
        // narrows it with intValue.
        return PersistenceFieldType.TYPE_DECIMAL;
    }

    @Nullable
    protected Object toDbValue(BundleImp bundle) {
        // A null bundle is written as a null database value.
        if(bundle == null){
            return null;
        }
        return bundle.getId();
    }

    @Nullable
    protected BundleImp getCachedBundle(@Nonnull Object dbValue){
        // When no servlet request is bound, the cache is skipped and each call loads from the
        // service.
        HttpServletRequest req = ServletActionContext.getRequest();
        // One attribute per stored ID, so within a request repeated reads of the same value, e.g.
        // dbValue 42, hit the service only once.
        String cacheKey = "com.jalrivia.jira.cbsv.manual-bundle-name-cf-" + dbValue;
        logger.debug("Cache Key: {}", cacheKey);

        BundleImp bundle = null;

        if(req!=null) {
            bundle = (BundleImp) req.getAttribute(cacheKey);
        }

        if(bundle != null){
            logger.debug("Returning value from cache:{}", bundle);
            // Identity check against the sentinel rather than equals, so only that one instance
            // means "cached as no bundle".
            if(bundle == emptyBundle)
                return null;

            return bundle;
        }

        logger.debug("Cache miss");

        // intValue drops any fractional part of the decimal value before the ID lookup.
        bundle = loadBundle(((Number)dbValue).intValue());

        if(req!=null) {
            logger.debug("Caching value:{}", bundle);
            // The loaded result is stored as is, including null when no bundle has that ID.
            req.setAttribute(cacheKey, bundle);
        }

        return bundle;
    }

    /**
     * Sets the display string here so that getChangelogDisplayString can return it later; a
     * NotFoundException from the service becomes null.
     */
    private BundleImp loadBundle(Integer value) {
        try {
            Bundle bundle = bundleService.getBundle(value.intValue());
            BundleImp bundleImp = new BundleImp(bundle);
            BundleNameFormatter formatter = new BundleNameFormatter(versionManager, baseUrls, BundleNameFormatter.JQLOperand.BOTH);
            bundleImp.setDisplayString(formatter.getDisplayString(bundleImp));
            return bundleImp;

        } catch (NotFoundException e) {
            // no bundle found with that ID
            return null;
        }
    }

    /**
     * Plain String.compareTo on bundle names, so ordering is case-sensitive and lexicographic;
     * both names must be non-null.
     */
    public int compareBundles(@Nonnull BundleImp bundle1, @Nonnull BundleImp bundle2, FieldConfig fieldConfig) {
        String name1 = bundle1.getBundleName();
        String name2 = bundle2.getBundleName();
        return name1.compareTo(name2);
    }

    /**
     * This field supports no REST field operations.
     */
    public RestFieldOperationsHandler getRestFieldOperation() {
        // Reports an empty operation set, and the update returns an empty error collection, so a
        // REST update changes nothing and reports no error.
        return new RestFieldOperationsHandler() {
            @Override
            public Set<String> getSupportedOperations() {
                return Collections.emptySet();
            }
            @Override
            public ErrorCollection updateIssueInputParameters(IssueContext issueCtx, Issue issue, String op, IssueInputParameters inputParam, List<FieldOperationHolder> holders) {
                return new SimpleErrorCollection();
            }
        };
    }

    public JsonData getJsonDefaultValue(IssueContext issueContext) {
        // No default value is offered in REST JSON.
        return null;
    }

    /**
     * Same ID string as toIdString, so changelog values match the form and search values.
     */
    public String getChangelogId(CustomField field, BundleImp bundle) {
        return String.valueOf(bundle.getId());
    }

    public String getChangelogDisplayString(CustomField field, BundleImp bundle) {
        // Bundles built by loadBundle carry the formatted display string set there.
        return bundle.getDisplayString();
    }


    @Nullable
    @Override
    protected BundleImp getObjectFromDbValue(@Nonnull Object databaseValue) {
        // Goes through the per-request cache, so loading a value does not always query the
        // service.
        return getCachedBundle(databaseValue);
    }

    @Nullable
    @Override
    protected Object getDbValueFromObject(BundleImp customFieldObject)  {
        return toDbValue(customFieldObject);
    }

    @Override
    public String getChangelogValue(CustomField field, BundleImp value)
    {
        return getChangelogId(field, value);
    }

    @Override
    public String getChangelogString(CustomField field, BundleImp value)
    {
        return getChangelogDisplayString(field, value);
    }

    @Override
    public BundleImp getSingularObjectFromString(String string)
    {
        // Accepts either an ID or a name, following getBundleByValue.
        return getBundleByValue(string);
    }

    @Override
    public String getStringFromSingularObject(BundleImp bundle)
    {
        return toIdString(bundle);
    }

    @Override
    public int compare(@Nonnull BundleImp bundle1, @Nonnull BundleImp bundle2, FieldConfig fieldConfig)
    {
        // Sorting is by bundle name, not by ID.
        return compareBundles(bundle1, bundle2, fieldConfig);
    }
}
