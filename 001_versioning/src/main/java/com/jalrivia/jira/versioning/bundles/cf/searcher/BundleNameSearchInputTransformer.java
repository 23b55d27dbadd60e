/*
 * Converts between the simple search form and a JQL clause for the bundle field. validateParams
 * checks that the first submitted value resolves to a bundle, first by id and then by name.
 * getClauseFromParams turns each submitted value into the formatter's display string, so the
 * clause shows bundle names rather than ids. Values that cannot be resolved go into the clause
 * unchanged. doRelevantClausesFitFilterForm accepts any query.
 */
package com.jalrivia.jira.versioning.bundles.cf.searcher;

import com.atlassian.jira.issue.customfields.searchers.transformer.AbstractSingleValueCustomFieldSearchInputTransformer;
import com.atlassian.jira.issue.customfields.searchers.transformer.CustomFieldInputHelper;
import com.atlassian.jira.issue.customfields.view.CustomFieldParams;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.search.ClauseNames;
import com.atlassian.jira.issue.search.SearchContext;
import com.atlassian.jira.issue.transport.FieldValuesHolder;
import com.atlassian.jira.project.version.VersionManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.util.collect.CollectionBuilder;
import com.atlassian.query.Query;
import com.atlassian.query.clause.Clause;
import com.atlassian.query.clause.TerminalClauseImpl;
import com.jalrivia.jira.versioning.Bundle;
import com.jalrivia.jira.versioning.BundleImp;
import com.jalrivia.jira.versioning.NotFoundException;
import com.jalrivia.jira.versioning.bundles.BundleNameFormatter;
import com.jalrivia.jira.versioning.bundles.BundleService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BundleNameSearchInputTransformer extends AbstractSingleValueCustomFieldSearchInputTransformer
{
    private static final Logger log = LoggerFactory.getLogger(BundleNameSearchInputTransformer.class);

    private final CustomField customField;
    private final BundleService bundleService;
    private final ClauseNames clauseNames;
    private final VersionManager versionManager;

    public BundleNameSearchInputTransformer(final CustomField field,
                                             final ClauseNames clauseNames,
                                             final String urlParameterName,
                                             final CustomFieldInputHelper customFieldInputHelper,
                                            BundleService bundleService, VersionManager versionManager) {
        super(field, clauseNames, urlParameterName, customFieldInputHelper);
        this.customField = field;
        this.bundleService = bundleService;
        this.clauseNames = clauseNames;
        this.versionManager = versionManager;
    }

    @Override
    public boolean doRelevantClausesFitFilterForm(ApplicationUser user, Query query, SearchContext searchContext) {
        // Every query is reported as fitting the form, whatever clauses it contains.
        return true;
    }

    @Override
    public void validateParams(ApplicationUser user, SearchContext searchContext, FieldValuesHolder fieldValuesHolder, I18nHelper i18nHelper, ErrorCollection errors)
    {
        if (fieldValuesHolder.containsKey(customField.getId()))
        {
            log.debug("fieldValuesHolder contains key for {}", customField.getId());
            CustomFieldParams customFieldParams = (CustomFieldParams) fieldValuesHolder.get(customField.getId());
            // The values stored under the null key are the plain values submitted for the field.
            Collection normalParams = customFieldParams.getValuesForKey(null);
            if (normalParams != null && !normalParams.isEmpty())
            {
                // Only the first submitted value is validated, and later values are never checked.
                String bundleIdOrName = (String) normalParams.iterator().next();
                BundleImp bundle = null;
                try {
                    // A non-numeric value throws NumberFormatException here, which leads to the
                    // name lookup. If the id lookup returns null without throwing, bundle stays
                    // null and the error below is added.
                    Bundle bundleWithId = bundleService.getBundle(Integer.valueOf(bundleIdOrName).intValue());
                    if (bundleWithId != null) {
                        return;
                    }
                } catch (NotFoundException | NumberFormatException e) {
                    // The name lookup happens only when the id path throws.
                    bundle = bundleService.getBundle(bundleIdOrName);
                }
                if (bundle == null) {
                    log.debug("Can't find bundle for {}", bundleIdOrName);
                    // The error is keyed by the field id so the form can show it next to the
                    // field.
                    errors.addError(customField.getId(), "Can't find bundle");
                } else {
                    log.debug("Found bundle:{} for {}", bundle.getId(), bundleIdOrName);
                }
            }
        }
    }

    @Override
    protected Clause getClauseFromParams(ApplicationUser user, CustomFieldParams params) {
        Collection<String> searchValues = params.getValuesForNullKey();
        // The values "-1" and "" are removed from the collection before any term is built, so they
        // never reach the clause.
        searchValues.removeAll(CollectionBuilder.newBuilder("-1", "").asCollection());
        if (!searchValues.isEmpty())
        {
            List<String> termValues = new ArrayList<>(searchValues.size());
            // The formatter here gets null for its link and operand settings; only its display
            // string is used.
            BundleNameFormatter bundleNameFormatter = new BundleNameFormatter(versionManager, null, null);
            for (String value : searchValues) {
                String transformedValue = value;
                try {
                    // Example: "7" resolves bundle 7, and its display string becomes the term in
                    // place of "7".
                    int bundleId = Integer.parseInt(value);
                    Bundle bundle = bundleService.getBundle(bundleId);
                    if (bundle != null) {
                        BundleImp bundleImp = bundleService.toBundleImp(bundle);
                        transformedValue = bundleNameFormatter.getDisplayString(bundleImp);
                    }
                } catch (NotFoundException | NumberFormatException e) {
                    // A non-numeric value, or an id that throws NotFoundException, is tried as a
                    // bundle name instead.
                    BundleImp bundleImp = bundleService.getBundle(value);
                    if (bundleImp != null) {
                        transformedValue = bundleNameFormatter.getDisplayString(bundleImp);
                    }
                }


                // Each value adds exactly one term, so termValues ends up the same size as
                // searchValues.
                termValues.add(transformedValue);
            }

            // This check always passes here, because searchValues was not empty and each of its
            // values added a term.
            if (termValues.size() > 0)
            {
                // A single clause carries all the term values under the field's clause name.
                return new TerminalClauseImpl(getClauseName(user, clauseNames),
                        termValues.toArray(new String[0]));
            }
        }
        // Null is returned when no values remain after the removal above.
        return null;
    }
}
