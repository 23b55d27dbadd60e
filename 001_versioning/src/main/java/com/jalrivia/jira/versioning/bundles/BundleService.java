/*
 * Contract for storing and querying bundles and their content entries, each entry pairing a
 * component with a version. Lookups cover names, versions, projects and Active Objects queries.
 * Validation returns Errors, release progress comes from issue searches, and the contract also
 * covers listener registration and cache clearing. Several id-based lookups and mutations declare
 * NotFoundException, while the list and name lookups do not.
 */
package com.jalrivia.jira.versioning.bundles;

import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.project.version.Version;
import com.jalrivia.jira.versioning.Bundle;
import com.jalrivia.jira.versioning.BundleContent;
import com.jalrivia.jira.versioning.BundleContentImp;
import com.jalrivia.jira.versioning.BundleImp;
import com.jalrivia.jira.versioning.DontObfuscateMethods;
import com.jalrivia.jira.versioning.Errors;
import com.jalrivia.jira.versioning.NotFoundException;
import com.jalrivia.jira.versioning.data.ReleaseProgress;

import java.util.Collection;
import java.util.List;

import javax.annotation.Nonnull;

import net.java.ao.Query;

@DontObfuscateMethods
public interface BundleService {

    BundleContent[] getBundleContentWithVersion(final long versionId);

    Bundle[] getBundlesWithVersion(final long versionId);

    /**
     * Declares NotFoundException, unlike the array and list lookups by version.
     */
    Bundle getBundleFromVersion(final Long versionId) throws NotFoundException;

    BundleContent updateBundleContent(BundleContentImp newBundleContent) throws NotFoundException;

    BundleImp cloneBundle(Bundle bundle) throws NotFoundException;

    List<BundleImp> getAllBundles(Long projectId);

    void deleteBundle(int id) throws NotFoundException;

    Bundle getBundle(int bundleId) throws NotFoundException;

    BundleImp addVersionedBundle(String bundleName, Version version);

    BundleImp addBundle(BundleImp bundle, boolean synchronizeToProjectVersion);

    BundleImp getBundle(String bundleName);

    List<BundleImp> getBundles(String name);

    List<BundleImp> getBundlesForVersion(long versionId);

    @Nonnull
    List<BundleImp> getBundles(BundleNameFormatter formatter, Collection<Version> versions, Collection<ProjectComponent> components);

    BundleImp updateBundle(BundleImp newBundle, boolean synchronizeToProjectVersion) throws NotFoundException;

    BundleContentImp addComponentVersionToBundle(int bundleId, int componentVersionId) throws NotFoundException;

    BundleContentImp addContentToBundle(BundleContentImp newBundleContent) throws NotFoundException;

    /**
     * Unscoped counterpart of getAllBundles(Long). BundleResource uses it when no project
     * resolves.
     */
    List<BundleImp> getAllBundles();

    List<BundleContentImp> getComponentsOfBundle(int bundleId);

    void removeContentFromBundle(int contentId) throws NotFoundException;

    List<BundleImp> getBundlesFromQuery(Query query);

    BundleImp toBundleImp(Bundle bundle);

    BundleContent getBundleContent(int id) throws NotFoundException;

    /**
     * BundleResource treats a non-empty result as rejection and returns it as the body of a 400
     * response.
     */
    Errors validateBundleContent(BundleContentImp newCV);

    Errors validateBundle(BundleImp bundle);

    Bundle[] getBundlesWithName(String name);

    BundleContent[] getBundleContent(final long componentId, final long versionId);

    /**
     * Registers a BundleListener; removeBundleListener below takes one back out.
     */
    void addBundleListener(BundleListener listener);

    void removeBundleListener(BundleListener listener);

    /**
     * Declares SearchException, since progress is computed through issue searches.
     */
    ReleaseProgress getReleaseProgress(int bundleId) throws SearchException;

    ReleaseProgress getComponentVersionReleaseProgress(long componentId, long versionId) throws SearchException;

    /**
     * Clears every cache kept behind this service.
     */
    void invalidateAllCaches();
}
