package com.jalrivia.jira.versioning.bundles.cf.searcher;

import com.atlassian.jira.jql.resolver.IndexInfoResolver;
import com.jalrivia.jira.versioning.Bundle;
import com.jalrivia.jira.versioning.BundleImp;
import com.jalrivia.jira.versioning.NotFoundException;
import com.jalrivia.jira.versioning.bundles.BundleService;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Maps JQL values to the indexed form of a bundle, its ID as a decimal string. Each lookup yields
 * at most one entry, and an empty list means nothing can match.
 */
public class BundleNameIndexInfoResolver implements IndexInfoResolver<BundleImp> {

    private static final Logger logger = LoggerFactory.getLogger(BundleNameIndexInfoResolver.class);

	private final BundleService bundleService;

    BundleNameIndexInfoResolver(BundleService bundleService)
    {
        this.bundleService = bundleService;
    }

    public List<String> getIndexedValues(String rawBundleId)
    {
    	try {
        	// Strings that are not ints, including numbers beyond int range, are treated as names.
        	return getIndexedValues(Long.valueOf(Integer.parseInt(rawBundleId)));
    	} catch(NumberFormatException nfe) {
	        // if you can't get a sensible int from the String assume the user actually specified a bundleName
	        return indexBundleByName(rawBundleId);
    	}
    }

	@NotNull
	private List<String> indexBundleByName(String rawBundleName) {
		List<String> result = new ArrayList<String>();
	
		BundleImp bundle = bundleService.getBundle(rawBundleName);		
		if(bundle!=null) {
			logger.debug("Found bundle:{} for value:{}", bundle.getId(), rawBundleName);
			result.add(String.valueOf(bundle.getId()));
		} else {
			// If the value could not be found, it might be an Bundle string from my velocity/javascript
			// code which looks like "bundleName (numerical id)", just in case try searching for bundleName
			int valueEndIdx = rawBundleName.lastIndexOf('(');
			if(valueEndIdx > -1) {
				// modify value to just be bundleName
				String bundleName = rawBundleName.substring(0, valueEndIdx).trim();
		    	bundle = bundleService.getBundle(bundleName);
			} else {
				bundle = bundleService.getBundle(rawBundleName.trim());
			}
				
	    	if(bundle != null) {
				logger.debug("Found bundle:{} for value:{}", bundle.getId(), rawBundleName);
				result.add(String.valueOf(bundle.getId()));
	    	} else {
	    		logger.debug("Can't find a bundle for value:{}", rawBundleName);
	    	}
		}
		return result;
	}

    public List<String> getIndexedValues(Long rawBundleId)
    {
        List<String> result = new ArrayList<String>();
        try 
        {
        	Bundle bundle = bundleService.getBundle(rawBundleId.intValue());
        	
        	if(bundle!=null) {
        		logger.debug("Found bundle:{} for value:{}", bundle.getID(), rawBundleId);
        		result.add(String.valueOf(bundle.getID()));
	        } else {
        		logger.debug("Can't find a bundle for value:{}", rawBundleId);
	        }
        } 
        catch (NotFoundException ex)
        {
            // Bundle doesn't exist so there can't be any matches to this search.
            logger.warn("Can't find bundle", ex);
        }
        
        return result;
    }

    public String toIndexedString(BundleImp bundle)
    {
    	logger.debug("Get Indexed value for:{}", bundle==null ? "null" : bundle.getId());
    	// The bundle must be non-null.
    	return String.valueOf(bundle.getId());
    }

    public String getIndexedValue(BundleImp bundle)
    {
        return toIndexedString(bundle);
    }
}
