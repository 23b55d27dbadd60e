/*
 * Declares the bundle operations that the REST resource, the JQL function and the issue-level
 * field and grouper depend on. These cover lookup by id, name, version or project, creation,
 * cloning, update and deletion, the component-version entries inside a bundle, validation results,
 * release progress, listener registration and cache invalidation.
 */
package com.jalrivia.jira.versioning.bundles;

import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.project.version.Version;
import com.jalrivia.jira.versioning.Bundle;
import com.jalrivia.jira.versioning.BundleContent;
import com.jalrivia.jira.versioning.BundleContentImp;
import com.jalrivia.jira.versioning.BundleImp;
import com.jalrivia.jira.versioning.DontObfuscateMethods;
import com.jalrivia.jira.versioning.Errors;
import com.jalrivia.jira.versioning.data.ReleaseProgress;

import java.util.Collection;
import java.util.List;

import javax.annotation.Nonnull;

import net.java.ao.Query;

@DontObfuscateMethods
public interface BundleService {
    BundleContent[] getBundleContentWithVersion(long versionId);

    Bundle[] getBundlesWithVersion(long versionId);

    Bundle getBundleFromVersion(Long versionId);

    BundleContent updateBundleContent(BundleContentImp content);

    BundleImp cloneBundle(Bundle bundle);

    List<BundleImp> getAllBundles(Long projectId);

    void deleteBundle(int bundleId);

    /**
     * Callers in this package catch NotFoundException around this call to detect a missing bundle.
     */
    Bundle getBundle(int bundleId);

    BundleImp addVersionedBundle(String name, Version version);

    BundleImp addBundle(BundleImp bundle, boolean synchronizeToProjectVersion);

    BundleImp getBundle(String name);

    List<BundleImp> getBundles(String name);

    List<BundleImp> getBundlesForVersion(long versionId);

    /**
     * Declared non-null, so callers can iterate the result without a null check.
     */
    @Nonnull
    List<BundleImp> getBundles(BundleNameFormatter formatter, Collection<Version> versions, Collection<ProjectComponent> components);

    BundleImp updateBundle(BundleImp bundle, boolean synchronizeToProjectVersion);

    BundleContentImp addComponentVersionToBundle(int bundleId, int componentVersionId);

    BundleContentImp addContentToBundle(BundleContentImp content);

    List<BundleImp> getAllBundles();

    List<BundleContentImp> getComponentsOfBundle(int bundleId);

    void removeContentFromBundle(int contentId);

    List<BundleImp> getBundlesFromQuery(Query query);

    BundleImp toBundleImp(Bundle bundle);

    BundleContent getBundleContent(int contentId);

    /**
     * The REST resource answers 400 whenever the returned Errors is non-empty, so an empty result
     * lets the content be stored.
     */
    Errors validateBundleContent(BundleContentImp content);

    /**
     * Same contract as validateBundleContent: a non-empty result makes the resource reject the
     * bundle with 400.
     */
    Errors validateBundle(BundleImp bundle);

    Bundle[] getBundlesWithName(String name);

    BundleContent[] getBundleContent(long componentId, long versionId);

    void addBundleListener(BundleListener listener);

    void removeBundleListener(BundleListener listener);

    /**
     * Whole-bundle progress; the resource keys these values by bundle id.
     */
    ReleaseProgress getReleaseProgress(int bundleId);

    /**
     * Progress for one component and version pair; the resource calls it once per content entry.
     */
    ReleaseProgress getComponentVersionReleaseProgress(long componentId, long versionId);

    void invalidateAllCaches();
}
