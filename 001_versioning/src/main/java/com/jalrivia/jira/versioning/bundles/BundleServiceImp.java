/*
 * Stores bundles and their contents through ActiveObjects and serves them through two cluster
 * caches. A bundle is a project-scoped row with an optional version, dates, released and archived
 * flags and a description; each content row pairs a component id with a version id under a bundle
 * id. Project bundle lists and per-bundle content lists load lazily from the database and are
 * evicted after each write, while Jira version, component and project events detach, delete or
 * evict the rows that depend on them. Writes run in Txn transactions, often nested, and registered
 * listeners are told of each add, update and delete before the commit.
 */
package com.jalrivia.jira.versioning.bundles;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.cache.Cache;
import com.atlassian.cache.CacheLoader;
import com.atlassian.cache.CacheManager;
import com.atlassian.cache.CacheSettings;
import com.atlassian.cache.CacheSettingsBuilder;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.bc.project.component.ProjectComponentManager;
import com.atlassian.jira.datetime.DateTimeFormatter;
import com.atlassian.jira.datetime.DateTimeStyle;
import com.atlassian.jira.event.ProjectDeletedEvent;
import com.atlassian.jira.event.ProjectUpdatedEvent;
import com.atlassian.jira.event.bc.project.component.ProjectComponentDeletedEvent;
import com.atlassian.jira.event.bc.project.component.ProjectComponentUpdatedEvent;
import com.atlassian.jira.event.project.VersionDeleteEvent;
import com.atlassian.jira.event.project.VersionMergeEvent;
import com.atlassian.jira.event.project.VersionReleaseEvent;
import com.atlassian.jira.event.project.VersionUpdatedEvent;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.jql.builder.JqlClauseBuilder;
import com.atlassian.jira.jql.builder.JqlQueryBuilder;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.project.version.VersionManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.transaction.Transaction;
import com.atlassian.jira.transaction.Txn;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.Predicate;
import com.atlassian.query.operand.FunctionOperand;
import com.atlassian.query.operator.Operator;
import com.atlassian.sal.api.message.I18nResolver;
import com.jalrivia.jira.versioning.Bundle;
import com.jalrivia.jira.versioning.BundleContent;
import com.jalrivia.jira.versioning.BundleContentImp;
import com.jalrivia.jira.versioning.BundleImp;
import com.jalrivia.jira.versioning.CmpVersionMapping;
import com.jalrivia.jira.versioning.CmpVersionMappingService;
import com.jalrivia.jira.versioning.Errors;
import com.jalrivia.jira.versioning.NotFoundException;
import com.jalrivia.jira.versioning.avatar.AvatarService;
import com.jalrivia.jira.versioning.componentversions.CmpVersionMappingCacheKey;
import com.jalrivia.jira.versioning.data.CmpVersionUpdateInfo;
import com.jalrivia.jira.versioning.data.ReleaseProgress;
import com.jalrivia.jira.versioning.data.UserWithAvatar;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import javax.annotation.Nonnull;

import net.java.ao.DBParam;
import net.java.ao.Query;
import net.java.ao.RawEntity;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;

/**
 * Hooks into the Spring lifecycle: afterPropertiesSet registers for Jira events and hands this
 * instance to the mapping service, and destroy unregisters and then empties both caches.
 */
public class BundleServiceImp implements BundleService, InitializingBean, DisposableBean {
    private static final Logger log = LoggerFactory.getLogger(BundleServiceImp.class);
    private final JiraAuthenticationContext authenticationContext;
    private final CmpVersionMappingService mappingService;
    private final ProjectComponentManager componentManager;
    private final ActiveObjects activeObjects;
    private final AvatarService avatarService;
    private final ProjectManager projectManager;
    private final I18nResolver i18nResolver;
    private final EventPublisher eventPublisher;
    private final VersionManager versionManager;
    private final DateTimeFormatter dateTimeFormat;
    private final SearchService searchService;
    /**
     * Listeners called from addBundle, updateBundle, deleteBundle and releaseBundle, in each case
     * inside the open transaction and before commit; the list is changed only through
     * addBundleListener and removeBundleListener.
     */
    private final List<BundleListener> bundleListeners = new ArrayList<>();
    /**
     * Keyed by project id; each value holds that project's bundles, newest first (ID DESC),
     * already converted and carrying display strings, and is loaded by getAllBundlesFromDB on a
     * miss.
     */
    private Cache<Long, List<BundleImp>> projectBundleCache;
    /**
     * Keyed by bundle id; each value holds content enriched with component and version names,
     * mapping data and lead, and orphan rows are dropped (and deleted) while it loads.
     */
    private Cache<Integer, List<BundleContentImp>> bundleContentCache;

    public BundleServiceImp(JiraAuthenticationContext authenticationContext, CmpVersionMappingService cmService, ProjectComponentManager componentManager,
            ActiveObjects activeObjects, AvatarService avatarService, ProjectManager projectManager,
            I18nResolver i18nResolver, EventPublisher eventPublisher, CacheManager cacheManager,
            VersionManager versionManager, DateTimeFormatter dateTimeFormat, SearchService searchService) {
        this.authenticationContext = authenticationContext;
        mappingService = cmService;
        this.componentManager = componentManager;
        this.activeObjects = activeObjects;
        this.avatarService = avatarService;
        this.projectManager = projectManager;
        this.i18nResolver = i18nResolver;
        this.eventPublisher = eventPublisher;
        this.versionManager = versionManager;
        this.dateTimeFormat = dateTimeFormat;
        this.searchService = searchService;
        // The caches are built in the constructor, so they already exist before any event handler
        // or service method can reach them.
        createCaches(cacheManager);
    }

    private void createCaches(CacheManager cacheManager) {
        // The context class loader is switched to the plugin's own loader only while the caches
        // are created, and the finally block puts the previous loader back even if getCache
        // throws.
        ClassLoader previous = Thread.currentThread().getContextClassLoader();
        try {
            Thread.currentThread().setContextClassLoader(CmpVersionMappingCacheKey.class.getClassLoader());

            // Both caches share these settings: remote, replicated by invalidation so other nodes
            // drop their entries instead of receiving values, at most 1000 entries each, and an
            // entry expires 60 minutes after its last access.
            CacheSettings cacheSettings = new CacheSettingsBuilder().remote().replicateViaInvalidation().
                    maxEntries(1000).expireAfterAccess(60, TimeUnit.MINUTES).build();
            // A get on an absent project id runs this loader, so getAllBundles(projectId) returns
            // a list read from the database instead of null.
            projectBundleCache = cacheManager.getCache("com.jalrivia.cbsv.projectBundleCache",
                    new CacheLoader<Long, List<BundleImp>>() {
                        @Override
                        @Nonnull
                        public List<BundleImp> load(@Nonnull Long projectId) {
                            return getAllBundlesFromDB(projectId);
                        }
                    }, cacheSettings);
            // A get on an absent bundle id runs getComponentsOfBundleFromDB, which can delete
            // orphan content rows as a side effect of being read.
            bundleContentCache = cacheManager.getCache("com.jalrivia.cbsv.bundleContentCache",
                    new CacheLoader<Integer, List<BundleContentImp>>() {
                        @Override
                        @Nonnull
                        public List<BundleContentImp> load(@Nonnull Integer key) {
                            return getComponentsOfBundleFromDB(key);
                        }
                    }, cacheSettings);
        } finally {
            Thread.currentThread().setContextClassLoader(previous);
        }
        // Registration comes after both caches are assigned, so no event handler can run against
        // an unset cache field.
        eventPublisher.register(this);
        log.debug("Created caches");
    }

    /**
     * Unregistering comes first, so no event can refill or evict the caches while they are being
     * emptied.
     */
    public void destroy() {
        eventPublisher.unregister(this);
        bundleContentCache.removeAll();
        projectBundleCache.removeAll();
    }

    // basic bundle ops
    @Override
    public BundleContent[] getBundleContentWithVersion(long versionId) {
        // Goes straight to the database and skips bundleContentCache, returning the raw entities
        // whose VERSION_ID matches.
        return activeObjects.find(BundleContent.class, Query.select().where("VERSION_ID = ?", versionId));
    }

    @Override
    public Bundle[] getBundlesWithVersion(long versionId) {
        return activeObjects.find(Bundle.class, Query.select().where("VERSION_ID = ?", versionId));
    }

    private void deleteBundleContentContainingVersion(Long versionId) {
        // The predicate matches rows whose version equals versionId; a null versionId matches no
        // row, so nothing is deleted.
        deleteBundleContent(bundleContentImp -> versionId != null && versionId.equals(bundleContentImp.getVersionId()));
    }

    @Override
    public Bundle getBundleFromVersion(Long versionId) throws NotFoundException {
        // When several bundles share the version, the first row the database returns wins, because
        // the query has no ordering.
        return returnFirstBundleOrThrowError(
                Query.select().where("VERSION_ID = ?", versionId));
    }

    @Override
    public BundleContent updateBundleContent(BundleContentImp newBundleContent) throws NotFoundException {
        // Only the version and component ids are copied onto the stored row; its bundle id is left
        // as it is. getBundleContent throws NotFoundException unless exactly one row has the id,
        // and the finally block then rolls back.
        Transaction tx = Txn.begin();
        try {
            BundleContent existingBundleContent = getBundleContent(newBundleContent.getId());
            existingBundleContent.setVersionId(newBundleContent.getVersionId());
            existingBundleContent.setComponentId(newBundleContent.getComponentId());
            existingBundleContent.save();
            // The cache entry is evicted under the bundle id carried by newBundleContent, so the
            // next getComponentsOfBundle for it reloads names and mapping data.
            bundleContentCache.remove(newBundleContent.getBundleId());
            tx.commit();
            return existingBundleContent;
        } finally {
            tx.finallyRollbackIfNotCommitted();
        }
    }

    /**
     * Walks every bundle of every project, read from the database by getAllBundles, and each
     * bundle's cached content, then removes each matching row one at a time; the cost grows with
     * the total number of content rows.
     */
    private void deleteBundleContent(Predicate<BundleContentImp> filter) {
        Transaction tx = Txn.begin();
        try {
            //delete bundle content matching the filter
            List<BundleImp> allBundles = getAllBundles();
            for (BundleImp bundleImp : allBundles) {
                // On a cache miss this loads through getComponentsOfBundleFromDB, which already
                // deletes rows whose version or component has gone.
                List<BundleContentImp> componentsOfBundle = getComponentsOfBundle(bundleImp.getId());
                for (BundleContentImp bundleContentImp : componentsOfBundle) {
                    if (filter.evaluate(bundleContentImp)) {
                        try {
                            // removeContentFromBundle opens its own nested transaction; a
                            // NotFoundException is only logged, so the scan carries on with the
                            // remaining rows.
                            removeContentFromBundle(bundleContentImp.getId());
                        } catch (NotFoundException e) {
                            log.error("Can not remove bundle content:" + bundleContentImp.getId() + " from bundle:" + bundleImp.getId());
                        }
                        // The entry is evicted under the outer loop's bundle id after each matched
                        // row, in addition to the eviction inside removeContentFromBundle.
                        bundleContentCache.remove(bundleImp.getId());
                    }
                }
            }
            tx.commit();
        } finally {
            tx.finallyRollbackIfNotCommitted();
        }
    }

    @Override
    public BundleImp cloneBundle(Bundle bundle) throws NotFoundException {
        Transaction tx = Txn.begin();
        try {
            BundleImp bundleImp = new BundleImp(bundle);
            bundleImp.setBundleName("CLONE-" + bundleImp.getBundleName());
            BundleImp newBundleImp = addBundle(bundleImp, false);
            List<BundleContentImp> bundleContentList = getComponentsOfBundle(bundle.getID());
            for (BundleContentImp bundleContentImp : bundleContentList) {
                bundleContentImp = new BundleContentImp(bundleContentImp.getBundleId(), bundleContentImp.getVersionId(), bundleContentImp.getComponentId()); //a copy: the cached content of the original bundle stays as it is
                bundleContentImp.setId(-1); //create new bundle content
                // With the new bundle id set, addContentToBundle checks that the new bundle exists
                // before the copy is committed.
                bundleContentImp.setBundleId(newBundleImp.getId());
                addContentToBundle(bundleContentImp);
            }
            tx.commit();
            return newBundleImp;
        } finally {
            tx.finallyRollbackIfNotCommitted();
        }
    }

    @Override
    public BundleImp addVersionedBundle(String bundleName, Version version) {
        // The bundle is built from the name and the version and added without pushing its fields
        // onto the project version.
        BundleImp bundleImp = new BundleImp(bundleName, version);
        return addBundle(bundleImp, false);
    }

    @Override
    public BundleImp addBundle(BundleImp bundle, boolean synchronizeToProjectVersion) {
        // Order matters: the row is created and its fields copied, then caches are evicted, the
        // row is converted and listeners are told, and only then is it optionally synced and
        // committed. The project id is written only here, because updateAOBundle never changes it.
        Transaction tx = Txn.begin();
        try {
            log.debug("Adding New Bundle:{}", bundle);
            Bundle aoBundle = activeObjects.create(Bundle.class);
            aoBundle.setProjectId(bundle.getProjectId());
            updateAOBundle(aoBundle, bundle);
            // Besides this project's list, invalidateProjectBundleCache also empties the whole
            // content cache, not only this project's bundles.
            invalidateProjectBundleCache(bundle.getProjectId());
            // The returned value comes from the saved entity, so it holds the generated id and
            // freshly formatted date and name strings.
            BundleImp bundleImp = toBundleImp(aoBundle);
            bundleListeners.forEach(bundleListener -> bundleListener.bundleAdded(bundleImp));
            log.debug("Bundle is added successfully:{}", bundle.getId());
            // Syncing pushes the bundle's released and archived flags, dates and description onto
            // the project version tied to its version id.
            if (synchronizeToProjectVersion) {
                synchronizeBundleVersionToProjectVersion(aoBundle);
            }
            tx.commit();
            return bundleImp;
        } finally {
            tx.finallyRollbackIfNotCommitted();
        }
    }

    @Override
    public BundleImp updateBundle(BundleImp newBundle, boolean synchronizeToProjectVersion) throws NotFoundException {
        Transaction tx = Txn.begin();
        try {
            Bundle existingBundle = getBundle(newBundle.getId());
            updateAOBundle(existingBundle, newBundle);
            invalidateProjectBundleCache(newBundle.getProjectId());
            bundleListeners.forEach(bundleListener -> bundleListener.bundleUpdated(newBundle));
            if (synchronizeToProjectVersion) {
                synchronizeBundleVersionToProjectVersion(existingBundle);
            }
            tx.commit();
            return newBundle;
        } finally {
            tx.finallyRollbackIfNotCommitted();
        }
    }

    /**
     * Builds on the update info the mapping service gives for the bundle's version id; when that
     * is null nothing is written. Dates go across as epoch milliseconds, and null dates stay null.
     */
    private void synchronizeBundleVersionToProjectVersion(Bundle existingBundle) {
        CmpVersionUpdateInfo updateInfoFromProjectVersion = mappingService.getUpdateInfoFromProjectVersion(existingBundle.getVersionId());
        if (updateInfoFromProjectVersion != null) {
            updateInfoFromProjectVersion.setReleased(existingBundle.isReleased());
            updateInfoFromProjectVersion.setReleaseDate(existingBundle.getReleaseDate() == null ? null : existingBundle.getReleaseDate().getTime());
            updateInfoFromProjectVersion.setStartDate(existingBundle.getStartDate() == null ? null : existingBundle.getStartDate().getTime());
            updateInfoFromProjectVersion.setDescription(existingBundle.getDescription());
            updateInfoFromProjectVersion.setArchived(existingBundle.isArchived());
            mappingService.updateProjectVersion(updateInfoFromProjectVersion, existingBundle.getVersionId());
        }
    }

    @Override
    public BundleImp getBundle(String bundleName) {
        List<BundleImp> bundlesFromQuery = getBundles(bundleName);
        if (bundlesFromQuery.size() > 0) {
            return bundlesFromQuery.get(0);
        }
        return null;
    }

    @Override
    public List<BundleImp> getBundles(String bundleName) {
        Query query = Query.select().where("BUNDLE_NAME = ?", bundleName);
        return getBundlesFromQuery(query);
    }

    @Override
    public List<BundleImp> getBundlesForVersion(long versionId) {
        Query query = Query.select().where("VERSION_ID = ?", versionId);
        return getBundlesFromQuery(query);
    }

    @Nonnull
    @Override
    public List<BundleImp> getBundles(BundleNameFormatter bundleNameFormatter, Collection<Version> versions,
            Collection<ProjectComponent> components) {
        List<BundleImp> result = new ArrayList<>();
        if (components != null) {
            for (ProjectComponent component : components) {
                for (Version version : versions) {
                    BundleContent[] bundleContentArr = getBundleContent(component.getId(), version.getId());
                    // getBundleContent(long, long) returns null rather than an empty array when no
                    // row matches, hence this check.
                    if (bundleContentArr != null) {
                        try {
                            for (BundleContent bundleContent : bundleContentArr) {
                                Bundle bundle = getBundle(bundleContent.getBundleId());
                                addBundleToResult(result, bundle, bundleNameFormatter);
                            }
                        } catch (NotFoundException e) {
                        }
                    }
                }
            }
        }
        for (Version version : versions) {
            try {
                // Only the first bundle for the version is added; further bundles on that version
                // are reached only through content rows.
                Bundle bundle = getBundleFromVersion(version.getId());
                addBundleToResult(result, bundle, bundleNameFormatter);
            } catch (NotFoundException ignored) {
            }
        }
        return result;
    }

    private void addBundleToResult(List<BundleImp> result, Bundle bundle, BundleNameFormatter bundleNameFormatter) {
        // Every bundle is converted and formatted before the duplicate check, and result.contains
        // relies on BundleImp.equals, so the first occurrence keeps its position.
        BundleImp bundleImp = toBundleImp(bundle);
        bundleImp.setDisplayString(bundleNameFormatter.getDisplayString(bundleImp));
        if (!result.contains(bundleImp)) {
            result.add(bundleImp);
        }
    }

    /**
     * The project entry is removed only when the id resolves to an existing project, so a deleted
     * or unknown project leaves its entry in place; deleteBundlesOfProject removes that entry
     * itself for this reason. The whole content cache is always cleared along with it.
     */
    private void invalidateProjectBundleCache(Long projectId) {
        Project project = null;
        if (projectId != null) {
            project = projectManager.getProjectObj(projectId);
        }
        if (project != null) {
            projectBundleCache.remove(project.getId());
            bundleContentCache.removeAll();
        }
    }

    @Override
    public List<BundleImp> getAllBundles(Long projectId) {
        // Served from projectBundleCache; a miss runs getAllBundlesFromDB, so the list may be up
        // to 60 minutes old if no write or event evicted it.
        return projectBundleCache.get(projectId);
    }

    @Override
    public void deleteBundle(int id) throws NotFoundException {
        Transaction tx = Txn.begin();
        try {
            Bundle bundle = getBundle(id);
            deleteBundleContent(id); // delete the contents of the bundle
            activeObjects.delete(bundle);
            invalidateProjectBundleCache(bundle.getProjectId());
            bundleListeners.forEach(bundleListener -> bundleListener.bundleDeleted(new BundleImp(bundle)));
            tx.commit();
        } finally {
            tx.finallyRollbackIfNotCommitted();
        }
    }

    @Override
    public Bundle getBundle(int id) throws NotFoundException {
        // Looks up by primary key, so at most one row matches.
        return returnFirstBundleOrThrowError(Query.select().where("ID = ?", id));
    }

    private Bundle returnFirstBundleOrThrowError(Query query) throws NotFoundException {
        // Returns the first row found; NotFoundException carries the query text so the log shows
        // what was searched.
        Bundle[] bundles = activeObjects.find(Bundle.class, query);
        if (bundles.length != 0) {
            return bundles[0];
        } else {
            throw new NotFoundException("Can not find bundle:" + query.toString());
        }
    }

    /**
     * Deletes every content row of the bundle straight in the database, without going through the
     * cache, and then evicts that bundle's cache entry; the ordering by component id does not
     * change which rows are deleted.
     */
    private void deleteBundleContent(int bundleId) {
        Transaction tx = Txn.begin();
        try {
            //remove all contents of this bundle
            Query query = Query.select().where("BUNDLE_ID = ?", bundleId).order("COMPONENT_ID");
            BundleContent[] bundleContents = activeObjects.find(BundleContent.class, query);
            for (BundleContent bundleContent : bundleContents) {
                activeObjects.delete(bundleContent);
            }
            bundleContentCache.remove(bundleId);
            tx.commit();
        } finally {
            tx.finallyRollbackIfNotCommitted();
        }
    }

    /**
     * Copies every editable field except the project id and saves in its own transaction, which
     * nests inside the caller's.
     */
    private void updateAOBundle(Bundle existingBundle, BundleImp newBundle) {
        Transaction tx = Txn.begin();
        try {
            existingBundle.setBundleName(newBundle.getBundleName());
            existingBundle.setVersionId(newBundle.getVersionId());
            existingBundle.setReleaseDate(newBundle.getReleaseDate());
            existingBundle.setStartDate(newBundle.getStartDate());
            existingBundle.setDescription(newBundle.getDescription());
            existingBundle.setReleased(newBundle.isReleased());
            existingBundle.setArchived(newBundle.isArchived());
            existingBundle.save();
            tx.commit();
        } finally {
            tx.finallyRollbackIfNotCommitted();
        }
    }

    @Override
    public BundleContentImp addComponentVersionToBundle(int bundleId, int mappingId) throws NotFoundException {
        CmpVersionMapping componentVersion = mappingService.getMapping(mappingId);
        Long versionId = componentVersion.getVersionId();
        Long componentId = componentVersion.getComponentId();
        BundleContentImp bundleContent = new BundleContentImp(bundleId, versionId, componentId);
        return addContentToBundle(bundleContent);
    }

    @Override
    public BundleContentImp addContentToBundle(BundleContentImp bundleContentImp) throws NotFoundException {
        Transaction tx = Txn.begin();
        try {
            BundleContent bundleContent = activeObjects.create(BundleContent.class);
            bundleContent.setComponentId(bundleContentImp.getComponentId());
            bundleContent.setVersionId(bundleContentImp.getVersionId());

            getBundle(bundleContentImp.getBundleId());
            bundleContent.setBundleId(bundleContentImp.getBundleId());
            bundleContent.save();
            bundleContentImp.setId(bundleContent.getID());
            bundleContentCache.remove(bundleContent.getBundleId());
            tx.commit();
            return bundleContentImp;
        } finally {
            tx.finallyRollbackIfNotCommitted();
        }
    }


    /**
     * Cache loader for projectBundleCache: every bundle of the project, newest id first.
     */
    private List<BundleImp> getAllBundlesFromDB(Long projectId) {
        Query query = Query.select().where("PROJECT_ID = ?", projectId).order("ID DESC");
        return getBundlesFromQuery(query);
    }

    /**
     * Returns null when the row's version or component no longer exists, and deletes that row as
     * it goes, so reading a bundle's content can write to the database. The removal also evicts
     * the very cache entry that is being loaded.
     */
    private BundleContentImp convertToBundleContentImp(BundleContent bundleContent) {
        BundleContentImp bundleContentImp = new BundleContentImp(bundleContent);
        Version version = versionManager.getVersion(bundleContent.getVersionId());
        ProjectComponent component = componentManager.getProjectComponent(bundleContent.getComponentId());
        if (version == null || component == null) {
            //remove the component version belonging to orphan components
            try {
                removeContentFromBundle(bundleContent.getID());
            } catch (NotFoundException ignored) {
            }
            return null;
        }
        bundleContentImp.setComponentName(component.getName());
        bundleContentImp.setVersionName(version.getName());
        bundleContentImp.setId(bundleContent.getID());
        return bundleContentImp;
    }

    /**
     * Cache loader for bundleContentCache. Each row is converted, orphans are skipped, and
     * survivors are enriched with mapping data when a mapping exists for the component and version
     * pair, then given the component lead. The dates are formatted with the date settings of
     * whichever user's request triggered the load.
     */
    private List<BundleContentImp> getComponentsOfBundleFromDB(Integer bundleId) {
        Query query = Query.select().where("BUNDLE_ID = ?", bundleId).order("ID DESC");
        BundleContent[] bundleContents = activeObjects.find(BundleContent.class, query);
        List<BundleContentImp> result = new ArrayList<>(bundleContents.length);
        for (BundleContent bundleContent : bundleContents) {
            BundleContentImp bundleContentImp = convertToBundleContentImp(bundleContent);
            if (bundleContentImp != null) {
                CmpVersionMapping componentVersion = mappingService.getMapping(bundleContentImp.getComponentId(), bundleContentImp.getVersionId());
                if (componentVersion != null) {
                    bundleContentImp.setMappingId(componentVersion.getID());
                    bundleContentImp.setDescription(componentVersion.getDescription());
                    bundleContentImp.setArchived(componentVersion.isArchived());
                    bundleContentImp.setReleased(componentVersion.isReleased());
                    bundleContentImp.setReleaseDate(getDateFormatter().format(componentVersion.getReleaseDate()));
                    bundleContentImp.setStartDate(getDateFormatter().format(componentVersion.getStartDate()));
                }
                // The component is known to exist here, because convertToBundleContentImp returned
                // null for a missing component.
                ProjectComponent projectComponent = componentManager.getProjectComponent(bundleContentImp.getComponentId());
                UserWithAvatar leadInfo = avatarService.getUserWithAvatar(projectComponent.getComponentLead());
                if (leadInfo != null) {
                    bundleContentImp.setLead(leadInfo);
                }
                result.add(bundleContentImp);
            }
        }
        return result;
    }

    @Override
    public List<BundleImp> getAllBundles() {
        // All bundles across all projects, read straight from the database, newest first; the
        // event handlers' full scans use this.
        Query query = Query.select().order("ID DESC");
        return getBundlesFromQuery(query);
    }

    @Override
    public List<BundleContentImp> getComponentsOfBundle(int bundleId) {
        // Loads through getComponentsOfBundleFromDB on a miss, so it returns content without
        // orphan rows.
        return bundleContentCache.get(bundleId);

    }

    @Override
    public void removeContentFromBundle(int id) throws NotFoundException {
        Transaction tx = Txn.begin();
        try {
            BundleContent bundleContent = getBundleContent(id);    // throws exceptions
            activeObjects.delete(bundleContent);
            bundleContentCache.remove(bundleContent.getBundleId());
            tx.commit();
        } finally {
            tx.finallyRollbackIfNotCommitted();
        }
    }

    @Override
    public List<BundleImp> getBundlesFromQuery(Query query) {
        Bundle[] bundles = activeObjects.find(Bundle.class, query);
        List<BundleImp> result = new ArrayList<>(bundles.length);
        BundleNameFormatter bundleNameFormatter = new BundleNameFormatter(versionManager, null, null);
        for (Bundle bundle : bundles) {
            addBundleToResult(result, bundle, bundleNameFormatter);
        }
        return result;
    }

    /**
     * A null version id or a version that no longer exists leaves the version name unset.
     */
    private void setVersionNameOnBundle(BundleImp bundle) {
        Long versionId = bundle.getVersionId();
        if (versionId != null) {
            Version version = versionManager.getVersion(versionId);
            if (version != null) {
                bundle.setVersionName(version.getName());
            }
        }
    }

    /**
     * A missing project leaves the key and name unset, so the conversion still succeeds.
     */
    private void setProjectKeyAndNameOnBundle(BundleImp bundleImp, Project project) {
        if (project != null) {
            bundleImp.setProjectKey(project.getKey());
            bundleImp.setProjectName(project.getName());
        }
    }

    @Override
    public BundleImp toBundleImp(Bundle bundle) {
        BundleImp bundleImp = new BundleImp(bundle);
        setVersionNameOnBundle(bundleImp);
        setProjectKeyAndNameOnBundle(bundleImp, projectManager.getProjectObj(bundleImp.getProjectId()));
        DateTimeFormatter dateTimeFormatter = getDateFormatter();
        if (bundleImp.getReleaseDate() != null) {
            bundleImp.setReleaseDateStr(dateTimeFormatter.format(bundleImp.getReleaseDate()));
        }
        if (bundleImp.getStartDate() != null) {
            bundleImp.setStartDateStr(dateTimeFormatter.format(bundleImp.getStartDate()));
        }
        return bundleImp;
    }

    @Override
    public BundleContent getBundleContent(int id) throws NotFoundException {
        BundleContent[] bundleContents = activeObjects.find(BundleContent.class, Query.select().where("ID = ?", id));
        if (bundleContents.length == 1) {
            return bundleContents[0];
        } else {
            throw new NotFoundException("Can not found bundle:" + id);
        }
    }

    @Override
    public Errors validateBundleContent(BundleContentImp bundleContent) {
        if (bundleContent.getVersionId() == null || versionManager.getVersion(bundleContent.getVersionId()) == null) {
            return Errors.from(i18nResolver.getText("com.jalrivia.jira.bundle.invalid-version"));
        }
        if (bundleContent.getComponentId() == null || componentManager.getProjectComponent(bundleContent.getComponentId()) == null) {
            return Errors.from(i18nResolver.getText("com.jalrivia.jira.bundle.invalid-component"));
        }
        if (bundleContent.getBundleId() != -1) {
            List<BundleContentImp> componentsOfBundle = getComponentsOfBundle(bundleContent.getBundleId());
            BundleContentImp existingBundleContentWithSameComponentId = null;
            for (BundleContentImp bundleContentImp : componentsOfBundle) {
                if (bundleContent.getId() != bundleContentImp.getId() && bundleContent.getComponentId().equals(bundleContentImp.getComponentId()) && bundleContent.getVersionId().equals(bundleContentImp.getVersionId())) {
                    existingBundleContentWithSameComponentId = bundleContentImp;
                    break;
                }
            }
            if (existingBundleContentWithSameComponentId != null) {
                return Errors.from(i18nResolver.getText("com.jalrivia.jira.bundle.component-already-exist",
                        existingBundleContentWithSameComponentId.getComponentName(), existingBundleContentWithSameComponentId.getVersionName()
                ));
            }
        }
        return new Errors();
    }


    /**
     * The merged version is detached from any bundle tied to it, and every content row that uses
     * it is deleted.
     */
    @EventListener
    public void onVersionMerge(VersionMergeEvent versionEvent) {
        long versionId = versionEvent.getMergedVersionId();
        removeVersionFromBundles(versionId);
        deleteBundleContentContainingVersion(versionId);
    }

    @EventListener
    public void onVersionUpdate(VersionUpdatedEvent versionEvent) {
        projectBundleCache.remove(versionEvent.getVersion().getProjectId());
    }

    @EventListener
    public void onVersionRelease(VersionReleaseEvent versionEvent) {
        projectBundleCache.remove(versionEvent.getVersion().getProjectId());
    }

    /**
     * Handled the same way as a merge: bundles tied to the version lose the link, and content rows
     * using it are deleted.
     */
    @EventListener
    public void onVersionDelete(VersionDeleteEvent versionDeleteEvent) {
        long versionId = versionDeleteEvent.getVersionId();
        removeVersionFromBundles(versionId);
        deleteBundleContentContainingVersion(versionId);
    }

    @EventListener
    public void onProjectComponentUpdate(ProjectComponentUpdatedEvent projectComponentUpdatedEvent) {
        Long componentId = projectComponentUpdatedEvent.getId();
        ProjectComponent projectComponent = componentManager.getProjectComponent(componentId);
        if (projectComponent != null) {
            invalidateProjectBundleCache(projectComponent.getProjectId());
        }
    }

    @EventListener
    public void onProjectComponentDelete(ProjectComponentDeletedEvent projectComponentDeletedEvent) {
        Long componentId = projectComponentDeletedEvent.getId();
        deleteBundleContentContainingComponent(componentId);
        log.debug("Removed bundles containing component:{}", projectComponentDeletedEvent.getId());
    }

    @EventListener
    public void onProjectUpdate(ProjectUpdatedEvent projectUpdatedEvent) {
        invalidateProjectBundleCache(projectUpdatedEvent.getProject().getId());
    }

    private void deleteBundleContentContainingComponent(Long componentId) {
        deleteBundleContent(bundleContentImp -> bundleContentImp.getComponentId().equals(componentId));
    }

    /**
     * Scans every bundle in the database; each one tied to the version gets a null version id and
     * is saved through updateBundle without sync, which also evicts caches and notifies listeners.
     */
    private void removeVersionFromBundles(long versionId) {
        List<BundleImp> allBundles = getAllBundles();
        for (BundleImp bundleImp : allBundles) {
            if (bundleImp.getVersionId() != null && bundleImp.getVersionId().equals(versionId)) {
                try {
                    bundleImp.setVersionId(null);
                    //do not synchronize to project version
                    updateBundle(bundleImp, false);
                } catch (NotFoundException e) {
                    log.error("Can not delete bundle:" + bundleImp.getId() + " for version:" + versionId);
                }
            }
        }
    }

    @EventListener
    public void onProjectDelete(ProjectDeletedEvent projectDeletedEvent) {
        Long projectId = projectDeletedEvent.getId();
        deleteBundlesOfProject(projectId);
    }

    private void deleteBundlesOfProject(Long projectId) {
        // On a miss the list is loaded from the database by project id, which works even though
        // the project itself is already gone.
        List<BundleImp> allBundlesOfProject = getAllBundles(projectId);
        for (BundleImp bundleImp : allBundlesOfProject) {
            try {
                deleteBundle(bundleImp.getId());
            } catch (NotFoundException e) {
                log.error("requested bundle:" + bundleImp.getId() + " is not found in project:" + projectId);
            }
        }
        projectBundleCache.remove(projectId); // the project is gone, so deleteBundle could not invalidate its entry
    }

    @Override
    public Errors validateBundle(BundleImp bundle) {
        if (bundle.getBundleName() == null || bundle.getBundleName().trim().length() == 0) {
            return Errors.from(i18nResolver.getText("com.jalrivia.jira.bundle.invalid-bundle-name"));
        }
        if (bundle.getVersionId() != null && bundle.getVersionId() > 0) {
            Version version = versionManager.getVersion(bundle.getVersionId());
            if (bundle.getVersionId() == null || version == null) {
                return Errors.from(i18nResolver.getText("com.jalrivia.jira.bundle.invalid-version"));
            }
            try {
                Bundle bundleForVersion = getBundleFromVersion(bundle.getVersionId());
                if (bundle.getId() != bundleForVersion.getID() && bundleForVersion.getBundleName().equals(bundle.getBundleName())) {
                    return Errors.from(i18nResolver.getText("com.jalrivia.jira.bundle.bundle-name-and-version-combination-is-already-added"));
                }
            } catch (NotFoundException ignored) {
            }
        }

        return new Errors();
    }

    /**
     * ISO-8601 date style in the logged-in user's date settings; the cache loader and toBundleImp
     * both use it.
     */
    private DateTimeFormatter getDateFormatter() {
        return dateTimeFormat.forLoggedInUser().withStyle(DateTimeStyle.ISO_8601_DATE);
    }


    @Override
    public Bundle[] getBundlesWithName(String bundleName) {
        return activeObjects.find(Bundle.class, Query.select().where("BUNDLE_NAME = ?", bundleName));
    }

    @Override
    public BundleContent[] getBundleContent(long componentId, long versionId) {
        // Returns null instead of an empty array when nothing matches, so callers must check for
        // null.
        BundleContent[] bundleContents = activeObjects.find(BundleContent.class, Query.select().where("COMPONENT_ID = ? AND VERSION_ID = ?", componentId, versionId));
        if (bundleContents.length == 0) {
            return null;
        }
        return bundleContents;
    }

    @Override
    public void addBundleListener(BundleListener bundleListener) {
        // No duplicate check: a listener added twice is called twice, and removeBundleListener
        // removes only one occurrence.
        bundleListeners.add(bundleListener);
    }

    @Override
    public void removeBundleListener(BundleListener bundleListener) {
        bundleListeners.remove(bundleListener);
    }

    @Override
    public ReleaseProgress getReleaseProgress(int bundleId) throws SearchException {
        return getReleaseProgressImp(() -> getFixedInBundleQuery(bundleId));
    }

    @Override
    public ReleaseProgress getComponentVersionReleaseProgress(long componentId, long versionId) throws SearchException {
        return getReleaseProgressImp(() -> getComponentVersionQuery(componentId, versionId));
    }

    @Override
    public void invalidateAllCaches() {
        bundleContentCache.removeAll();
        projectBundleCache.removeAll();
    }

    @NotNull
    private ReleaseProgress getReleaseProgressImp(Supplier<JqlClauseBuilder> jqlClauseBuilderSupplier) throws SearchException {
        com.atlassian.query.Query queryTodo = jqlClauseBuilderSupplier.get().and().statusCategory("To Do").buildQuery();
        com.atlassian.query.Query queryInProgress = jqlClauseBuilderSupplier.get().and().statusCategory("In Progress").buildQuery();
        com.atlassian.query.Query queryDone = jqlClauseBuilderSupplier.get().and().statusCategory("Done").buildQuery();

        ApplicationUser loggedInUser = authenticationContext.getLoggedInUser();
        long todoCount = searchService.searchCount(loggedInUser, queryTodo);
        long doneCount = searchService.searchCount(loggedInUser, queryDone);
        long inProgressCount = searchService.searchCount(loggedInUser, queryInProgress);
        return new ReleaseProgress(doneCount, inProgressCount, todoCount);
    }

    private JqlClauseBuilder getComponentVersionQuery(long componentId, long versionId) {
        // Issues that are in the component and also have the version as a fix version.
        return JqlQueryBuilder.newClauseBuilder().component(componentId).and().fixVersion(versionId);
    }

    private JqlClauseBuilder getFixedInBundleQuery(int bundleId) {
        // The bundle id is passed as a string argument, for example 12 becomes "12".
        return JqlQueryBuilder.newClauseBuilder().addCondition("issue",
                Operator.IN, new FunctionOperand("fixedInBundle", "" + bundleId));
    }

    /**
     * Hands this instance to the mapping service after construction, so the two services can refer
     * to each other.
     */
    public void afterPropertiesSet() {
        eventPublisher.register(this);
        mappingService.setBundleService(this);
    }

    /**
     * Changes only the released flag and the two dates, saves, optionally syncs to the project
     * version, and notifies listeners with a freshly converted BundleImp. Caches are evicted only
     * after a successful commit, so a failed commit leaves them as they were.
     */
    public void releaseBundle(int bundleId, boolean released, Date startDate, Date releaseDate, boolean synchronizeToProjectVersion) throws NotFoundException {
        Transaction tx = Txn.begin();
        try {
            Bundle bundle = getBundle(bundleId);
            bundle.setReleased(released);
            bundle.setReleaseDate(releaseDate);
            bundle.setStartDate(startDate);
            bundle.save();
            if (synchronizeToProjectVersion) {
                synchronizeBundleVersionToProjectVersion(bundle);
            }
            bundleListeners.forEach(bundleListener -> bundleListener.bundleUpdated(toBundleImp(bundle)));
            tx.commit();
            invalidateProjectBundleCache(bundle.getProjectId());
        } finally {
            tx.finallyRollbackIfNotCommitted();
        }
    }

}
