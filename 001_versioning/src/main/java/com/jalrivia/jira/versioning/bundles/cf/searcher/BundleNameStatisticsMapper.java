/*
 * Maps bundle field values for statistics and sorting. Index text is turned back into a bundle
 * with its display string set, a bundle becomes the formatter's display string for search links,
 * and values are compared by bundle name with nulls last. Text for an id that no longer resolves,
 * or an id of zero or below, maps to null.
 */
package com.jalrivia.jira.versioning.bundles.cf.searcher;

import com.atlassian.jira.issue.customfields.statistics.AbstractCustomFieldStatisticsMapper;
import com.atlassian.jira.issue.fields.CustomField;
import com.jalrivia.jira.versioning.BundleImp;
import com.jalrivia.jira.versioning.NotFoundException;
import com.jalrivia.jira.versioning.bundles.BundleNameFormatter;
import com.jalrivia.jira.versioning.bundles.BundleService;

import java.util.Comparator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BundleNameStatisticsMapper extends AbstractCustomFieldStatisticsMapper
{
    private final static Logger log = LoggerFactory.getLogger(BundleNameStatisticsMapper.class);
    private final BundleService bundleService;
    private final BundleNameFormatter bundleNameFormatter;

    BundleNameStatisticsMapper(final CustomField customField, BundleService bundleService, BundleNameFormatter bundleNameFormatter)
    {
        super(customField);
        this.bundleService = bundleService;
        this.bundleNameFormatter = bundleNameFormatter;
    }

    @Override
    protected String getSearchValue(final Object value)
    {
        log.debug("getSearchValue:{}", value);
        // The value is cast to a bundle, so a value of any other type throws ClassCastException.
        return bundleNameFormatter.getDisplayString((BundleImp) value);
    }

    @Override
    @SuppressWarnings("unchecked")
    public Comparator getComparator()
    {
        return (x, y) -> {
            if (x == null && y == null) return 0;
            // Nulls sort after every non-null value, and two nulls count as equal.
            if (x == null) return 1;
            if (y == null) return -1;

            // Non-null values are ordered by the natural order of their bundle names.
            return ((BundleImp)x).getBundleName().compareTo(((BundleImp)y).getBundleName());
        };
    }

    @Override
    public Object getValueFromLuceneField(String docValue)
    {
        if (docValue == null || "".equals(docValue))
        {
            return null;
        }

        // The text is expected to be the decimal id the indexer writes; non-numeric text throws
        // NumberFormatException.
        final int bundleId = Integer.parseInt(docValue);
        // Ids of zero or below return null without a lookup.
        if (bundleId > 0)
        {
            try
            {
                BundleImp bundle = new BundleImp(bundleService.getBundle(bundleId));
                bundle.setDisplayString(bundleNameFormatter.getDisplayString(bundle));
                if (log.isDebugEnabled())
                    log.debug("Document value:{} corresponds to bundle:{}", docValue, bundle);
                return bundle;
            }
            catch (final NotFoundException ex)
            {
                // A bundle that is missing for an indexed id is logged as an error, and null is
                // returned so statistics can continue.
                log.error("Indexes may be corrupt - unable to retrieve bundle with id '" + bundleId + "'.");
                return null;
            }
        }
        return null;
    }
}
