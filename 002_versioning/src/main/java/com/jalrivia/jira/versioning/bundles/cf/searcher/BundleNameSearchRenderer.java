/*
 * Supplies the issue-search HTML for a bundle custom field, both the edit form and the read-only
 * summary of a search. Each render turns the field's submitted string values into bundle objects
 * through getSelectedBundles. Each bundle gets a display string from the one formatter built in
 * the constructor. The bundles go into the Velocity parameters together with the field type key
 * and the search-context parameters, and the superclass then renders the template. The edit form
 * also receives every bundle of the projects in the current search context, as the choices to
 * offer.
 */
package com.jalrivia.jira.versioning.bundles.cf.searcher;

import com.atlassian.jira.issue.customfields.CustomFieldValueProvider;
import com.atlassian.jira.issue.customfields.searchers.renderer.CustomFieldRenderer;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.rest.json.beans.JiraBaseUrls;
import com.atlassian.jira.issue.search.ClauseNames;
import com.atlassian.jira.issue.search.SearchContext;
import com.atlassian.jira.issue.search.searchers.util.SearchContextRenderHelper;
import com.atlassian.jira.issue.transport.FieldValuesHolder;
import com.atlassian.jira.plugin.customfield.CustomFieldSearcherModuleDescriptor;
import com.atlassian.jira.project.version.VersionManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.web.FieldVisibilityManager;
import com.jalrivia.jira.versioning.Bundle;
import com.jalrivia.jira.versioning.BundleImp;
import com.jalrivia.jira.versioning.NotFoundException;
import com.jalrivia.jira.versioning.bundles.BundleNameFormatter;
import com.jalrivia.jira.versioning.bundles.BundleNameFormatter.JQLOperand;
import com.jalrivia.jira.versioning.bundles.BundleService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import webwork.action.Action;

public class BundleNameSearchRenderer extends CustomFieldRenderer
{
    private static final Logger logger = LoggerFactory.getLogger(BundleNameSearchRenderer.class);

    private final CustomFieldValueProvider customFieldValueProvider;
    private final CustomField customField;
    private final BundleService bundleService;
    /**
     * Built once per renderer with JQLOperand.BOTH, the same setting the searcher uses for its
     * statistics mapper and clause values generator, so bundles get the same label in all of
     * these.
     */
    private final BundleNameFormatter bundleNameFormatter;

    public BundleNameSearchRenderer(final ClauseNames clauseNames, final CustomFieldSearcherModuleDescriptor descriptor, final CustomField customField, final CustomFieldValueProvider customFieldValueProvider, final FieldVisibilityManager fieldVisibilityManager, final BundleService bundleService, final VersionManager versionManager, final JiraBaseUrls jiraBaseUrls)
    {
        super(clauseNames, descriptor, customField, customFieldValueProvider, fieldVisibilityManager);
        this.customFieldValueProvider = customFieldValueProvider;
        this.customField = customField;
        this.bundleService = bundleService;
        this.bundleNameFormatter = new BundleNameFormatter(versionManager, jiraBaseUrls, JQLOperand.BOTH);
    }

    @Override
    public String getEditHtml(final ApplicationUser searcher, final SearchContext searchContext,
            final FieldValuesHolder fieldValuesHolder, final Map<?, ?> displayParameters, final Action action)
    {
        final Map<String, Object> velocityParams = new HashMap<String, Object>();

        // The edit form needs both the current selection and the full list of choices; the choices
        // depend on the projects in the search context.
        final Set<BundleImp> selectedBundles = getSelectedBundles(fieldValuesHolder);
        final List<BundleImp> allBundles = getAllBundlesForContext(searchContext);


        velocityParams.put("fieldkey", customField.getCustomFieldType().getKey());
        velocityParams.put("allBundles", allBundles);
        velocityParams.put("selectedBundles", selectedBundles);
        SearchContextRenderHelper.addSearchContextParams(searchContext, velocityParams);
        // Delegates to the superclass overload that takes the prepared parameter map.
        return getEditHtml(searchContext, fieldValuesHolder, displayParameters, action, velocityParams);
    }


    @SuppressWarnings("unchecked")
    @Override
    public String getViewHtml(final ApplicationUser searcher, final SearchContext searchContext,
            final FieldValuesHolder fieldValuesHolder, final Map<?, ?> displayParameters, final Action action)
    {

        final Map<String, Object> velocityParams = new HashMap<String, Object>();
        
        final Set<BundleImp> bundleImps = getSelectedBundles(fieldValuesHolder);
        
        velocityParams.put("fieldkey", customField.getCustomFieldType().getKey());
        velocityParams.put("selectedBundles", bundleImps);
        // The view template also receives the formatter itself, which the edit form does not get.
        velocityParams.put("bundleNameFormatter", bundleNameFormatter);
        SearchContextRenderHelper.addSearchContextParams(searchContext, velocityParams);
        return super.getViewHtml(searchContext, fieldValuesHolder, displayParameters, action, velocityParams);
    }


    private Set<BundleImp> getSelectedBundles(FieldValuesHolder fieldValuesHolder)
    {
        // The value provider returns the submitted values as an untyped object, which is cast here
        // to a collection of string ids.
        final Collection<String> ids = (Collection<String>) customFieldValueProvider.getStringValue(customField,
                fieldValuesHolder);

        // A null or empty selection skips all lookups and falls through to an empty set.
        if (ids != null && !ids.isEmpty())

        {
            return ids.stream().map((id) -> {
                if (id != null)
                {
                    try
                    {
                        // A value is first tried as a numeric bundle id, so "42" looks up bundle
                        // 42; a value such as "abc" throws NumberFormatException and goes to the
                        // string lookup in the catch block.
                        final Bundle bundle = bundleService.getBundle(Integer.valueOf(id));

                        // An id that resolves to nothing yields null, which the filter below
                        // drops; the string lookup is not tried in this case.
                        if (bundle == null)
                        {
                            return null;
                        }

                        BundleImp bundleImp = bundleService.toBundleImp(bundle);
                        // The display string is stored on each BundleImp before it is returned, so
                        // every bundle in the result carries its label.
                        bundleImp.setDisplayString(bundleNameFormatter.getDisplayString(bundleImp));
                        return bundleImp;
                    }
                    catch (NotFoundException | NumberFormatException e)
                    {
                        // Reached when the value is not a number or the numeric lookup throws
                        // NotFoundException; the raw string goes to the String overload of
                        // getBundle, and only a non-null match is kept.
                        BundleImp bundleImp = bundleService.getBundle(id);
                        if (bundleImp != null)
                        {
                            bundleImp.setDisplayString(bundleNameFormatter.getDisplayString(bundleImp));
                            return bundleImp;
                        }
                    }
                }
                return null;
            }).filter(Objects::nonNull).collect(Collectors.toSet());
        }
        return new HashSet<>();
    }

    private List<BundleImp> getAllBundlesForContext(SearchContext context)
    {
        // With one or more projects in the context, the choices are the bundles of each project
        // appended in project order; with none, every bundle from the service is offered.
        final List<Long> projectIds = context.getProjectIds();
        if (projectIds.size() > 0)
        {
            final List<BundleImp> allBundles = new ArrayList<>();
            for (final Long projectId : projectIds)
            {
                allBundles.addAll(bundleService.getAllBundles(projectId));
            }
            return allBundles;
        }
        else
        {
            return bundleService.getAllBundles();
        }
    }
}
