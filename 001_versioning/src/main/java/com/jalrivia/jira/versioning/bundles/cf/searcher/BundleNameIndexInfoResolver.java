/*
 * Turns search values into the strings the index holds for this field, which are bundle ids as
 * decimal text. A string that parses as an int is treated only as an id. Any other string is tried
 * as an exact bundle name first, then again after cutting a trailing parenthesised part or
 * trimming whitespace. Values that match no bundle give an empty list instead of an error.
 */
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

public class BundleNameIndexInfoResolver implements IndexInfoResolver<BundleImp>
{
    private static final Logger log = LoggerFactory.getLogger(BundleNameIndexInfoResolver.class);

    private final BundleService bundleService;

    BundleNameIndexInfoResolver(BundleService bundleService) {
        this.bundleService = bundleService;
    }

    @Override
    public List<String> getIndexedValues(String rawValue) {
        try {
            // Example: "12" becomes getIndexedValues(12L). A numeric string is never tried as a
            // name.
            int bundleId = Integer.parseInt(rawValue);
            return getIndexedValues((long) bundleId);
        } catch (NumberFormatException e) {
            return getIndexedValueUsingBundleName(rawValue);
        }
    }

    @NotNull
    private List<String> getIndexedValueUsingBundleName(String rawValue) {
        List<String> result = new ArrayList<>();
        // The exact name is tried before the fallbacks below.
        BundleImp bundle = bundleService.getBundle(rawValue);
        if (bundle != null) {
            log.debug("Found bundle:{} for value:{}", bundle.getId(), rawValue);
            result.add(String.valueOf(bundle.getId()));
        } else {
            // Example: "Core (2.1)" is cut at the last '(' and trimmed, so the lookup uses "Core".
            int versionIndex = rawValue.lastIndexOf('(');
            if (versionIndex > -1) {
                bundle = bundleService.getBundle(rawValue.substring(0, versionIndex).trim());
            } else {
                // Without a parenthesis only surrounding whitespace is removed, so " Core " is
                // looked up as "Core".
                bundle = bundleService.getBundle(rawValue.trim());
            }
            if (bundle != null) {
                log.debug("Found bundle:{} for value:{}", bundle.getId(), rawValue);
                result.add(String.valueOf(bundle.getId()));
            } else {
                log.debug("Can't find a bundle for value:{}", rawValue);
            }
        }
        return result;
    }

    @Override
    public List<String> getIndexedValues(Long rawValue) {
        List<String> result = new ArrayList<>();
        try {
            // The long is narrowed to an int for the lookup; a NotFoundException is logged as a
            // warning and gives an empty list.
            Bundle bundle = bundleService.getBundle(rawValue.intValue());
            if (bundle != null) {
                log.debug("Found bundle:{} for value:{}", bundle.getID(), rawValue);
                result.add(String.valueOf(bundle.getID()));
            } else {
                log.debug("Can't find a bundle for value:{}", rawValue);
            }
        } catch (NotFoundException e) {
            log.warn("Can't find bundle", e);
        }
        return result;
    }

    @Override
    public String getIndexedValue(BundleImp bundleImp)
    {
        log.debug("Get Indexed value for:{}", bundleImp == null ? "null" : bundleImp.getId());
        // The id is returned as plain decimal text, the same form the indexer writes.
        return String.valueOf(bundleImp.getId());
    }
}
