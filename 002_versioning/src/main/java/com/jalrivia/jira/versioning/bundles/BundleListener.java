/*
 * A callback for bundles being added, updated or removed; each method receives the affected
 * bundle.
 */
package com.jalrivia.jira.versioning.bundles;

import com.jalrivia.jira.versioning.BundleImp;

public interface BundleListener {

    void onAdded(BundleImp addedBundle);
    void onUpdated(BundleImp updatedBundle);
    void onRemoved(BundleImp removedBundle);
}
