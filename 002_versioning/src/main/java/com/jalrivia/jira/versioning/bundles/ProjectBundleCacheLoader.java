/*
 * Fills an Atlassian cache keyed by project id with that project's bundles. On a cache miss the
 * cache calls load, which goes through loadBundlesForProject to the service's
 * getBundlesForProject, so the cached list is exactly what that method returns.
 */
package com.jalrivia.jira.versioning.bundles;

import com.atlassian.cache.CacheLoader;
import com.jalrivia.jira.versioning.BundleImp;

import java.util.List;

import javax.annotation.Nonnull;

class ProjectBundleCacheLoader implements CacheLoader<Long, List<BundleImp>> {

    @Nonnull
    public List<BundleImp> loadBundlesForProject(@Nonnull Long projectId) {
        return this.bundleService.getBundlesForProject(projectId);
    }

    ProjectBundleCacheLoader(BundleServiceImp bundleServiceImp) {
        this.bundleService = bundleServiceImp;
    }

    @Override
    @Nonnull
    public List<BundleImp> load(@Nonnull Long projectId) {
        return this.loadBundlesForProject(projectId);
    }

    final BundleServiceImp bundleService;
}
