/*
 * Stores bundles and their contents through Active Objects, keeps them consistent with Jira, and
 * reports release progress. A bundle has a project, a name, an optional project version, dates and
 * released/archived flags; each content row links a bundle id to a component id and a version id.
 * Reads go through two shared caches, one holding bundle lists per project id and one holding
 * content lists per bundle id. Writes run in Jira transactions, save the entities, evict the cache
 * entries they affect and notify the registered listeners. Version, component and project events
 * rewrite or delete the stored rows, and the release-progress methods count issues with JQL
 * queries.
 */
package com.jalrivia.jira.versioning.bundles;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.cache.Cache;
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

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import javax.annotation.Nonnull;

import net.java.ao.Query;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;

public class BundleServiceImp implements BundleService, DisposableBean, InitializingBean {
    private static final Logger logger = LoggerFactory.getLogger(BundleServiceImp.class);
    private final JiraAuthenticationContext authenticationContext;
    private final CmpVersionMappingService cmpVersionMappingService;
    private final ProjectComponentManager projectComponentManager;
    private final ActiveObjects ao;
    private final AvatarService avatarService;
    private final ProjectManager projectManager;
    private final I18nResolver i18nResolver;
    private final EventPublisher eventPublisher;
    private final VersionManager versionManager;
    private final DateTimeFormatter dateTimeFormatter;
    private final SearchService searchService;
    /**
     * Listeners are called inside the open transaction, before commit, on every add, update and
     * delete. A listener that throws therefore leaves the change uncommitted and rolled back.
     */
    private final List<BundleListener> listeners = new ArrayList<BundleListener>();
    /**
     * Keyed by project id. Entries are evicted whenever a bundle, version, component or project of
     * that project changes, so the next get reloads through the cache's loader.
     */
    private Cache<Long, List<BundleImp>> projectBundleCache;
    /**
     * Keyed by bundle id. Each entry holds that bundle's contents, already enriched with names,
     * mapping data and lead avatars. It is evicted per bundle on content changes and cleared
     * completely on any project-level change.
     */
    private Cache<Integer, List<BundleContentImp>> bundleContentCache;

    public BundleServiceImp(JiraAuthenticationContext authenticationContext,
                            CmpVersionMappingService cmpVersionMappingService,
                            ProjectComponentManager projectComponentManager,
                            ActiveObjects ao,
                            AvatarService avatarService,
                            ProjectManager projectManager,
                            I18nResolver i18nResolver,
                            EventPublisher eventPublisher,
                            CacheManager cacheManager,
                            VersionManager versionManager,
                            DateTimeFormatter dateTimeFormatter,
                            SearchService searchService) {
        this.authenticationContext = authenticationContext;
        this.cmpVersionMappingService = cmpVersionMappingService;
        this.projectComponentManager = projectComponentManager;
        this.ao = ao;
        this.avatarService = avatarService;
        this.projectManager = projectManager;
        this.i18nResolver = i18nResolver;
        this.eventPublisher = eventPublisher;
        this.versionManager = versionManager;
        this.dateTimeFormatter = dateTimeFormatter;
        this.searchService = searchService;
        // The caches must exist before any event arrives, because initCaches also registers this
        // instance with the event publisher.
        initCaches(cacheManager);
    }

    private void initCaches(CacheManager cacheManager) {
        // The thread's current loader is saved so it can be restored afterwards. While the caches
        // are created, the loader that loaded this package's key class is installed so the cache
        // manager resolves classes through it.
        final ClassLoader loader = Thread.currentThread().getContextClassLoader();
        try {
            Thread.currentThread().setContextClassLoader(CmpVersionMappingCacheKey.class.getClassLoader());
            // Both caches share these settings: remote and replicated by invalidation, at most
            // 1000 entries, and entries dropped 60 minutes after their last access.
            CacheSettings cacheSettings = new CacheSettingsBuilder().remote()
                    .replicateViaInvalidation()
                    .maxEntries(1000)
                    .expireAfterAccess(60, TimeUnit.MINUTES)
                    .build();

            // loaders: bundles per project id, contents per bundle id
            projectBundleCache = cacheManager.getCache("com.jalrivia.cbsv.projectBundleCache", new ProjectBundleCacheLoader(this), cacheSettings);
            bundleContentCache = cacheManager.getCache("com.jalrivia.cbsv.bundleContentCache", new BundleContentCacheLoader(this), cacheSettings);
        } finally {
            // Restoring the loader in finally returns the calling thread to its own loader even
            // when getCache throws.
            Thread.currentThread().setContextClassLoader(loader);
        }
        eventPublisher.register(this);
        logger.debug("Created caches");
    }

    /**
     * Called on bean shutdown. It stops event delivery and then empties both caches, so no stale
     * entries survive this instance.
     */
    public void destroy() {
        eventPublisher.unregister(this);
        bundleContentCache.removeAll();
        projectBundleCache.removeAll();
    }

    public BundleContent[] getBundleContentWithVersion(long versionId) {
        // Queries the content rows directly, bypassing bundleContentCache, so the result reflects
        // the database even before a cache eviction.
        return ao.find(BundleContent.class, Query.select().where("VERSION_ID = ?", versionId));
    }

    public Bundle[] getBundlesWithVersion(long versionId) {
        return ao.find(Bundle.class, Query.select().where("VERSION_ID = ?", versionId));
    }

    private void removeBundleContentsForVersion(final Long versionId) {
        removeBundleContentsMatching(new Predicate<BundleContentImp>() {
            public boolean evaluate(BundleContentImp input) {
                // A null versionId matches nothing. The comparison uses Long.equals, so versionId
                // 5 matches a content with version id 5 without relying on boxing identity.
                return versionId != null && versionId.equals(input.getVersionId());
            }
        });
    }

    /**
     * @throws NotFoundException if no bundle found
     */
    public Bundle getBundleFromVersion(Long versionId) {
        // When several bundles share the version, the first row returned by the query is used.
        return findBundle(Query.select().where("VERSION_ID = ?", versionId));
    }

    /**
     * @throws NotFoundException if no bundle content found
     */
    public BundleContent updateBundleContent(BundleContentImp content) {
        // The existing row is loaded by id and only its version and component are overwritten. Its
        // bundle id stays unchanged, and a missing id throws NotFoundException before anything is
        // saved.
        Transaction transaction = Txn.begin();
        try {
            BundleContent existing = getBundleContent(content.getId());
            existing.setVersionId(content.getVersionId());
            existing.setComponentId(content.getComponentId());
            existing.save();
            // The evicted entry is the one for the bundle id carried by the argument. This matches
            // the stored row only when the caller passes the same bundle id.
            bundleContentCache.remove(content.getBundleId());
            transaction.commit();
            return existing;
        } finally {
            transaction.finallyRollbackIfNotCommitted();
        }
    }

    /**
     * Every bundle's cached content list is walked and each matching content row is deleted, all
     * inside one transaction. The lists come from getComponentsOfBundle, so a bundle whose
     * contents are not cached is loaded first.
     */
    private void removeBundleContentsMatching(Predicate<BundleContentImp> matcher) {
        Transaction transaction = Txn.begin();
        try {
            for (BundleImp bundle : getAllBundles()) {
                for (BundleContentImp content : getComponentsOfBundle(bundle.getId())) {
                    if (matcher.evaluate(content)) {
                        try {
                            removeContentFromBundle(content.getId());
                        } catch (NotFoundException e) {
                            // A content that has already disappeared is only logged, so one
                            // missing row does not abort the other removals.
                            logger.error("Can not remove bundle content:" + content.getId() + " from bundle:" + bundle.getId());
                        }
                        // The bundle's entry is evicted after each match. The next read then
                        // reloads the list without the removed row.
                        bundleContentCache.remove(bundle.getId());
                    }
                }
            }
            transaction.commit();
        } finally {
            transaction.finallyRollbackIfNotCommitted();
        }
    }

    /**
     * Copies a bundle together with all its contents in a single transaction. For example, a
     * bundle named "Alpha" with three contents yields "CLONE-Alpha" with three new content rows
     * pointing at the new bundle id.
     */
    public BundleImp cloneBundle(Bundle bundle) {
        Transaction transaction = Txn.begin();
        try {
            BundleImp clone = new BundleImp(bundle);
            clone.setBundleName("CLONE-" + clone.getBundleName());

            // The clone is saved with syncProjectVersion false, so the original's dates and flags
            // are not pushed to the linked project version again.
            BundleImp addedBundle = addBundle(clone, false);
            for (BundleContentImp content : getComponentsOfBundle(bundle.getID())) {
                content = new BundleContentImp(content.getBundleId(), content.getVersionId(), content.getComponentId()); // a copy: the cached content of the original bundle stays as it is
                // The id is reset because addContentToBundle creates a new row and writes its
                // generated id back. Without the reset, the copy would briefly carry the original
                // content's id.
                content.setId(-1);
                content.setBundleId(addedBundle.getId());
                addContentToBundle(content);
            }
            transaction.commit();
            return addedBundle;
        } finally {
            transaction.finallyRollbackIfNotCommitted();
        }
    }

    public BundleImp addVersionedBundle(String name, Version version) {
        return addBundle(new BundleImp(name, version), false);
    }

    /**
     * Creates the row, copies the fields, evicts the project's caches, notifies listeners and
     * optionally pushes release data to the project version, all before one commit. The returned
     * BundleImp is built from the saved entity, so it carries the generated id and the formatted
     * names.
     */
    public BundleImp addBundle(BundleImp imp, boolean syncProjectVersion) {
        Transaction transaction = Txn.begin();
        try {
            logger.debug("Adding New Bundle:{}", imp);
            Bundle bundle = ao.create(Bundle.class);
            bundle.setProjectId(imp.getProjectId());
            // copyBundleFields opens a nested transaction and saves the row; the outer commit
            // below still decides whether everything is kept.
            copyBundleFields(bundle, imp);
            invalidateProjectCaches(imp.getProjectId());
            final BundleImp bundleImp = toBundleImp(bundle);
            listeners.forEach(l -> l.onAdded(bundleImp));
            // This logs the id of the argument, not of the created row. The generated id is
            // available on bundleImp.
            logger.debug("Bundle is added successfully:{}", imp.getId());
            if(syncProjectVersion) {
                syncProjectVersion(bundle);
            }
            transaction.commit();
            return bundleImp;
        } finally {
            transaction.finallyRollbackIfNotCommitted();
        }
    }

    /**
     * The row is looked up by imp.getId(), and NotFoundException propagates when it does not
     * exist. The argument itself is returned and passed to listeners, not rebuilt from the saved
     * entity.
     */
    public BundleImp updateBundle(BundleImp imp, boolean syncProjectVersion) {
        Transaction transaction = Txn.begin();
        try {
            Bundle bundle = getBundle(imp.getId());
            copyBundleFields(bundle, imp);
            // The caches of the project named in the argument are evicted. If a caller changes a
            // bundle's project id in imp, only the new project's entry is dropped.
            invalidateProjectCaches(imp.getProjectId());
            listeners.forEach(l -> l.onUpdated(imp));
            if(syncProjectVersion) {
                syncProjectVersion(bundle);
            }
            transaction.commit();
            return imp;
        } finally {
            transaction.finallyRollbackIfNotCommitted();
        }
    }

    /**
     * Pushes the bundle's release state onto the linked project version through the mapping
     * service. A null update info, for example when the bundle has no version, means nothing is
     * pushed.
     */
    private void syncProjectVersion(Bundle bundle) {
        CmpVersionUpdateInfo updateInfo = cmpVersionMappingService.getUpdateInfoFromProjectVersion(bundle.getVersionId());
        if(updateInfo!=null) {
            updateInfo.setReleased(bundle.isReleased());
            // Dates are sent as epoch milliseconds, and a missing date stays null rather than
            // becoming 0.
            updateInfo.setReleaseDate(bundle.getReleaseDate()==null ? null : bundle.getReleaseDate().getTime());
            updateInfo.setStartDate(bundle.getStartDate()==null ? null : bundle.getStartDate().getTime());
            updateInfo.setDescription(bundle.getDescription());
            updateInfo.setArchived(bundle.isArchived());
            cmpVersionMappingService.updateProjectVersion(updateInfo, bundle.getVersionId());
        }
    }

    /**
     * Returns the first bundle with this exact name, or null when none exists. Unlike
     * getBundle(int), it does not throw.
     */
    public BundleImp getBundle(String name) {
        List<BundleImp> bundleImps = getBundles(name);
        if (bundleImps.size() > 0) {
            return bundleImps.get(0);
        }
        return null;
    }

    public List<BundleImp> getBundles(String bundleName) {
        return getBundlesFromQuery(Query.select().where("BUNDLE_NAME = ?", bundleName));
    }

    public List<BundleImp> getBundlesForVersion(long versionId) {
        return getBundlesFromQuery(Query.select().where("VERSION_ID = ?", versionId));
    }

    @Nonnull
    public List<BundleImp> getBundles(final BundleNameFormatter bundleNameFormatter, Collection<Version> versions, Collection<ProjectComponent> components) {
        final List<BundleImp> bundleList = new ArrayList<BundleImp>();

        if (components != null) {
            for (ProjectComponent component : components) {
                for (Version version : versions) {
                    BundleContent[] bundleContent = getBundleContent(component.getId(), version.getId());
                    // getBundleContent(long, long) returns null rather than an empty array when no
                    // rows match.
                    if (bundleContent == null) {
                        continue;
                    }
                    try {
                        for (BundleContent content : bundleContent) {
                            // A dangling bundle id throws NotFoundException, which ends this inner
                            // loop for the current pair. Contents after it in the same array are
                            // then skipped.
                            addFormattedBundle(bundleList, getBundle(content.getBundleId()), bundleNameFormatter);
                        }
                    } catch (NotFoundException ignore) {
                    }
                }
            }
        }

        for (Version version : versions) {
            try {
                // Bundles tied directly to the version are added after the content-based ones.
                // getBundleFromVersion throws when there is none, which simply skips that version.
                addFormattedBundle(bundleList, getBundleFromVersion(version.getId()), bundleNameFormatter);
            } catch (NotFoundException ignore) {
            }
        }

        return bundleList;
    }

    /**
     * The display string is set before the duplicate check, and contains relies on BundleImp
     * equality. The first occurrence of a bundle keeps its position in the list.
     */
    private void addFormattedBundle(List<BundleImp> bundleList, Bundle bundle, BundleNameFormatter bundleNameFormatter) {
        BundleImp imp = toBundleImp(bundle);
        imp.setDisplayString(bundleNameFormatter.getDisplayString(imp));
        if (!bundleList.contains(imp)) {
            bundleList.add(imp);
        }
    }

    private void invalidateProjectCaches(Long projectId) {
        Project project = null;
        // With a null id no lookup is made and nothing is evicted.
        if (projectId != null) {
            project = projectManager.getProjectObj(projectId);
        }

        // Eviction happens only for a project Jira still knows. Otherwise both caches stay
        // untouched, which is why deleteBundlesInProject removes its entry itself.
        if (project != null) {
            projectBundleCache.remove(project.getId());
            // Content entries are not keyed by project, so every entry is dropped rather than just
            // this project's bundles.
            bundleContentCache.removeAll();
        }
    }

    public List<BundleImp> getAllBundles(Long projectId) {
        // The first read for a project runs the cache's loader. Later reads return the cached list
        // until it is evicted or expires.
        return projectBundleCache.get(projectId);
    }

    /**
     * Deletes the contents first and then the bundle row, all in one transaction. An unknown id
     * throws NotFoundException before anything is deleted.
     */
    public void deleteBundle(int bundleId) {
        Transaction transaction = Txn.begin();
        try {
            final Bundle bundle = getBundle(bundleId);
            deleteContentsOfBundle(bundleId);
            ao.delete(bundle);
            invalidateProjectCaches(bundle.getProjectId());
            // Listeners receive a fresh BundleImp copied from the deleted entity, so they still
            // see its field values.
            listeners.forEach(l -> l.onRemoved(new BundleImp(bundle)));
            transaction.commit();
        } finally {
            transaction.finallyRollbackIfNotCommitted();
        }
    }

    /**
     * @throws NotFoundException if no bundle found
     */
    public Bundle getBundle(int bundleId) {
        return findBundle(Query.select().where("ID = ?", bundleId));
    }

    /**
     * Returns the first row when the query matches several. The exception message includes the
     * query text to show which lookup failed.
     */
    private Bundle findBundle(Query query) {
        Bundle[] results = ao.find(Bundle.class, query);
        if (results.length == 0) {
            throw new NotFoundException("Can not find bundle:"+query.toString());
        }
        return results[0];
    }

    private void deleteContentsOfBundle(int bundleId) {
        Transaction transaction = Txn.begin();
        try {
            // Rows are deleted one by one in component order. The order does not change the
            // result, since every row of the bundle is removed.
            Query query = Query.select().where("BUNDLE_ID = ?", bundleId).order("COMPONENT_ID");
            for (BundleContent content : ao.find(BundleContent.class, query)) {
                ao.delete(content);
            }
            bundleContentCache.remove(bundleId);
            transaction.commit();
        } finally {
            transaction.finallyRollbackIfNotCommitted();
        }
    }

    /**
     * Copies every editable field except the project id, which is only set when a bundle is
     * created. Runs in its own transaction; when called from addBundle or updateBundle, the outer
     * transaction still governs the final commit.
     */
    private void copyBundleFields(Bundle bundle, BundleImp imp) {
        Transaction transaction = Txn.begin();
        try {
            bundle.setBundleName(imp.getBundleName());
            bundle.setVersionId(imp.getVersionId());
            bundle.setReleaseDate(imp.getReleaseDate());
            bundle.setStartDate(imp.getStartDate());
            bundle.setDescription(imp.getDescription());
            bundle.setReleased(imp.isReleased());
            bundle.setArchived(imp.isArchived());
            bundle.save();
            transaction.commit();
        } finally {
            transaction.finallyRollbackIfNotCommitted();
        }
    }

    /**
     * Resolves a component-version mapping into its component and version ids and adds them to the
     * bundle as a new content row.
     */
    public BundleContentImp addComponentVersionToBundle(int bundleId, int mappingId) {
        CmpVersionMapping cmpVersionMapping = cmpVersionMappingService.getMapping(mappingId);
        Long versionId = cmpVersionMapping.getVersionId();
        Long componentId = cmpVersionMapping.getComponentId();
        return addContentToBundle(new BundleContentImp(bundleId, versionId, componentId));
    }

    /**
     * The content row is created first and the target bundle is checked afterwards. If the bundle
     * id is unknown, getBundle throws before commit and the new row is rolled back.
     */
    public BundleContentImp addContentToBundle(BundleContentImp content) {
        Transaction transaction = Txn.begin();
        try {
            BundleContent bundleContent = ao.create(BundleContent.class);
            bundleContent.setComponentId(content.getComponentId());
            bundleContent.setVersionId(content.getVersionId());
            getBundle(content.getBundleId());
            bundleContent.setBundleId(content.getBundleId());
            bundleContent.save();
            // The generated id is written back into the argument, which is also what gets
            // returned.
            content.setId(bundleContent.getID());
            bundleContentCache.remove(bundleContent.getBundleId());
            transaction.commit();
            return content;
        } finally {
            transaction.finallyRollbackIfNotCommitted();
        }
    }

    /**
     * Package-private, reachable only from this package. Returns the project's bundles newest
     * first, by descending id.
     */
    final List<BundleImp> getBundlesForProject(Long projectId) {
        Query query = Query.select().where("PROJECT_ID = ?", projectId).order("ID DESC");
        return getBundlesFromQuery(query);
    }

    /**
     * Converts a content row and fills in the component and version names. When either the version
     * or the component no longer exists, the row is deleted as a side effect and null is returned.
     * Callers must skip null results.
     */
    private BundleContentImp toBundleContentImp(BundleContent bundleContent) {
        BundleContentImp imp = new BundleContentImp(bundleContent);
        Version version = versionManager.getVersion(bundleContent.getVersionId());
        ProjectComponent component = projectComponentManager.getProjectComponent(bundleContent.getComponentId());

        if (version != null && component != null) {
            imp.setComponentName(component.getName());
            imp.setVersionName(version.getName());
            imp.setId(bundleContent.getID());
            return imp;
        } else {
            try {
                removeContentFromBundle(bundleContent.getID());
            } catch (NotFoundException ignore) {
            }
            return null;
        }
    }

    /**
     * Builds a bundle's content list, newest first. Each content is enriched with its
     * component-version mapping (id, description, flags, ISO dates) when one exists, and with its
     * component lead and avatar. Rows whose version or component has vanished are deleted during
     * loading and left out of the list.
     */
    final List<BundleContentImp> loadComponentsOfBundle(Integer bundleId) {
        Query query = Query.select().where("BUNDLE_ID = ?", bundleId).order("ID DESC");
        BundleContent[] components = ao.find(BundleContent.class, query);
        List<BundleContentImp> versionComponentImps = new ArrayList<BundleContentImp>(components.length);

        for (BundleContent content : components) {
            BundleContentImp contentImp = toBundleContentImp(content);
            if (contentImp == null) { //Deleted
                continue;
            }
            CmpVersionMapping mapping = cmpVersionMappingService.getMapping(contentImp.getComponentId(), contentImp.getVersionId());
            if(mapping!=null) {
                contentImp.setMappingId(mapping.getID());
                contentImp.setDescription(mapping.getDescription());
                contentImp.setArchived(mapping.isArchived());
                contentImp.setReleased(mapping.isReleased());
                // These dates are formatted with the logged-in user's formatter. The cached
                // strings therefore follow whoever first loaded the entry.
                contentImp.setReleaseDate(getDateFormatter().format(mapping.getReleaseDate()));
                contentImp.setStartDate(getDateFormatter().format(mapping.getStartDate()));

            }

            // The component cannot be null here, because toBundleContentImp already returned null
            // and the row was skipped when it was missing.
            ProjectComponent component = projectComponentManager.getProjectComponent(contentImp.getComponentId());
            UserWithAvatar userWithAvatar = avatarService.buildUserWithAvatar(component.getComponentLead());
            if (userWithAvatar != null) {
                contentImp.setLead(userWithAvatar);
            }
            versionComponentImps.add(contentImp);
        }
        return versionComponentImps;
    }

    /**
     * Reads straight from the database rather than from projectBundleCache. It spans every project
     * and sorts by descending id.
     */
    public List<BundleImp> getAllBundles() {
        return getBundlesFromQuery(Query.select().order("ID DESC"));
    }

    /**
     * Content lists are served from bundleContentCache, so repeated reads skip the database and
     * the mapping lookups.
     */
    public List<BundleContentImp> getComponentsOfBundle(int bundleId) {
        return bundleContentCache.get(bundleId);
    }

    /**
     * An unknown id throws NotFoundException from getBundleContent before anything is deleted.
     */
    public void removeContentFromBundle(int relationId) {
        Transaction transaction = Txn.begin();
        try {
            BundleContent contentToRemove = getBundleContent(relationId);
            ao.delete(contentToRemove);
            bundleContentCache.remove(contentToRemove.getBundleId());
            transaction.commit();
        } finally {
            transaction.finallyRollbackIfNotCommitted();
        }
    }

    /**
     * Each row is converted with a formatter built from versionManager alone, then added through
     * addFormattedBundle. Rows that are equal to one already in the list are dropped.
     */
    public List<BundleImp> getBundlesFromQuery(Query query) {
        Bundle[] bundles = ao.find(Bundle.class, query);
        List<BundleImp> bundleImps = new ArrayList<BundleImp>(bundles.length);
        final BundleNameFormatter bundleNameFormatter = new BundleNameFormatter(versionManager, null, null);
        for (Bundle bundle : bundles) {
            addFormattedBundle(bundleImps, bundle, bundleNameFormatter);
        }
        return bundleImps;
    }

    private void fillVersionName(BundleImp imp) {
        Long versionId = imp.getVersionId();
        if (versionId != null) {
            Version version = versionManager.getVersion(versionId);
            if (version != null) {
                imp.setVersionName(version.getName());
            }
        }
    }

    private void fillProjectInfo(BundleImp imp, Project project) {
        if (project!=null) {
            imp.setProjectKey(project.getKey());
            imp.setProjectName(project.getName());
        }
    }

    /**
     * Builds the view object from the entity. The version name and project key/name are filled
     * only when they still exist. Release and start dates get ISO date strings only when they are
     * set.
     */
    public BundleImp toBundleImp(Bundle bnd) {
        BundleImp imp = new BundleImp(bnd);

        fillVersionName(imp);
        fillProjectInfo(imp, projectManager.getProjectObj(imp.getProjectId()));

        DateTimeFormatter formatter = getDateFormatter();
        if (imp.getReleaseDate() != null) {
            imp.setReleaseDateStr(formatter.format(imp.getReleaseDate()));
        }

        if(imp.getStartDate()!=null)
            imp.setStartDateStr(formatter.format(imp.getStartDate()));

        return imp;
    }


    /**
     * Exactly one row must match. Zero rows throw NotFoundException.
     */
    public BundleContent getBundleContent(int contentId) {
        BundleContent[] result = ao.find(BundleContent.class, Query.select().where("ID = ?", contentId));
        if(result.length == 1) {
            return result[0];
        }else{
            throw new NotFoundException("Can not found bundle:"+contentId);
        }
    }

    /**
     * Returns an Errors holding the first problem found, or an empty Errors. The version and the
     * component must both exist. For a content already in a bundle, no other content of that
     * bundle may repeat the same component and version.
     */
    public Errors validateBundleContent(BundleContentImp content) {
        if (content.getVersionId() == null || versionManager.getVersion(content.getVersionId()) == null) {
            return Errors.from(i18nResolver.getText("com.jalrivia.jira.bundle.invalid-version"));
        }
        if (content.getComponentId() == null || projectComponentManager.getProjectComponent(content.getComponentId()) == null) {
            return Errors.from(i18nResolver.getText("com.jalrivia.jira.bundle.invalid-component"));
        }
        // A bundle id of -1 marks a content not yet in any bundle, so the duplicate check is
        // skipped.
        if (content.getBundleId() != -1) {
            List<BundleContentImp> contents = getComponentsOfBundle(content.getBundleId());
            BundleContentImp matching = null;
            for (BundleContentImp existing : contents) {
                // The content's own row is excluded by id, so saving an unchanged content is not
                // reported as a duplicate. Example: existing content id 5 with component 10 and
                // version 20 conflicts with a new content id -1 with component 10 and version 20,
                // but not with itself.
                if (content.getId() != existing.getId()) {
                    if (content.getComponentId().equals(existing.getComponentId())) {
                        if (content.getVersionId().equals(existing.getVersionId())) {
                            matching = existing;
                            break;
                        }
                    }
                }
            }
            if (matching != null) {
                return Errors.from(i18nResolver.getText("com.jalrivia.jira.bundle.component-already-exist", matching.getComponentName(), matching.getVersionName()));
            }

        }
        return new Errors();
    }

    @EventListener
    public void onVersionMerged(VersionMergeEvent event) {
        // Bundles pointing at the merged-away version lose their version link, and contents using
        // that version are deleted.
        long mergedVersionId = event.getMergedVersionId();
        removeVersionFromBundles(mergedVersionId);
        removeBundleContentsForVersion(mergedVersionId);
    }


    @EventListener
    public void onVersionUpdated(VersionUpdatedEvent event) {
        // A version change can alter the version names shown in the project's bundles, so only
        // that project's list is evicted.
        projectBundleCache.remove(event.getVersion().getProjectId());
    }

    @EventListener
    public void onVersionReleased(VersionReleaseEvent event) {
        projectBundleCache.remove(event.getVersion().getProjectId());
    }

    @EventListener
    public void onVersionDeleted(VersionDeleteEvent event) {
        // The same cleanup as for a merge: bundle version links are cleared and contents on the
        // deleted version are removed.
        long versionId = event.getVersionId();
        removeVersionFromBundles(versionId);
        removeBundleContentsForVersion(versionId);
    }

    @EventListener
    public void onProjectComponentUpdated(ProjectComponentUpdatedEvent event) {
        Long componentId = event.getId();
        // The component is looked up again, and when it is no longer found nothing is evicted.
        ProjectComponent component = projectComponentManager.getProjectComponent(componentId);
        if (component != null) {
            invalidateProjectCaches(component.getProjectId());
        }
    }

    @EventListener
    public void onProjectComponentDeleted(ProjectComponentDeletedEvent event) {
        removeBundleContentsForComponent(event.getId());
        logger.debug("Removed bundles containing component:{}", event.getId());
    }

    @EventListener
    public void onProjectUpdated(ProjectUpdatedEvent event) {
        invalidateProjectCaches(event.getProject().getId());
    }

    /**
     * Uses Long.equals on the content's component id, so content rows are never matched by
     * reference.
     */
    private void removeBundleContentsForComponent(final Long componentId) {
        removeBundleContentsMatching(new Predicate<BundleContentImp>() {
            public boolean evaluate(BundleContentImp input) {
                return input.getComponentId().equals(componentId);
            }
        });
    }

    /**
     * Bundles are matched by version id, the link is set to null and the bundle is saved through
     * updateBundle. That evicts the project cache and notifies listeners for each affected bundle.
     */
    private void removeVersionFromBundles(long versionId) {
        for (BundleImp imp : getAllBundles()) {
            if (imp.getVersionId() != null && imp.getVersionId().equals(versionId)) {
                try {
                    imp.setVersionId(null);
                    updateBundle(imp, false);
                } catch (NotFoundException ex) {
                    logger.error("Can not delete bundle:" + imp.getId() + " for version:" + versionId);
                }
            }
        }
    }

    @EventListener
    public void onProjectDeleted(ProjectDeletedEvent event) {
        deleteBundlesInProject(event.getId());

    }

    /**
     * The project's bundle list comes from projectBundleCache, loading it when it is not cached.
     * Each bundle is deleted separately, and one missing bundle only logs without stopping the
     * loop.
     */
    private void deleteBundlesInProject(Long projectId) {
        for (BundleImp imp : getAllBundles(projectId)) {
            try {
                deleteBundle(imp.getId());
            }catch(NotFoundException ex) {
                logger.error("requested bundle:"+imp.getId()+" is not found in project:"+projectId);
            }
        }
        projectBundleCache.remove(projectId); // the project is gone, so deleteBundle could not invalidate its entry
    }


    /**
     * Returns the first problem found, or an empty Errors. The name must not be blank. A positive
     * version id must exist, and no other bundle tied to that version may carry the same name.
     * Version ids of null, zero or below skip the version checks.
     */
    public Errors validateBundle(BundleImp imp) {
        if (imp.getBundleName() == null || imp.getBundleName().trim().length() == 0) {
            return Errors.from(i18nResolver.getText("com.jalrivia.jira.bundle.invalid-bundle-name"));
        }
        if (imp.getVersionId() != null && imp.getVersionId() > 0) {
            Version version = versionManager.getVersion(imp.getVersionId());
            if (imp.getVersionId() == null || version == null) {
                return Errors.from(i18nResolver.getText("com.jalrivia.jira.bundle.invalid-version"));
            }
            try {
                // Only the first bundle of the version is compared. A NotFoundException means no
                // bundle uses the version, which is valid.
                Bundle bundle = getBundleFromVersion(imp.getVersionId());
                if (imp.getId() != bundle.getID()) {
                    if (bundle.getBundleName().equals(imp.getBundleName())) {
                        return Errors.from(i18nResolver.getText("com.jalrivia.jira.bundle.bundle-name-and-version-combination-is-already-added"));
                    }
                }
            } catch (NotFoundException ignored) {
            }
        }
        return new Errors();
    }

    private DateTimeFormatter getDateFormatter() {
        // Dates are formatted for the logged-in user in ISO 8601 date style, without a time part.
        return dateTimeFormatter.forLoggedInUser().withStyle(DateTimeStyle.ISO_8601_DATE);
    }

    public Bundle[] getBundlesWithName(String bundleName) {
        return ao.find(Bundle.class, Query.select().where("BUNDLE_NAME = ?", bundleName));
    }

    public BundleContent[] getBundleContent(long componentId, long versionId) {
        // Returns null instead of an empty array when nothing matches. getBundles(formatter,
        // versions, components) checks for that null.
        BundleContent[] bundleContent = ao.find(BundleContent.class, Query.select().where("COMPONENT_ID = ? AND VERSION_ID = ?", componentId, versionId));
        if(bundleContent.length==0) {
            return null;
        }else{
            return bundleContent;
        }
    }

    public void addBundleListener(BundleListener bundleListener) {
        listeners.add(bundleListener);
    }

    public void removeBundleListener(BundleListener bundleListener) {
        listeners.remove(bundleListener);
    }

    public ReleaseProgress getReleaseProgress(int bundleId) {
        // The supplier is called once per status category, so each query starts from its own
        // clause builder. A single shared builder would keep appending conditions to the same
        // clause.
        return calculateReleaseProgress(() -> buildFixedInBundleClause(bundleId));
    }

    public ReleaseProgress getComponentVersionReleaseProgress(long componentId, long versionId) {
        return calculateReleaseProgress(() -> buildComponentVersionClause(componentId, versionId));
    }

    @Override
    public void invalidateAllCaches() {
        bundleContentCache.removeAll();
        projectBundleCache.removeAll();
    }

    @NotNull
    private ReleaseProgress calculateReleaseProgress(Supplier<JqlClauseBuilder> jqlBuilderFactory) {
        // Each query is the base clause AND one status category, for example issue in
        // fixedInBundle("7") AND statusCategory = "To Do" for bundle 7.
        com.atlassian.query.Query todoQuery = jqlBuilderFactory.get().and().statusCategory("To Do").buildQuery();
        com.atlassian.query.Query inProgressQuery = jqlBuilderFactory.get().and().statusCategory("In Progress").buildQuery();
        com.atlassian.query.Query doneQuery = jqlBuilderFactory.get().and().statusCategory("Done").buildQuery();

        ApplicationUser loggedInUser = authenticationContext.getLoggedInUser();
        // Counts run as the logged-in user, so only issues that user may see are counted.
        long todoCountValue = searchService.searchCount(loggedInUser, todoQuery);
        long doneCountValue = searchService.searchCount(loggedInUser, doneQuery);
        long inProgressValue = searchService.searchCount(loggedInUser, inProgressQuery);

        // The constructor takes the counts in the order done, in progress, to do. This differs
        // from the order in which they are computed.
        return new ReleaseProgress(doneCountValue, inProgressValue, todoCountValue);
    }

    private JqlClauseBuilder buildComponentVersionClause(long componentId, long versionId) {
        return JqlQueryBuilder.newClauseBuilder()
                .component(componentId)
                .and()
                .fixVersion(versionId);
    }

    private JqlClauseBuilder buildFixedInBundleClause(int bundleId) {
        return JqlQueryBuilder.newClauseBuilder()
                .addCondition("issue", Operator.IN, new FunctionOperand("fixedInBundle", "" + bundleId));
    }

    @Override
    public void afterPropertiesSet() {
        eventPublisher.register(this);
        cmpVersionMappingService.setBundleService(this);
    }

    /**
     * Overwrites only the released flag and the two dates, optionally syncs them to the project
     * version and notifies listeners. The caches are evicted after commit, so a rollback leaves
     * them as they were.
     */
    public void updateBundleReleaseInfo(int bundleId, boolean released, Date startDate, Date releaseDate, boolean syncProjectVersion) {
        Transaction transaction = Txn.begin();
        try {
            Bundle bundle = getBundle(bundleId);
            bundle.setReleased(released);
            bundle.setReleaseDate(releaseDate);
            bundle.setStartDate(startDate);
            bundle.save();

            if(syncProjectVersion) {
                syncProjectVersion(bundle);
            }

            listeners.forEach(l->l.onUpdated(toBundleImp(bundle)));

            transaction.commit();
            invalidateProjectCaches(bundle.getProjectId());
        } finally {
            transaction.finallyRollbackIfNotCommitted();
        }
    }
}
