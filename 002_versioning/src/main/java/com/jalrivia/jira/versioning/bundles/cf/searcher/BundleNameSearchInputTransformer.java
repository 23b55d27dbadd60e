/*
 * Converts between the issue navigator's simple-search form and JQL for the bundle field.
 * validateParams checks that the first submitted value names an existing bundle, trying it as an
 * ID and then as a name. getClauseFromParams drops the "-1" and empty values, resolves each
 * remaining value to a bundle display string, and builds a terminal clause from them. Values that
 * match no bundle are kept unchanged, and an empty result yields no clause.
 * doRelevantClausesFitFilterForm treats the form as able to show any query.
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
	private static final Logger logger = LoggerFactory.getLogger(BundleNameSearchInputTransformer.class);
	
    private final CustomField customField;
    private final BundleService bundleService;
    private final ClauseNames clauseNames;
    private final VersionManager versionManager;

    public BundleNameSearchInputTransformer(CustomField customField, ClauseNames jqlClauseNames, String urlParameterName, CustomFieldInputHelper customFieldInputHelper, BundleService bundleService, VersionManager versionManager)
    {
        super(customField, jqlClauseNames, urlParameterName, customFieldInputHelper);
        this.customField = customField;
        this.bundleService = bundleService;
        this.clauseNames = jqlClauseNames;
        this.versionManager = versionManager;
    }

    public boolean doRelevantClausesFitFilterForm(ApplicationUser searcher, Query query, SearchContext searchContext)
    {
        // we simply assume that everything fits in the filter form.
        return true;
    }

    public void validateParams(ApplicationUser searcher, SearchContext searchContext, FieldValuesHolder fieldValuesHolder, I18nHelper i18nHelper, ErrorCollection errors)
    {
        // Nothing is validated unless the holder has an entry under this field's ID.
        if (fieldValuesHolder.containsKey(customField.getId()))
        {
        	logger.debug("fieldValuesHolder contains key for {}", customField.getId());
            CustomFieldParams customFieldParams = (CustomFieldParams) fieldValuesHolder.get(customField.getId());

            // we have to finally deal with the actual params
            Collection<String> values = customFieldParams.getValuesForKey(null);

            if (values != null && !values.isEmpty())
            {
                // Only the first submitted value is checked; any others are ignored here.
                String rawBundleId = values.iterator().next();

                BundleImp bundle = null;
                try 
                {
                	// An existing ID returns with no error. An ID that parses but gives null
                	// leaves bundle null and reports an error. A NotFoundException or non-numeric
                	// text falls back to a name lookup, so "42" may still match a bundle named
                	// "42".
                	int bundleId = Integer.valueOf(rawBundleId);
                	
                	if(bundleService.getBundle(bundleId) != null)
                		return;
                } 
                catch (NumberFormatException | NotFoundException ex)
                {
                	// number format exception means we'll search by name
                	bundle = bundleService.getBundle(rawBundleId);
                }
                
            	if(bundle==null) {
                    // Not possible to get the bundle from the data provider.
                	logger.debug("Can't find bundle for {}", rawBundleId);
                    // The error is keyed by the field ID so it is shown against this field.
                    errors.addError(customField.getId(), "Can't find bundle");
            	} else {
            		logger.debug("Found bundle:{} for {}", bundle.getId(), rawBundleId);
            	}
            }
        }
    }


    /**
     * Convert the unbounded query bundle name values (either bundle numeric ID or bundle name) to
     * bundle display strings after lookup from the {@link BundleService}.
     * Returns null when no values remain.
     */
    @Override
    protected Clause getClauseFromParams(ApplicationUser searcher, CustomFieldParams customFieldParams)
    {
    	Collection<String> valuesForNullKey = customFieldParams.getValuesForNullKey();
        // These two values are removed from the submitted values before resolving, so a submission
        // of only "-1" or "" gives no clause.
        valuesForNullKey.removeAll(CollectionBuilder.newBuilder("-1", "").asCollection());

        if (!valuesForNullKey.isEmpty())
        {
            List<String> resolvedBundleNameList = new ArrayList<String>(valuesForNullKey.size());
            // Built with only the version manager, since only display strings are needed here.
            BundleNameFormatter formatter = new BundleNameFormatter(versionManager, null, null);
            
            for (String value : valuesForNullKey)
            {
            	// Defaults to the raw value, so text matching no bundle, e.g. "Unknown", goes into
            	// the clause as typed.
            	String resolvedBundleName = value;
            	try 
                {
	            	// Attempt to convert as an ID
	            	int bundleID = Integer.parseInt(value);
	            	// Numeric text is tried as an ID first; a NotFoundException drops into the
	            	// catch, which retries the same text as a name.
	            	Bundle bundle = bundleService.getBundle(bundleID);
					if(bundle!=null)
	            		resolvedBundleName = formatter.getDisplayString(bundleService.toBundleImp(bundle));
                } 
                catch (NumberFormatException | NotFoundException ex)
                {
                	// number format exception means we'll search by name
                	// attempt to convert as name
	            	BundleImp bundle = bundleService.getBundle(value);
            		if(bundle!=null)
	            		resolvedBundleName = formatter.getDisplayString(bundle);
                }
            	// One entry per submitted value, resolved or not.
            	resolvedBundleNameList.add(resolvedBundleName);
            }

            if (!(resolvedBundleNameList.size()>0))
                return null;

            // Every resolved string becomes a value of a single clause under the field's JQL name.
            return new TerminalClauseImpl(getClauseName(searcher, clauseNames), resolvedBundleNameList.toArray(new String[0]));
        }
        else
        {
            // No values remain, so no clause is produced for this field.
            return null;
        }
    }
}
