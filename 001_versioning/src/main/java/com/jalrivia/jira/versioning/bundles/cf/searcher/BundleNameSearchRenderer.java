/*
 * Renders the bundle searcher's edit and view HTML through Velocity templates. The values selected
 * in the field-values holder are resolved to bundles, by id first and then by name, and each gets
 * a display string from a shared formatter. The edit view also offers the bundles of the projects
 * in the search context, or every bundle when the context has no projects. Both views pass the
 * custom field type key and the selected bundles to the template, plus the search-context params.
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

public class  BundleNameSearchRenderer extends CustomFieldRenderer
{
    private static final Logger log = LoggerFactory.getLogger(BundleNameSearchRenderer.class);

    private final CustomFieldValueProvider customFieldValueProvider;
    private final CustomField customField;
    private final BundleService bundleService;
    /**
     * Built once in the constructor with the BOTH operand setting, and reused for the selected
     * bundles and by the view template.
     */
    private final BundleNameFormatter bundleNameFormatter;

    public BundleNameSearchRenderer(ClauseNames clauseNames,
                                    CustomFieldSearcherModuleDescriptor customFieldSearcherModuleDescriptor,
                                    CustomField field, CustomFieldValueProvider customFieldValueProvider,
                                    FieldVisibilityManager fieldVisibilityManager, BundleService bundleService,
                                    VersionManager versionManager, JiraBaseUrls jiraBaseUrls) {
        super(clauseNames, customFieldSearcherModuleDescriptor, field, customFieldValueProvider, fieldVisibilityManager);
        this.customFieldValueProvider = customFieldValueProvider;
        this.customField = field;
        this.bundleService = bundleService;
        bundleNameFormatter = new BundleNameFormatter(versionManager, jiraBaseUrls, BundleNameFormatter.JQLOperand.BOTH);
    }

    @Override
    public String getEditHtml(ApplicationUser user, SearchContext searchContext,
                              FieldValuesHolder fieldValuesHolder, Map<?, ?> displayParameters, Action action)
    {
        final Map<String, Object> velocityParams = new HashMap<>();

        // Unresolvable selections are dropped, so the template only receives bundles that exist.
        final Set<BundleImp> validSelectedSet = getSelectedBundles(fieldValuesHolder);
        // The full bundle list is loaded only for the edit view, since the view HTML shows just
        // the selection.
        final List<BundleImp> allBundles = getValidBundles(searchContext);

        velocityParams.put("fieldkey", customField.getCustomFieldType().getKey());
        velocityParams.put("allBundles", allBundles);
        velocityParams.put("selectedBundles", validSelectedSet);

        SearchContextRenderHelper.addSearchContextParams(searchContext, velocityParams);
        // Delegates to the superclass overload that takes the prepared params, which renders the
        // edit template.
        return getEditHtml(searchContext, fieldValuesHolder, displayParameters, action, velocityParams);
    }

    @Override
    public String getViewHtml(ApplicationUser user, SearchContext searchContext,
                              FieldValuesHolder fieldValuesHolder, Map<?, ?> displayParameters, Action action)
    {
        final Map<String, Object> velocityParams = new HashMap<>();

        final Set<BundleImp> validSelectedSet = getSelectedBundles(fieldValuesHolder);

        velocityParams.put("fieldkey", customField.getCustomFieldType().getKey());
        velocityParams.put("selectedBundles", validSelectedSet);
        // The view template also gets the formatter, so it can format bundles itself.
        velocityParams.put("bundleNameFormatter", bundleNameFormatter);

        SearchContextRenderHelper.addSearchContextParams(searchContext, velocityParams);
        return super.getViewHtml(searchContext, fieldValuesHolder, displayParameters, action, velocityParams);
    }

    private Set<BundleImp> getSelectedBundles(final FieldValuesHolder fieldValuesHolder)
    {
        @SuppressWarnings("unchecked")
        Collection<String> selectedOptionIds = (Collection<String>) customFieldValueProvider.getStringValue(customField, fieldValuesHolder);
        // With no selection an empty mutable set is returned, so callers never receive null.
        if (selectedOptionIds == null || selectedOptionIds.isEmpty()) {
            return new HashSet<>();
        }
        return selectedOptionIds.stream().map(id -> {
            if (id != null) {
                BundleImp bundleImp = null;
                try {
                    // A numeric id is tried first; if the lookup returns null, the entry is
                    // dropped without trying a name lookup.
                    Bundle bundle = bundleService.getBundle(Integer.valueOf(id).intValue());
                    if (bundle == null) {
                        return null;
                    }
                    bundleImp = bundleService.toBundleImp(bundle);
                } catch (NotFoundException | NumberFormatException e) {
                    // Non-numeric text, or an id that throws NotFoundException, is tried as a
                    // bundle name; no match drops the entry.
                    bundleImp = bundleService.getBundle(id);
                    if (bundleImp == null) {
                        return null;
                    }
                } 
                // The display string is set on the bundle object itself, and the template reads it
                // from there.
                bundleImp.setDisplayString(bundleNameFormatter.getDisplayString(bundleImp));
                return bundleImp;
            }
            return null;
        }).filter(Objects::nonNull).collect(Collectors.toSet());
    }

    private List<BundleImp> getValidBundles(final SearchContext searchContext)
    {
        final List<Long> projectIds = searchContext.getProjectIds();

        // Only bundles of the selected projects; all bundles when no project is selected
        if (projectIds.size() > 0)
        {
            List<BundleImp> bundles = new ArrayList<>();
            for (Long projectId : projectIds) {
                // Bundles are gathered project by project into one list, in the order the context
                // lists the projects.
                bundles.addAll(bundleService.getAllBundles(projectId));
            }
            return bundles;
        }
        // Without any project in the context, every bundle is offered.
        return bundleService.getAllBundles();
    }
}
