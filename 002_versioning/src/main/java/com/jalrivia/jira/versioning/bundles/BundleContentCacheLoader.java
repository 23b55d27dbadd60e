/*
 * Fills an Atlassian cache keyed by bundle id with that bundle's content entries. On a cache miss
 * the cache calls load, which goes through loadComponents to the service's loadComponentsOfBundle,
 * so the cached list is whatever that service method returns.
 */
package com.jalrivia.jira.versioning.bundles;

import com.atlassian.cache.CacheLoader;
import com.jalrivia.jira.versioning.BundleContentImp;

import java.util.List;

import javax.annotation.Nonnull;

class BundleContentCacheLoader implements CacheLoader<Integer, List<BundleContentImp>> {

    @Nonnull
    public List<BundleContentImp> loadComponents(@Nonnull Integer bundleId) {
        return this.bundleService.loadComponentsOfBundle(bundleId);
    }

    BundleContentCacheLoader(BundleServiceImp bundleServiceImp) {
        this.bundleService = bundleServiceImp;
    }

    @Override
    @Nonnull
    public List<BundleContentImp> load(@Nonnull Integer bundleId) {
        return this.loadComponents(bundleId);
    }

    final BundleServiceImp bundleService;
}
