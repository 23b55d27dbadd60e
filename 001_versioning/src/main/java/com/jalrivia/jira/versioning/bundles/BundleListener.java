/*
 * Callbacks for bundle additions, deletions and updates, each receiving the affected bundle.
 */
package com.jalrivia.jira.versioning.bundles;

import com.jalrivia.jira.versioning.BundleImp;

public interface BundleListener {
    void bundleAdded(BundleImp imp);
    void bundleDeleted(BundleImp imp);
    void bundleUpdated(BundleImp imp);
}
