/*
 * Maps the bundle ids stored in the search index to labelled BundleImp objects for issue
 * statistics. It orders the groups by bundle name, and turns each group back into the formatter's
 * display string to use as its search value.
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
    private static final Logger logger = LoggerFactory.getLogger(BundleNameStatisticsMapper.class);
    private final BundleService bundleService;
    private final BundleNameFormatter bundleNameFormatter;

    BundleNameStatisticsMapper(CustomField customField, BundleService bundleService, BundleNameFormatter bundleNameFormatter) 
    {
        super(customField);
        this.bundleService = bundleService;
        this.bundleNameFormatter = bundleNameFormatter;
    }
    
    @Override
    protected String getSearchValue(Object key)
    {
        logger.debug("getSearchValue:{}", key);
        // The key is cast to BundleImp, so a key of any other type throws ClassCastException.
        BundleImp bundle = (BundleImp)key;
        return bundleNameFormatter.getDisplayString(bundle);
    }
    
    @Override
    public Comparator getComparator()
    {
        // Null keys sort after every bundle. Two bundles compare by name with case-sensitive
        // String.compareTo, so "Zeta" sorts before "alpha".
        return (o1, o2) -> 
        {
            if (o1 == null && o2 == null)
            {
                return 0;
            }
            if (o1 == null)
            {
                return 1;
            }
            if (o2 == null)
            {
                return -1;
            }
            return ((BundleImp)o1).getBundleName().compareTo(((BundleImp)o2).getBundleName());
        };
    }
    
    @Override
    public Object getValueFromLuceneField(String documentValue)
    {
        // A null or empty document value gives null.
        if (documentValue != null && !"".equals(documentValue))
        {
            // The Document value will be the bundle Id
            final int id = Integer.parseInt(documentValue);
            // The parse above is not guarded, so a non-numeric value throws NumberFormatException
            // out of this method, and ids of zero or below return null. For "17", bundle 17 is
            // fetched and given its display string.
            if (id > 0)
            {
                try 
                {
                    BundleImp bundle = new BundleImp(bundleService.getBundle(id));
                    bundle.setDisplayString(bundleNameFormatter.getDisplayString(bundle));
                    if (logger.isDebugEnabled())
                    {
                        logger.debug("Document value:{} corresponds to bundle:{}", documentValue, bundle);
                    }
                    return bundle;
                } 
                catch (NotFoundException e)
                {
                    // An indexed id with no bundle behind it is logged as an error and treated
                    // like an empty value.
                    logger.error("Indexes may be corrupt - unable to retrieve bundle with id '" + id + "'.");
                    return null;
                }
            }           
        }
        return null;
    }
}
