/*
 * Keeps per-component version mappings in Active Objects. Each mapping links a project component
 * to a Jira project version and carries its own released and archived flags, start and release
 * dates, and description. Reads go through two Atlassian caches whose loaders are built in the
 * constructor: one maps a project id to its mappings with display fields filled in, the other maps
 * a component selection to the versions that selection may use. Writes run in Txn transactions and
 * clear the affected cache entries. When the sync setting is on, they also push values back to the
 * project version if only one mapping or one bundle uses it. Jira version, component and project
 * events and bundle listener callbacks keep rows and caches in step, once afterPropertiesSet has
 * registered the instance and setBundleService has supplied the bundle service.
 */
package com.jalrivia.jira.versioning;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.tx.Transactional;
import com.atlassian.cache.Cache;
import com.atlassian.cache.CacheLoader;
import com.atlassian.cache.CacheManager;
import com.atlassian.cache.CacheSettings;
import com.atlassian.cache.CacheSettingsBuilder;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.jira.bc.EntityNotFoundException;
import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.bc.project.component.ProjectComponentManager;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.datetime.DateTimeFormatter;
import com.atlassian.jira.datetime.DateTimeStyle;
import com.atlassian.jira.event.ProjectDeletedEvent;
import com.atlassian.jira.event.bc.project.component.ProjectComponentDeletedEvent;
import com.atlassian.jira.event.bc.project.component.ProjectComponentUpdatedEvent;
import com.atlassian.jira.event.project.AbstractVersionEvent;
import com.atlassian.jira.event.project.VersionArchiveEvent;
import com.atlassian.jira.event.project.VersionCreateEvent;
import com.atlassian.jira.event.project.VersionDeleteEvent;
import com.atlassian.jira.event.project.VersionMergeEvent;
import com.atlassian.jira.event.project.VersionMoveEvent;
import com.atlassian.jira.event.project.VersionReleaseEvent;
import com.atlassian.jira.event.project.VersionUnarchiveEvent;
import com.atlassian.jira.event.project.VersionUnreleaseEvent;
import com.atlassian.jira.event.project.VersionUpdatedEvent;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.issue.search.SearchProvider;
import com.atlassian.jira.jql.builder.JqlClauseBuilder;
import com.atlassian.jira.jql.builder.JqlQueryBuilder;
import com.atlassian.jira.permission.GlobalPermissionKey;
import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.project.version.VersionManager;
import com.atlassian.jira.security.GlobalPermissionManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.security.roles.ProjectRoleManager;
import com.atlassian.jira.transaction.Transaction;
import com.atlassian.jira.transaction.Txn;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.web.bean.PagerFilter;
import com.atlassian.query.Query;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.message.I18nResolver;
import com.jalrivia.jira.versioning.avatar.AvatarService;
import com.jalrivia.jira.versioning.bundles.BundleListener;
import com.jalrivia.jira.versioning.bundles.BundleService;
import com.jalrivia.jira.versioning.componentversions.CmpVersionMappingCacheKey;
import com.jalrivia.jira.versioning.data.CmpVersionUpdateInfo;
import com.jalrivia.jira.versioning.data.ComponentReleaseCheckResult;
import com.jalrivia.jira.versioning.data.UserWithAvatar;
import com.jalrivia.jira.versioning.settings.PluginConfiguration;
import com.jalrivia.jira.versioning.settings.SettingsService;
import com.jalrivia.jira.versioning.util.NumericalVersionComparator;
import com.jalrivia.jira.versioning.util.ProjectIdResolver;
import com.jalrivia.jira.versioning.versionoperations.VersionTransferService;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;

/**
 * Implements the Spring lifecycle hooks so that event registration happens in afterPropertiesSet
 * and is undone in destroy. It also listens to bundle changes because bundle versions can be part
 * of the cached version lists.
 */
@Transactional
public class CmpVersionMappingServiceImpl implements CmpVersionMappingService, DisposableBean, InitializingBean, BundleListener {
    protected Logger log = LoggerFactory.getLogger(CmpVersionMappingServiceImpl.class);
    private final VersionManager versionManager;
    private final ProjectComponentManager componentManager;
    private final JiraAuthenticationContext authenticationContext;
    private final ProjectRoleManager projectRoleManager;
    /**
     * Base formatter only; every use narrows it with forLoggedInUser and the date picker style, so
     * parsing and formatting follow the current user's settings.
     */
    private final DateTimeFormatter dateTimeFormat;
    private final ActiveObjects activeObjects;
    private final ProjectManager projectManager;
    private final EventPublisher eventPublisher;
    private final I18nResolver i18nResolver;
    private final ProjectIdResolver projectIdResolver;
    private final VersionTransferService versionTransferService;
    private final SettingsService settingsService;
    private final AvatarService avatarService;
    /**
     * Not final and not set by the constructor; it stays null until setBundleService runs, and
     * destroy, getBundleVersions, updateMapping and the sync checks dereference it.
     */
    private BundleService bundleService;
    private final JiraVersionCompatibilitySupport jiraVersionCompatibilitySupport;
    /**
     * Keyed by project id, selected component ids and the include-all flag; the loader uses only
     * the component ids and the flag, while the project id inside the key is read by the
     * per-project invalidation.
     */
    private Cache<CmpVersionMappingCacheKey, List<Version>> componentToVersionMappingCache;
    /**
     * Maps a project id to that project's mappings, newest first, with component, version and
     * project names and formatted dates already set; entries whose version no longer exists are
     * left out by the loader.
     */
    private Cache<Long, List<CmpVersionMappingImp>> projectMappingCache;
    /**
     * Both stay null when the application version string cannot be parsed, so callers of
     * getMajorVersion and getMinorVersion must allow for null.
     */
    private Integer majorVersion;
    private Integer minorVersion;

    public CmpVersionMappingServiceImpl(ActiveObjects activeObjects, VersionManager versionManager, ProjectComponentManager componentManager,
                                        ProjectManager projectManager, EventPublisher eventPublisher,
                                        ApplicationProperties salAppProperties,
                                        I18nResolver i18nResolver,
                                        JiraAuthenticationContext authenticationContext,
                                        CacheManager cacheManager,
                                        SearchProvider searchProvider,
                                        ProjectRoleManager projectRoleManager,
                                        DateTimeFormatter dateTimeFormat,
                                        ProjectIdResolver projectIdResolver,
                                        VersionTransferService versionTransferService,
                                        SettingsService settingsService,
                                        AvatarService avatarService,
                                        JiraVersionCompatibilitySupport jiraVersionCompatibilitySupport) {
        this.activeObjects = activeObjects;
        this.versionManager = versionManager;
        this.componentManager = componentManager;
        this.projectManager = projectManager;
        this.eventPublisher = eventPublisher;
        this.i18nResolver = i18nResolver;
        this.authenticationContext = authenticationContext;
        this.projectRoleManager = projectRoleManager;
        this.dateTimeFormat = dateTimeFormat;
        this.projectIdResolver = projectIdResolver;
        this.versionTransferService = versionTransferService;
        this.avatarService = avatarService;
        this.settingsService = settingsService;
        this.jiraVersionCompatibilitySupport = jiraVersionCompatibilitySupport;
        // Runs before cache creation; neither step depends on the other. Both finish before any
        // event can arrive, because registration waits for afterPropertiesSet.
        decodeJIRAVersion(salAppProperties);
        createCaches(cacheManager);
    }

    /**
     * Reads the leading "major.minor" digits with an anchored regex, so "8.20.1" gives major 8 and
     * minor 20. When nothing matches, group() throws, the catch logs a warning and both fields
     * keep their previous null.
     */
    private void decodeJIRAVersion(ApplicationProperties salAppProperties) {
        String versionString = salAppProperties.getVersion();
        try {
            String versionRegex = "^(\\d+)\\.(\\d+)";
            Pattern versionPattern = Pattern.compile(versionRegex);
            Matcher versionMatcher = versionPattern.matcher(versionString);
            versionMatcher.find();

            // Integer.decode also accepts hex and octal prefixes; a plain number such as "20"
            // decodes as decimal 20. If the minor part fails after the major part succeeded,
            // majorVersion stays set and minorVersion stays null.
            majorVersion = Integer.decode(versionMatcher.group(1));
            minorVersion = Integer.decode(versionMatcher.group(2));
        } catch (Exception e) {
            log.warn("Can't decode major and version number from:" + versionString);
        }
    }

    /**
     * Undoes afterPropertiesSet and setBundleService in reverse: stops events first so no handler
     * refills the caches while they are cleared, then detaches from the bundle service, which must
     * have been set.
     */
    public void destroy() {
        eventPublisher.unregister(this);
        invalidateAllCaches();
        bundleService.removeBundleListener(this);
    }

    @Override
    public void invalidateAllCaches() {
        log.debug("invalidateAllCaches");
        componentToVersionMappingCache.removeAll();
        projectMappingCache.removeAll();
    }

    @Override
    public List<Version> getAllVersions(String projectKey, boolean isValid, boolean excludeArchived) {
        Project project = getProject(projectKey);
        if (project == null) {
            log.error("Unknown project:" + projectKey);
            return Collections.emptyList();
        }
        return getAllVersions(project.getId(), isValid, excludeArchived);
    }

    @Override
    public Project getProject(String projectKey) {
        return projectManager.getProjectObjByKey(projectKey);
    }

    @Override
    public List<Version> getAllVersions(Long projectId, boolean isValid, boolean excludeArchived) {
        Collection<com.atlassian.jira.project.version.Version> allVersions = versionManager.getVersions(projectId);
        List<Version> result = new ArrayList<>(allVersions.size());
        for (com.atlassian.jira.project.version.Version atlasVersion : allVersions) {
            if (excludeArchived && atlasVersion.isArchived()) {
                continue;
            }
            result.add(new Version(atlasVersion, isValid, false));
        }
        sortVersions(result);
        return result;
    }

    /**
     * Sorts in place: ascending or descending through NumericalVersionComparator for the two
     * alphabetical strategies, and by Jira sequence for any other strategy. An exception from the
     * settings lookup or a comparator is printed, not rethrown, and leaves the list in whatever
     * order it had reached.
     */
    private void sortVersions(List<Version> result) {
        try {
            PluginConfiguration pluginConfiguration = settingsService.getPluginConfiguration();
            if (pluginConfiguration.getVersionSortStrategy() == PluginConfiguration.VersionSortStrategy.ALPHABETICAL_ASC) {
                result.sort(new NumericalVersionComparator(1));
            } else if (pluginConfiguration.getVersionSortStrategy() == PluginConfiguration.VersionSortStrategy.ALPHABETICAL_DSC) {
                result.sort(new NumericalVersionComparator(-1));
            } else {
                result.sort(Comparator.comparing(Version::getSequence));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public List<Component> getAllComponents(String projectKey) {
        Project project = getProject(projectKey);
        if (project == null) {
            log.error("Unknown project:" + projectKey);
            return Collections.emptyList();
        }
        return getAllComponents(project.getId());
    }

    @Override
    public List<Component> getAllComponents(Long projectId) {
        Collection<ProjectComponent> allComponents = componentManager.findAllForProject(projectId);
        List<Component> result = new ArrayList<>(allComponents.size());
        for (ProjectComponent atlasComponent : allComponents) {
            Component component = new Component(atlasComponent);
            result.add(component);
        }
        return result;
    }

    @Override
    public List<CmpVersionMappingImp> getAllMappings(String projectKey) throws NotFoundException {
        Project projectObjByKey = projectManager.getProjectObjByKey(projectKey);
        if (projectObjByKey != null) {
            return getAllMappings(projectObjByKey.getId());
        }
        throw new NotFoundException("No project with key " + projectKey + " exist");
    }

    @Override
    public List<CmpVersionMappingImp> getAllMappings() {
        List<Project> projectObjects = projectManager.getProjectObjects();
        List<CmpVersionMappingImp> allMappings = new ArrayList<>(400);
        ApplicationUser loggedInUser = authenticationContext.getLoggedInUser();

        for (Project projectObject : projectObjects) {
            if (hasBrowseOrAdministerProjectPermission(projectObject, loggedInUser)) {
                List<CmpVersionMappingImp> mappingsForProject = getAllMappings(projectObject.getId());
                allMappings.addAll(mappingsForProject);
            }
        }
        return allMappings;
    }

    @Override
    public boolean hasBrowseOrAdministerProjectPermission(Project projectObject, ApplicationUser loggedInUser) {
        PermissionManager permissionManager = ComponentAccessor.getPermissionManager();
        return permissionManager.hasPermission(ProjectPermissions.BROWSE_PROJECTS, projectObject, loggedInUser) ||
                hasAdministerProjectPermission(projectObject, loggedInUser);
    }

    @Override
    public boolean hasAdministerProjectPermission(Project projectObject, ApplicationUser loggedInUser) {
        PermissionManager permissionManager = ComponentAccessor.getPermissionManager();
        GlobalPermissionManager globalPermissionManager = ComponentAccessor.getGlobalPermissionManager();
        return permissionManager.hasPermission(ProjectPermissions.ADMINISTER_PROJECTS, projectObject, loggedInUser) ||
                globalPermissionManager.hasPermission(GlobalPermissionKey.ADMINISTER, loggedInUser) ||
                globalPermissionManager.hasPermission(GlobalPermissionKey.SYSTEM_ADMIN, loggedInUser);
    }

    @Override
    public boolean hasCMPermission(Project projectObject, ApplicationUser loggedInUser) {
        Long cmRoleId = settingsService.getPluginConfiguration().getConfigurationManagementRoleId();
        return cmRoleId != null && projectRoleManager.isUserInProjectRole(loggedInUser, projectRoleManager.getProjectRole(cmRoleId), projectObject);
    }

    @Override
    public List<CmpVersionMappingImp> getAllMappings(Long projectId) {
        List<CmpVersionMappingImp> cmpVersionMappingImps = projectMappingCache.get(projectId);
        return new ArrayList<>(cmpVersionMappingImps != null ? cmpVersionMappingImps : new ArrayList<>());
    }

    @Override
    public ComponentReleaseCheckResult preCheckComponentVersionRelease(long componentId, long versionId) throws NotFoundException {
        ProjectComponent component = componentManager.getProjectComponent(componentId);
        com.atlassian.jira.project.version.Version version = versionManager.getVersion(versionId);
        if (component == null) {
            throw new NotFoundException("No component with id:" + componentId);
        }
        if (version == null) {
            throw new NotFoundException("No version with id:" + versionId);
        }
        try {
            ComponentReleaseCheckResult componentReleaseCheckResult = new ComponentReleaseCheckResult();
            componentReleaseCheckResult.setVersionToBeReleased(new Version(version, true, false));
            // A name-based JQL string kept on the result for display; the count below uses the
            // id-based query from getUnresolvedIssuesJQL instead.
            componentReleaseCheckResult.setQuery("component=\"" + component.getName() + "\" and fixVersion=\"" + version.getName() + "\" and resolution is EMPTY");
            // An unlimited pager makes the count cover every matching issue rather than one page.
            int unresolvedIssuesInTheComponentVersion = jiraVersionCompatibilitySupport.getIssueCount(getUnresolvedIssuesJQL(componentId, versionId), PagerFilter.getUnlimitedFilter());
            // With no unresolved issues the version can be released directly, so the list of
            // alternative versions stays empty.
            if (unresolvedIssuesInTheComponentVersion == 0) {
                return componentReleaseCheckResult;
            }

            componentReleaseCheckResult.setNumberOfUnresolvedIssues(unresolvedIssuesInTheComponentVersion);
            Project project = getProject(component.getProjectId());
            // Lists.asList with an empty rest array builds a one-element list holding componentId.
            // includeAllVersions is false, so only versions mapped to the component, plus bundle
            // versions when shown, are offered as targets.
            List<Version> applicableVersions = getApplicableVersions(Lists.asList(componentId, new Long[]{}), project.getId(), false);

            for (Version applicableVersion : applicableVersions) {
                // Skips released versions and the id -1 "unknown" placeholder that
                // addUnknownVersion puts into every mapped list.
                if (!applicableVersion.isReleased() && applicableVersion.getId() > -1) {
                    componentReleaseCheckResult.addUnreleasedVersion(applicableVersion);
                }
            }
            return componentReleaseCheckResult;
        } catch (SearchException e) {
            // SearchException is checked, so it is rethrown unchecked to keep the interface
            // signature free of it.
            throw new RuntimeException(e);
        }
    }

    /**
     * Builds the query from ids: issues in this component, with this fix version, and unresolved.
     * Ids stay valid when a component or version is renamed.
     */
    private Query getUnresolvedIssuesJQL(long componentId, long versionId) {
        JqlClauseBuilder clauseBuilder = JqlQueryBuilder.newClauseBuilder();
        return clauseBuilder.component(componentId).and().fixVersion(versionId).and().unresolved().buildQuery();
    }

    @Override
    public void releaseComponentVersion(long componentId, long currentVersionId, long newVersionId, Date versionReleaseDate, ComponentReleaseCheckResult.ReleaseStrategy releaseStrategy) throws NotFoundException {
        try {
            CmpVersionMapping mappingToRelease = getMapping(componentId, currentVersionId);
            if (mappingToRelease == null) {
                throw new NotFoundException("Version you are trying to release is not valid for the component");
            }
            // -1 means no target version was chosen, so the target mapping is neither looked up
            // nor required.
            CmpVersionMapping mappingForTargetVersion = newVersionId != -1 ? getMapping(componentId, newVersionId) : null;
            if (newVersionId != -1 && mappingForTargetVersion == null) {
                throw new NotFoundException("Version you are trying to move issues is not valid for the component");
            }
            com.atlassian.jira.project.version.Version version = versionManager.getVersion(currentVersionId);
            if (version == null) {
                throw new NotFoundException("Version you are trying to release does not exist");
            }
            // Issues are moved before the mapping changes, so a SearchException from the move
            // leaves the mapping unreleased.
            if (releaseStrategy == ComponentReleaseCheckResult.ReleaseStrategy.MOVE_ISSUES) {
                moveUnresolvedIssuesToNewVersion(componentId, currentVersionId, newVersionId);
            }
            CmpVersionMapping mapping = getMapping(componentId, currentVersionId);
            if (versionReleaseDate != null) {
                // Compares calendar days with the deprecated Date getters, which use the JVM
                // default time zone. A chosen date at 10:00 and a project release date at 18:00 on
                // the same day count as equal, and no date update happens.
                int year = versionReleaseDate.getYear();
                int month = versionReleaseDate.getMonth();
                int day = versionReleaseDate.getDate();

                Date releaseDateOfProjectVersion = version.getReleaseDate();
                // The comparison is against the project version's release date, not the mapping's
                // own date; a project version with no release date always leads to an update.
                if (releaseDateOfProjectVersion == null ||
                        year !=  releaseDateOfProjectVersion.getYear() ||
                        month != releaseDateOfProjectVersion.getMonth() ||
                day != releaseDateOfProjectVersion.getDate()) {
                    updateReleaseDate(mapping.getID(), versionReleaseDate);
                }
            }
            // The released flag is set last, after the optional date change, and through
            // updateReleaseStatus it can also mark the project version released when sync applies.
            updateReleaseStatus(mapping.getID(), true);
        } catch (SearchException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void unreleaseComponentVersion(long componentId, long versionId) throws NotFoundException {
        ProjectComponent component = componentManager.getProjectComponent(componentId);
        com.atlassian.jira.project.version.Version currentVersion = versionManager.getVersion(versionId);
        if (component == null) {
            throw new NotFoundException("No component with id:" + componentId);
        }
        if (currentVersion == null) {
            throw new NotFoundException("No version with id:" + versionId);
        }
        CmpVersionMapping mapping = getMapping(componentId, versionId);
        if (mapping == null) {
            throw new NotFoundException("Version you are trying to unrelease is not valid for the component");
        }
        updateReleaseStatus(mapping.getID(), false);
    }

    @Override
    public void updateVersion(int mappingID, CmpVersionUpdateInfo updateInfo) throws NotFoundException {
        CmpVersionMapping mapping = getMapping(mappingID);

        // getDate prefers a positive epoch value over the string; for example a release date of 0
        // with a string set falls back to parsing that string.
        mapping.setReleaseDate(getDate(updateInfo.getReleaseDate(), updateInfo.getReleaseDateStr()));
        mapping.setStartDate(getDate(updateInfo.getStartDate(), updateInfo.getStartDateStr()));
        mapping.setDescription(updateInfo.getDescription());
        mapping.setReleased(updateInfo.isReleased());
        mapping.setArchived(updateInfo.isArchived());
        mapping.save();

        if (settingsService.getPluginConfiguration().isSynchProjectAndComponentVersions()) {
            // Unlike the single-field updates, the whole updateInfo from the request is pushed,
            // not a snapshot of the project version with one field changed.
            updateProjectVersionIfVersionIsNotReused(updateInfo, versionManager.getVersion(mapping.getVersionId()));
        }
        invalidateComponentToVersionMappingCacheForProject(mapping.getProjectId());
    }

    @Override
    public CmpVersionMapping getMapping(int mappingId) throws NotFoundException {
        CmpVersionMapping[] cmpVersionMappings = activeObjects.find(CmpVersionMapping.class, net.java.ao.Query.select().where("ID = ?", mappingId));
        if (cmpVersionMappings.length == 0) {
            throw new NotFoundException("Can not find mapping:" + mappingId);
        }
        return cmpVersionMappings[0];
    }

    @Override
    public CmpVersionMappingImp getMappingImp(int mappingId) throws NotFoundException {
        CmpVersionMapping cmpVersionMapping = getMapping(mappingId);
        CmpVersionMappingImp cmpVersionMappingImp = new CmpVersionMappingImp(cmpVersionMapping);
        setExtraInformationOnMappingImp(cmpVersionMappingImp);
        return cmpVersionMappingImp;
    }

    /**
     * Only positive epoch milliseconds are taken as given; null, zero or negative values fall
     * through to string parsing.
     */
    public Date getDate(Long date, String dateStr) {
        if (date != null && date > 0) {
            return new Date(date);
        }
        return fromStringToDate(dateStr);
    }

    @Override
    public Date fromStringToDate(String releaseDate) {
        try {
            if (releaseDate == null || releaseDate.length() == 0) return null;
            try {
                Date date = new SimpleDateFormat(PluginConfiguration.BACKEND_DATE_FORMAT, authenticationContext.getLocale()).parse(releaseDate);
                // 3600000 * 12 = 43,200,000 ms, about 12 hours, fits in an int. It moves a parsed
                // midnight to noon, so a shift of up to 12 hours either way still falls on the
                // same calendar day. The date picker fallback below is not shifted.
                date.setTime(date.getTime() + 3600000 * 12);
                return date;
            } catch (Exception ex) {
            }
            return dateTimeFormat.forLoggedInUser().withStyle(DateTimeStyle.DATE_PICKER).parse(releaseDate);
        } catch (Exception e) {
            log.error(e.getMessage());
            return null;
        }
    }

    @Override
    public CmpVersionMapping updateMappingDescription(int mappingId, String description) throws NotFoundException {

        Transaction tx = Txn.begin();
        try {
            log.debug("Updating description of mapping {} to {}", mappingId, description);
            CmpVersionMapping mapping = findMapping(mappingId);
            mapping.setDescription(description);
            mapping.save();

            // The project version's current state is copied first and only the description is
            // replaced, so its dates and flags are sent back unchanged.
            updateProjectVersionIfSynchEnabled(mapping.getVersionId(), (updateInfo, projectVersion) -> updateInfo.setDescription(description));
            invalidateComponentToVersionMappingCacheForProject(mapping.getProjectId());
            tx.commit();
            log.debug("Description update is completed");
            return mapping;
        } finally {
            tx.finallyRollbackIfNotCommitted();
        }
    }

    /**
     * Finds every unresolved issue of the component with the current fix version through the
     * id-based query and an unlimited pager, then hands them to the transfer service to switch
     * their fix version to newVersionId.
     */
    private void moveUnresolvedIssuesToNewVersion(long componentId, long currentVersionId, long newVersionId) throws NotFoundException, SearchException {
        List<Issue> issues = jiraVersionCompatibilitySupport.searchOverrideSecurity(getUnresolvedIssuesJQL(componentId, currentVersionId), PagerFilter.getUnlimitedFilter());
        versionTransferService.transferFixVersion(currentVersionId, newVersionId, issues);
    }

    @Override
    public CmpVersionMapping getMapping(long componentId, long versionId) {
        net.java.ao.Query query = net.java.ao.Query.select().where("COMPONENT_ID = ? AND VERSION_ID = ?", componentId, versionId);
        CmpVersionMapping[] cmpVersionMappings = activeObjects.find(CmpVersionMapping.class, query);
        if (cmpVersionMappings.length == 0) {
            return null;
        }
        return cmpVersionMappings[0];
    }

    @Override
    public CmpVersionMapping updateReleaseDate(int mappingId, Date releaseDate) throws NotFoundException {

        Transaction tx = Txn.begin();
        try {
            log.debug("Updating release date of mapping {} to {}", mappingId, releaseDate);
            CmpVersionMapping mapping = findMapping(mappingId);
            mapping.setReleaseDate(releaseDate);
            mapping.save();

            updateProjectVersionReleaseDate(releaseDate, mapping.getVersionId());
            invalidateAllCaches();
            tx.commit();
            log.debug("Release date update is completed");
            return mapping;
        } finally {
            tx.finallyRollbackIfNotCommitted();
        }

    }


    @Override
    public CmpVersionMapping updateStartDate(int mappingId, Date startDate) throws NotFoundException {
        Transaction tx = Txn.begin();
        try {
            log.debug("Updating start date of mapping {} to {}", mappingId, startDate);
            CmpVersionMapping mapping = findMapping(mappingId);
            mapping.setStartDate(startDate);
            mapping.save();
            updateProjectVersionStartDate(startDate, mapping.getVersionId());
            invalidateAllCaches();
            tx.commit();
            log.debug("Start date update is completed");
            return mapping;
        } finally {
            tx.finallyRollbackIfNotCommitted();
        }
    }

    @Override
    public CmpVersionMapping updateReleaseStatus(int mappingId, boolean released) throws NotFoundException {
        Transaction tx = Txn.begin();
        try {
            log.debug("Updating release flag of mapping {} to {}", mappingId, released);
            CmpVersionMapping mapping = findMapping(mappingId);
            mapping.setReleased(released);
            mapping.save();
            updateProjectVersionIfSynchEnabled(mapping.getVersionId(), (updateInfo, projectVersion) -> updateInfo.setReleased(released));
            invalidateAllCaches();
            tx.commit();
            log.debug("Release flag update is completed");
            return mapping;
        } finally {
            tx.finallyRollbackIfNotCommitted();
        }
    }

    @Override
    public void updateArchiveStatus(int mappingId, boolean archived) throws NotFoundException {
        Transaction tx = Txn.begin();
        try {
            log.debug("Updating archive flag of mapping {} to {}", mappingId, archived);
            CmpVersionMapping mapping = findMapping(mappingId);
            mapping.setArchived(archived);
            mapping.save();
            updateProjectVersionIfSynchEnabled(mapping.getVersionId(), (updateInfo, projectVersion) -> updateInfo.setArchived(archived));
            invalidateAllCaches();
            tx.commit();
            log.debug("Archive flag update is completed");
        } finally {
            tx.finallyRollbackIfNotCommitted();
        }
    }

    @Override
    public Integer getMajorVersion() {
        return majorVersion;
    }

    @Override
    public Integer getMinorVersion() {
        return minorVersion;
    }

    private void createCaches(CacheManager cacheManager) {
        // setting context classloader to the plugin's classloader while the caches are created

        ClassLoader previous = Thread.currentThread().getContextClassLoader();
        try {
            Thread.currentThread().setContextClassLoader(CmpVersionMappingCacheKey.class.getClassLoader());

            // One settings object serves both caches: remote, replicated by invalidation, at most
            // 1000 entries each, and each entry dropped after 60 minutes without access.
            CacheSettings cacheSettings = new CacheSettingsBuilder()
                    .remote()
                    .replicateViaInvalidation()
                    .maxEntries(1000)
                    .expireAfterAccess(60, TimeUnit.MINUTES)
                    .build();
            // On a miss the loader computes versions from the database using only the key's
            // component ids and include-all flag.
            componentToVersionMappingCache = cacheManager.getCache("com.jalrivia.cbsv.componentToVersionMappingCache",
                    new CacheLoader<CmpVersionMappingCacheKey, List<Version>>() {
                        @Override
                        @Nonnull
                        public List<Version> load(@Nonnull CmpVersionMappingCacheKey key) {
                            return getApplicableVersionsFromDB(key.componentIds, key.includeAllVersions);
                        }
                    },
                    cacheSettings
            );

            // On a miss the loader reads the project's mapping rows and decorates them.
            projectMappingCache = cacheManager.getCache("com.jalrivia.cbsv.projectMappingCache",
                    new CacheLoader<Long, List<CmpVersionMappingImp>>() {
                        @Override
                        @Nonnull
                        public List<CmpVersionMappingImp> load(@Nonnull Long key) {
                            return getAllMappingsFromDB(key);
                        }
                    },
                    cacheSettings
            );
        } finally {
            // Restores the caller's context class loader even if cache creation throws.
            Thread.currentThread().setContextClassLoader(previous);
        }
        log.debug("Created caches");
    }

    @EventListener
    public void onSettingsUpdate(SettingsService.SettingsUpdatedEvent settingsUpdatedEvent) {
        log.debug("Invalidating caches due to settings update");
        invalidateAllCaches();
    }

    @EventListener
    public void onProjectDelete(ProjectDeletedEvent projectDeletedEvent) {
        Long projectId = projectDeletedEvent.getId();
        projectMappingCache.remove(projectId);
        invalidateComponentToVersionMappingCacheForProject(projectId);
    }

    /**
     * Drops the project's mapping list and every version list keyed to this project or to project
     * id -1. Keys from other projects stay cached.
     */
    private void invalidateComponentToVersionMappingCacheForProject(Long projectId) {
        projectMappingCache.remove(projectId);
        Collection<CmpVersionMappingCacheKey> cmpVersionMappingCacheKeys = componentToVersionMappingCache.getKeys();
        for (CmpVersionMappingCacheKey cmpVersionMappingCacheKey : cmpVersionMappingCacheKeys) {
            if (cmpVersionMappingCacheKey.projectId.equals(-1L) ||
                    cmpVersionMappingCacheKey.projectId.equals(projectId)) {
                componentToVersionMappingCache.remove(cmpVersionMappingCacheKey);
            }
        }
    }

    @EventListener
    public void onProjectComponentDelete(ProjectComponentDeletedEvent projectComponentDeletedEvent) {
        Long componentId = projectComponentDeletedEvent.getId();
        List<CmpVersionMapping> mappingsForComponent = getMappingsForComponent(projectComponentDeletedEvent.getId());
        if (mappingsForComponent.size() > 0) {
            deleteMappings(mappingsForComponent);
            invalidateCachesForComponent(componentId);
        }
        log.debug("Deleted component versions containing component:{}", projectComponentDeletedEvent.getId());
    }

    @Override
    public List<CmpVersionMapping> getMappingsForComponent(Long componentId) {
        net.java.ao.Query where = net.java.ao.Query.select().where("COMPONENT_ID = ?", componentId);
        CmpVersionMapping[] cmpVersionMappings = activeObjects.find(CmpVersionMapping.class, where);
        if (cmpVersionMappings.length > 0) {
            Long projectId = projectIdResolver.getProjectIdFromMapping(cmpVersionMappings[0]);
            if (hasBrowseOrAdministerProjectPermission(projectManager.getProjectObj(projectId),
                    authenticationContext.getLoggedInUser())) {
                return Arrays.asList(cmpVersionMappings);
            }
        }
        return Collections.emptyList();
    }

    /**
     * Deletes row by row, each in its own Txn via deleteMapping. A row that has already
     * disappeared is logged and skipped so the remaining ones are still deleted.
     */
    private void deleteMappings(List<CmpVersionMapping> mappingList) {
        for (CmpVersionMapping cmpVersionMapping : mappingList) {
            try {
                deleteMapping(cmpVersionMapping.getID());
            } catch (NotFoundException e) {
                log.error("Can not find mapping to be deleted", e);
            }
        }
    }

    /**
     * Removes every version-list key whose selection contains the component, then the owning
     * project's mapping list. When the component can no longer be found, the project's mapping
     * list is left as is.
     */
    private void invalidateCachesForComponent(Long componentId) {
        Collection<CmpVersionMappingCacheKey> cmpVersionMappingCacheKeys = componentToVersionMappingCache.getKeys();
        for (CmpVersionMappingCacheKey cmpVersionMappingCacheKey : cmpVersionMappingCacheKeys) {
            if (cmpVersionMappingCacheKey.containsMappingForComponent(componentId)) {
                log.debug(componentToVersionMappingCache.getName(), cmpVersionMappingCacheKey);
                componentToVersionMappingCache.remove(cmpVersionMappingCacheKey);
            }
        }

        ProjectComponent projectComponent;
        try {
            projectComponent = componentManager.find(componentId);
            Long projectId = projectComponent.getProjectId();
            projectMappingCache.remove(projectId);
            log.debug(projectMappingCache.getName(), projectId);
        } catch (EntityNotFoundException e) {
        }
    }

    @Override
    public void deleteMapping(int mappingId) throws NotFoundException {
        Transaction tx = Txn.begin();
        try {
            log.debug("Deleting mapping {}", mappingId);
            CmpVersionMapping mapping = findMapping(mappingId);
            activeObjects.delete(mapping);

            Long projectId = mapping.getProjectId();
            Project project = getProject(projectId);

            if (project != null) {
                invalidateCachesForComponent(mapping.getComponentId());
                invalidateCachesForVersion(mapping.getVersionId());
            } else {
                log.error("Trying to invalidate caches of non existing project:" + projectId);
            }
            tx.commit();
            log.debug("Delete completed");
        } finally {
            tx.finallyRollbackIfNotCommitted();
        }
    }

    /**
     * Same lookup as getMapping(int), but logs a warning before throwing; used by the
     * transactional update methods.
     */
    private CmpVersionMapping findMapping(int mappingId) throws NotFoundException {
        net.java.ao.Query where = net.java.ao.Query.select().where("ID = ?", mappingId);
        CmpVersionMapping[] cmpVersionMappings = activeObjects.find(CmpVersionMapping.class, where);
        if (cmpVersionMappings.length == 0) {
            log.warn("Mapping {} is not found", mappingId);
            throw new NotFoundException("Can not find mapping:" + mappingId);
        }
        return cmpVersionMappings[0];
    }

    @Override
    public Project getProject(Long projectId) {
        return projectManager.getProjectObj(projectId);
    }

    /**
     * Scans every cached selection and removes any whose list contains the version, then the
     * owning project's mapping list. get on this loader-backed cache can trigger a load for a key
     * that has just expired.
     */
    public void invalidateCachesForVersion(Long versionId) {
        Collection<CmpVersionMappingCacheKey> cmpVersionMappingCacheKeys = componentToVersionMappingCache.getKeys();
        for (CmpVersionMappingCacheKey cmpVersionMappingCacheKey : cmpVersionMappingCacheKeys) {
            List<Version> cachedVersions = componentToVersionMappingCache.get(cmpVersionMappingCacheKey);
            if (cachedVersions == null) {
                continue; // Already deleted or invalidated
            }
            for (Version cachedVersion : cachedVersions) {
                if (cachedVersion.getId().equals(versionId)) {
                    log.debug(componentToVersionMappingCache.getName(), cmpVersionMappingCacheKey);
                    componentToVersionMappingCache.remove(cmpVersionMappingCacheKey);
                }
            }
        }
        // When the version is already gone from Jira its project cannot be resolved, so the
        // project mapping list is kept; the per-project loader filters such rows anyway.
        com.atlassian.jira.project.version.Version version = versionManager.getVersion(versionId);
        if (version != null) {
            Long projectId = version.getProjectId();
            log.debug(projectMappingCache.getName(), projectId);
            projectMappingCache.remove(projectId);
        }
    }

    /**
     * Builds the list used when no component is selected, and it is not cached. Under
     * ALL_PROJECT_VERSIONS the result is empty. Otherwise each bundle whose version still exists
     * becomes an entry that carries the bundle name, the bundle's release date and released flag,
     * and true as the final flag. How project versions are added then depends on the no-component
     * setting.
     */
    private List<Version> getBundleVersions(Long projectId, boolean includeAllVersions) {
        PluginConfiguration configuration = settingsService.getPluginConfiguration();
        PluginConfiguration.NoComponentBehavior noComponentBehavior =
                configuration.getNoComponentBehavior();

        if (noComponentBehavior == PluginConfiguration.NoComponentBehavior.ALL_PROJECT_VERSIONS) {
            return Collections.emptyList();
        }
        List<BundleImp> allBundles = bundleService.getAllBundles(projectId);
        List<Version> result = new ArrayList<>(allBundles.size());
        for (BundleImp bundle : allBundles) {
            Long versionId = bundle.getVersionId();
            com.atlassian.jira.project.version.Version atlasVersion = versionManager.getVersion(versionId);
            if (atlasVersion == null) {
                continue;
            }
            // The bundle name takes the slot that holds the description in mapping-derived
            // entries, and the final true marks the entry as a bundle.
            Version version = new Version(atlasVersion.getId(), atlasVersion.getName(), bundle.getBundleName(),
                    bundle.getReleaseDate(), bundle.isReleased(), true,
                    atlasVersion.getSequence(), atlasVersion.isArchived(), true);
            result.add(version);
        }

        // ONLY_BUNDLE_VERSIONS adds the remaining project versions only when all versions are
        // requested; the if-no-bundle mode does the same, but returns an empty list when the
        // project has no bundles. Any other mode keeps just the bundle entries.
        if (noComponentBehavior == PluginConfiguration.NoComponentBehavior.ONLY_BUNDLE_VERSIONS) {
            if (includeAllVersions) {
                addMissingVersions(projectId, result);
            }
        } else if (noComponentBehavior ==
                PluginConfiguration.NoComponentBehavior.ALL_PROJECT_VERSIONS_IF_NO_BUNDLE_DEFINED) {
            if (result.size() == 0) {
                return Collections.emptyList();
            } else if (includeAllVersions) {
                addMissingVersions(projectId, result);
            }
        }
        sortVersions(result);
        return result;
    }

    @Override
    public List<Version> getApplicableVersions(List<Long> selectedComponentIds, long projectId, boolean includeAllVersions) {
        ProjectComponent firstComponent = projectId == -1L && selectedComponentIds != null && selectedComponentIds.size() > 0
                ? componentManager.getProjectComponent(selectedComponentIds.get(0)) : null;
        Project projectObj = projectManager.getProjectObj(firstComponent != null ? firstComponent.getProjectId() : projectId);
        if (!hasBrowseOrAdministerProjectPermission(projectObj, authenticationContext.getLoggedInUser())) {
            return Collections.emptyList();
        }
        List<Version> versionList;
        if (selectedComponentIds == null || selectedComponentIds.size() == 0) {
            if (projectId == -1L) {
                return Collections.emptyList();
            } else {
                versionList = getBundleVersions(projectId, includeAllVersions);
            }
        } else {
            // Resolves -1 to the first component's project again so that the cache key always
            // holds a real project id and per-project invalidation can find it.
            projectId = (projectId == -1L) ? componentManager.getProjectComponent(selectedComponentIds.get(0)).getProjectId() : projectId;
            versionList = componentToVersionMappingCache.get(new CmpVersionMappingCacheKey(projectId, selectedComponentIds,
                    includeAllVersions));
        }
        return versionList != null ? versionList : Collections.emptyList();
    }

    /**
     * Appends every project version not already present, archived ones included, each marked not
     * valid. Presence is decided by Version's own equals.
     */
    private void addMissingVersions(Long projectId, List<Version> result) {
        List<Version> projectVersions = getAllVersions(projectId, false, false);
        for (Version projectVersion : projectVersions) {
            if (!result.contains(projectVersion)) {
                result.add(projectVersion);
            }
        }
    }

    /**
     * Adds the id -1 placeholder with the localized "unknown" text as both name and description
     * and sequence -1. preCheckComponentVersionRelease filters it out by its id.
     */
    private void addUnknownVersion(List<Version> result) {
        String unknownText = i18nResolver.getText("common.words.unknown");
        Version unknown = new Version(-1L, unknownText, unknownText, null, false, true, -1L,
                false, false);
        result.add(unknown);
    }

    @EventListener
    public void onProjectComponentUpdate(ProjectComponentUpdatedEvent projectComponentUpdatedEvent) {
        ProjectComponent projectComponent;
        try {
            projectComponent = componentManager.find(projectComponentUpdatedEvent.getId());
            Long projectId = projectComponent.getProjectId();
            invalidateComponentToVersionMappingCacheForProject(projectId);
        } catch (EntityNotFoundException e) {
        }
    }

    @EventListener
    public void onVersionDelete(VersionDeleteEvent versionDeleteEvent) {
        long versionId = versionDeleteEvent.getVersionId();
        deleteVersion(versionId);
    }

    /**
     * Deletes the version's visible mappings and clears caches only when there was at least one;
     * an unmapped version causes no invalidation here.
     */
    private void deleteVersion(long versionId) {
        List<CmpVersionMapping> mappingsForVersion = getMappingsForVersion(versionId);
        if (mappingsForVersion.size() > 0) {
            deleteMappings(mappingsForVersion);
            invalidateCachesForVersion(versionId);
        }
        log.debug("Deleted Version:{}", versionId);
    }

    /**
     * Shared by the version events that only affect cached lists; it clears everything because any
     * project's lists may include the version.
     */
    private void handleGenericVersionEvent() {
        invalidateAllCaches();
    }

    @EventListener
    public void onVersionCreate(VersionCreateEvent versionCreateEvent) {
        handleGenericVersionEvent();
    }

    @EventListener
    public void onVersionMerge(VersionMergeEvent versionEvent) {
        deleteVersion(versionEvent.getMergedVersionId());
    }

    @EventListener
    public void onVersionMove(VersionMoveEvent versionEvent) {
        handleGenericVersionEvent();
    }

    @EventListener
    public void onVersionArchive(VersionArchiveEvent versionEvent) {
        com.atlassian.jira.project.version.Version version = versionEvent.getVersion();
        updateMapping(versionEvent, mapping -> mapping.setArchived(version.isArchived()));
        handleGenericVersionEvent();
    }

    @EventListener
    public void onVersionUnArchive(VersionUnarchiveEvent versionEvent) {
        com.atlassian.jira.project.version.Version version = versionEvent.getVersion();
        updateMapping(versionEvent, mapping -> mapping.setArchived(version.isArchived()));
        handleGenericVersionEvent();
    }

    @EventListener
    public void onVersionRelease(VersionReleaseEvent versionEvent) {
        com.atlassian.jira.project.version.Version version = versionEvent.getVersion();
        updateMapping(versionEvent, mapping -> mapping.setReleased(version.isReleased()));
        handleGenericVersionEvent();
    }

    @EventListener
    public void onVersionUnRelease(VersionUnreleaseEvent versionEvent) {
        com.atlassian.jira.project.version.Version version = versionEvent.getVersion();
        updateMapping(versionEvent, mapping -> mapping.setReleased(version.isReleased()));
        handleGenericVersionEvent();
    }

    @EventListener
    public void onVersionUpdate(VersionUpdatedEvent versionEvent) {
        com.atlassian.jira.project.version.Version version = versionEvent.getVersion();
        updateMapping(versionEvent, mapping -> {
            mapping.setStartDate(version.getStartDate());
            mapping.setReleaseDate(version.getReleaseDate());
            mapping.setDescription(version.getDescription());
        });

        handleGenericVersionEvent();
    }


    /**
     * Mirror of updateProjectVersionIfVersionIsNotReused for the other direction. It does nothing
     * unless sync is on, and it applies the change only when exactly one mapping and no bundle use
     * the version, so a shared version never overwrites several mappings. The transaction commits
     * even when nothing was changed.
     */
    private void updateMapping(AbstractVersionEvent versionEvent, Consumer<CmpVersionMapping> updateMappingLogic) {
        if (!settingsService.getPluginConfiguration().isSynchProjectAndComponentVersions()) {
            return;
        }
        Transaction tx = Txn.begin();
        try {
            List<CmpVersionMapping> mappingsForVersion = getMappingsForVersion(versionEvent.getVersionId());
            Bundle[] bundlesFromVersion = bundleService.getBundlesWithVersion(versionEvent.getVersionId());
            if (mappingsForVersion.size() == 1 && bundlesFromVersion.length == 0) {
                CmpVersionMapping mapping = mappingsForVersion.get(0);
                updateMappingLogic.accept(mapping);
                mapping.save();
            }
            tx.commit();
        } finally {
            tx.finallyRollbackIfNotCommitted();
        }
    }

    @Override
    public List<CmpVersionMapping> getMappingsForVersion(Long versionId) {
        net.java.ao.Query where = net.java.ao.Query.select().where("VERSION_ID = ?", versionId);
        CmpVersionMapping[] cmpVersionMappings = activeObjects.find(CmpVersionMapping.class, where);
        if (cmpVersionMappings.length > 0) {
            Long projectId = projectIdResolver.getProjectIdFromMapping(cmpVersionMappings[0]);
            if (hasBrowseOrAdministerProjectPermission(projectManager.getProjectObj(projectId),
                    authenticationContext.getLoggedInUser())) {
                return Arrays.asList(cmpVersionMappings);
            }
        }
        return Collections.emptyList();
    }

    @Override
    public CmpVersionMapping addMapping(CmpVersionMapping cmpVersionMappingParam, UPDATE_PROJECT_VERSION copiedToProjectVersion) {
        log.debug("Adding New Mapping:{}", cmpVersionMappingParam);
        com.atlassian.jira.project.version.Version version = versionManager.getVersion(cmpVersionMappingParam.getVersionId());
        Preconditions.checkArgument(version != null, "Can not find version:", cmpVersionMappingParam.getVersionId());

        ProjectComponent component = componentManager.getProjectComponent(cmpVersionMappingParam.getComponentId());
        Preconditions.checkArgument(component != null, "Can not find component:", cmpVersionMappingParam.getComponentId());

        if (!version.getProjectId().equals(component.getProjectId())) {
            throw new IllegalArgumentException("version and component does not belong to same project");
        }

        CmpVersionMapping existingMapping = getMapping(cmpVersionMappingParam.getComponentId(), cmpVersionMappingParam.getVersionId());
        if (existingMapping == null) {

            Transaction tx = Txn.begin();
            try {
                CmpVersionMapping newCmpVersionMapping = activeObjects.create(CmpVersionMapping.class);
                newCmpVersionMapping.setComponentId(cmpVersionMappingParam.getComponentId());
                // The stored project id comes from the parameter as given; only the version's and
                // component's projects were compared above.
                newCmpVersionMapping.setProjectId(cmpVersionMappingParam.getProjectId());
                newCmpVersionMapping.setVersionId(cmpVersionMappingParam.getVersionId());
                newCmpVersionMapping.setArchived(cmpVersionMappingParam.isArchived());
                newCmpVersionMapping.setReleased(cmpVersionMappingParam.isReleased());
                newCmpVersionMapping.setReleaseDate(cmpVersionMappingParam.getReleaseDate());
                newCmpVersionMapping.setStartDate(cmpVersionMappingParam.getStartDate());
                newCmpVersionMapping.setDescription(cmpVersionMappingParam.getDescription());

                newCmpVersionMapping.save();

                CmpVersionUpdateInfo updateInfo = new CmpVersionUpdateInfo();

                if (cmpVersionMappingParam.getReleaseDate() != null) {
                    updateInfo.setReleaseDate(cmpVersionMappingParam.getReleaseDate().getTime());
                }
                if (cmpVersionMappingParam.getStartDate() != null) {
                    updateInfo.setStartDate(cmpVersionMappingParam.getStartDate().getTime());
                }
                updateInfo.setDescription(cmpVersionMappingParam.getDescription());
                updateInfo.setReleased(cmpVersionMappingParam.isReleased());

                // ONE_TO_ONE pushes values only when the version is not shared. The row just saved
                // counts as one mapping, so the first mapping of a version with no bundle
                // qualifies. ALWAYS pushes unconditionally, and any other value leaves the project
                // version alone.
                if (copiedToProjectVersion == UPDATE_PROJECT_VERSION.ONE_TO_ONE) {
                    updateProjectVersionIfVersionIsNotReused(updateInfo, version);
                } else if (copiedToProjectVersion == UPDATE_PROJECT_VERSION.ALWAYS) {
                    updateProjectVersion(updateInfo, version);
                }

                invalidateAllCaches();
                tx.commit();
                log.debug("Mapping is added successfully:{}", newCmpVersionMapping.getID());
                return newCmpVersionMapping;
            } finally {
                tx.finallyRollbackIfNotCommitted();
            }
        }
        return existingMapping;
    }

    @Override
    public CmpVersionUpdateInfo getUpdateInfoFromProjectVersion(Long versionId) {
        com.atlassian.jira.project.version.Version version = versionManager.getVersion(versionId);
        if(version == null) { return null; }
        return getUpdateInfoFromProjectVersion(version);
    }

    /**
     * Callback that adjusts an update snapshot already filled from the project version; it also
     * receives the version so it can compare against that version's dates.
     */
    interface InitializeVersionUpdateInfo {
        void init(CmpVersionUpdateInfo updateInfo, com.atlassian.jira.project.version.Version projectVersion);
    }

    @Override
    public CmpVersionUpdateInfo getUpdateInfoFromProjectVersion(@Nonnull com.atlassian.jira.project.version.Version projectVersion) {
        CmpVersionUpdateInfo updateInfo = new CmpVersionUpdateInfo();
        updateInfo.setDescription(projectVersion.getDescription());
        Date releaseDate = projectVersion.getReleaseDate();
        Date startDate = projectVersion.getStartDate();

        if(startDate != null && releaseDate != null && startDate.getTime() > releaseDate.getTime()) {
            releaseDate = startDate;
        }
        if (releaseDate != null) {
            updateInfo.setReleaseDate(releaseDate.getTime());
        }

        if (startDate != null) {
            updateInfo.setStartDate(startDate.getTime());
        }

        updateInfo.setReleased(projectVersion.isReleased());
        updateInfo.setArchived(projectVersion.isArchived());
        return updateInfo;
    }

    @Override
    public void setBundleService(BundleService bundleService) {
        this.bundleService = bundleService;
        bundleService.addBundleListener(this);
    }

    /**
     * Registers the annotated event handlers; until this runs, Jira events do not reach this
     * service.
     */
    public void afterPropertiesSet() {
        eventPublisher.register(this);
    }

    @Override
    public void bundleAdded(BundleImp bundleImp) {
        invalidateComponentToVersionMappingCacheForProject(bundleImp.getProjectId());
    }

    @Override
    public void bundleDeleted(BundleImp bundleImp) {
        invalidateComponentToVersionMappingCacheForProject(bundleImp.getProjectId());
    }

    @Override
    public void bundleUpdated(BundleImp bundleImp) {
        invalidateComponentToVersionMappingCacheForProject(bundleImp.getProjectId());
    }


    /**
     * Sets or clears the start date in the snapshot. When the current release date is earlier than
     * a non-null new start, the release moves with it: start 5000 ms and release 3000 ms give
     * release 5000 ms.
     */
    private void updateProjectVersionStartDate(Date startDate, long versionId) {
        updateProjectVersionIfSynchEnabled(versionId, (updateInfo, projectVersion) -> {
            updateInfo.setStartDate(startDate == null ? null : startDate.getTime());
            Date releaseDate = projectVersion.getReleaseDate();
            if(startDate != null && releaseDate != null && releaseDate.getTime() < startDate.getTime()) {
              updateInfo.setReleaseDate(startDate.getTime());
            }
        });
    }

    /**
     * Sets or clears the release date. When the current start date is later than a non-null new
     * release, the start moves back: release 3000 ms and start 5000 ms give start 3000 ms.
     */
    private void updateProjectVersionReleaseDate(Date releaseDate, long versionId) {
        updateProjectVersionIfSynchEnabled(versionId, (updateInfo, projectVersion) -> {
            updateInfo.setReleaseDate(releaseDate == null ? null : releaseDate.getTime());
            Date startDate = projectVersion.getStartDate();
            if(releaseDate != null && startDate != null && startDate.getTime() > releaseDate.getTime()) {
                updateInfo.setStartDate(releaseDate.getTime());
            }
        });
    }

    /**
     * Does nothing for a missing version. Otherwise it prefills a snapshot from the project
     * version, lets the callback change one field, and writes it back only when sync is on and the
     * version is not shared.
     */
    private void updateProjectVersionIfSynchEnabled(Long versionId, InitializeVersionUpdateInfo initializeVersionUpdateInfo) {
        com.atlassian.jira.project.version.Version projectVersion = versionManager.getVersion(versionId);
        if (projectVersion != null) {
            CmpVersionUpdateInfo updateInfo = getUpdateInfoFromProjectVersion(projectVersion);
            initializeVersionUpdateInfo.init(updateInfo, projectVersion);

            if (settingsService.getPluginConfiguration().isSynchProjectAndComponentVersions()) {
                updateProjectVersionIfVersionIsNotReused(updateInfo, projectVersion);
            }
        }
    }

    /**
     * Writes only when the version is used in exactly one place: either one mapping and no bundle,
     * or no mapping and one bundle. For example, two mappings, or one mapping plus one bundle,
     * skip the write with a debug log. A null version or id returns at once.
     */
    private void updateProjectVersionIfVersionIsNotReused(CmpVersionUpdateInfo updateInfo,
                                                          com.atlassian.jira.project.version.Version projectVersion) {
        if (projectVersion == null || projectVersion.getId() == null) {
            return;
        }
        List<CmpVersionMapping> mappingsForVersion = getMappingsForVersion(projectVersion.getId());
        Bundle[] bundlesFromVersion = bundleService.getBundlesWithVersion(projectVersion.getId());

        if ((mappingsForVersion.size() == 1 && bundlesFromVersion.length == 0) ||
                (mappingsForVersion.size() == 0 && bundlesFromVersion.length == 1)) {
            updateProjectVersion(updateInfo, projectVersion);
        } else {
            log.debug("Skipping project version update due to multiple component version:{} or bundle version:{}",
                    mappingsForVersion.size(), bundlesFromVersion.length);
        }
    }

    @Override
    public void updateProjectVersion(CmpVersionUpdateInfo updateInfo, Long versionId) {
        com.atlassian.jira.project.version.Version version = versionManager.getVersion(versionId);
        if(version != null) {
            updateProjectVersion(updateInfo, version);
        }
    }

    @Override
    public void updateProjectVersion(CmpVersionUpdateInfo updateInfo, com.atlassian.jira.project.version.Version projectVersion) {
        if (log.isDebugEnabled()) {
            log.debug("Updating project version:{} with new version information:{}",
                    projectVersion.getName(),
                    updateInfo.toString());
        }
        versionManager.editVersionDetails(projectVersion, projectVersion.getName(), updateInfo.getDescription());
        projectVersion = versionManager.getVersion(projectVersion.getId());
        versionManager.editVersionStartReleaseDate(projectVersion,
                updateInfo.getStartDate() == null ? null : new Date(updateInfo.getStartDate()),
                updateInfo.getReleaseDate() == null ? null : new Date(updateInfo.getReleaseDate()));
        projectVersion = versionManager.getVersion(projectVersion.getId());
        versionManager.archiveVersion(projectVersion, updateInfo.isArchived());
        projectVersion = versionManager.getVersion(projectVersion.getId());
        if (projectVersion.isReleased() != updateInfo.isReleased())
            versionManager.releaseVersion(projectVersion, updateInfo.isReleased());
    }

    /**
     * Wraps each row in the plain CmpVersionMappingImp without names or formatted dates;
     * getAllMappingsFromDB adds those.
     */
    private List<CmpVersionMappingImp> getMappingsFromQuery(net.java.ao.Query where) {
        CmpVersionMapping[] cmpVersionMappings = activeObjects.find(CmpVersionMapping.class, where);
        List<CmpVersionMappingImp> result = new ArrayList<>(cmpVersionMappings.length);
        for (CmpVersionMapping cmpVersionMapping : cmpVersionMappings) {
            CmpVersionMappingImp cmpVersionMappingImp = new CmpVersionMappingImp(cmpVersionMapping);
            result.add(cmpVersionMappingImp);
        }
        return result;
    }

    /**
     * Goes through projectMappingCache, so a project whose mappings all point to deleted versions
     * counts as having none.
     */
    private boolean isMappingActiveForProject(long projectId) {
        List<CmpVersionMappingImp> allMappings = getAllMappings(projectId);
        return allMappings.size() > 0;
    }

    /**
     * Computes a selection's versions on a cache miss. An empty selection, or a project with no
     * live mappings, gives an empty list without the unknown entry. Otherwise it starts with the
     * unknown placeholder, adds mapped versions by intersection or union, optionally adds bundles
     * and the remaining project versions, then sorts.
     */
    private List<Version> getApplicableVersionsFromDB(List<Long> selectedComponentIds, boolean includeAllVersions) {
        List<Version> applicableVersions = new ArrayList<>();
        if (selectedComponentIds.size() == 0) {
            return applicableVersions;
        }
        // The first selected component decides the project for the rest of the computation.
        Long projectId = componentManager.getProjectComponent(selectedComponentIds.get(0)).getProjectId();
        if (!isMappingActiveForProject(projectId)) {
            return applicableVersions;
        }
        // Builds one IN clause with a placeholder per selected id, for example "(?,?,?)" for three
        // ids, and binds the ids in order.
        net.java.ao.Query where = net.java.ao.Query.select().where("COMPONENT_ID IN " + getPlaceholdersForInQuery(selectedComponentIds.size()), selectedComponentIds.toArray());
        CmpVersionMapping[] cmpVersionMappings = activeObjects.find(CmpVersionMapping.class, where);
        addUnknownVersion(applicableVersions);

        PluginConfiguration pluginConfiguration = settingsService.getPluginConfiguration();

        if (cmpVersionMappings.length == 0) {
            // When none of the selected components has a mapping and the setting is on, the result
            // is all non-archived project versions marked valid. It replaces the unknown entry and
            // skips bundles and sorting by this method; getAllVersions sorts itself.
            if (pluginConfiguration.isProjectVersionUsedForUnversionedComponents()) {
                return getAllVersions(projectId, true, true);
            }
        } else {
            Map<Long, Boolean> versionReleaseFlag = new HashMap<>();
            Map<Long, Boolean> versionArchiveFlag = new HashMap<>();
            // Intersection keeps a version only if every selected component maps it. With
            // components A and B, a version mapped to both counts 2 and stays, while one mapped
            // only to A counts 1 and is dropped. A repeated id raises the required count without
            // adding rows, so [A, A] drops everything.
            if (pluginConfiguration.getVersionsInMultiComponentIssues() == PluginConfiguration.VersionsInMultiComponentIssues.INTERSECTION) {
                Map<Long, Long> versionHitCounter = new HashMap<>();
                // With a single component, the mapping's own released and archived flags are
                // shown; with several, the project version's flags are used, since the mappings
                // may disagree.
                boolean useMappingInfo = selectedComponentIds.size() == 1;
                for (CmpVersionMapping cmpVersionMapping : cmpVersionMappings) {
                    if (selectedComponentIds.contains(cmpVersionMapping.getComponentId())) {
                        incrementHitCount(versionHitCounter, cmpVersionMapping.getVersionId());
                        if(useMappingInfo) {
                            versionReleaseFlag.put(cmpVersionMapping.getVersionId(), cmpVersionMapping.isReleased());
                            versionArchiveFlag.put(cmpVersionMapping.getVersionId(), cmpVersionMapping.isArchived());
                        }
                    }
                }

                for (Long versionId : versionHitCounter.keySet()) {
                    Long hitCount = versionHitCounter.get(versionId);
                    if (hitCount >= selectedComponentIds.size()) {
                        com.atlassian.jira.project.version.Version atlasVersion = versionManager.getVersion(versionId);
                        // Mapped versions deleted from Jira are skipped rather than shown.
                        if (atlasVersion == null) {
                            continue;
                        }
                        boolean isVersionReleased = useMappingInfo ? versionReleaseFlag.get(atlasVersion.getId()) :
                                atlasVersion.isReleased();
                        boolean isVersionArchived = useMappingInfo ? versionArchiveFlag.get(atlasVersion.getId()) :
                                atlasVersion.isArchived();

                        Version version = new Version(atlasVersion.getId(), atlasVersion.getName(),
                                atlasVersion.getDescription(), atlasVersion.getReleaseDate(),
                                isVersionReleased, true,
                                atlasVersion.getSequence(), isVersionArchived, false);
                        applicableVersions.add(version);
                    }
                }
            } else {
               // Union mode: each version appears once, built from the first mapping met for it.
               // That mapping always supplies the archived flag, and the released flag only when
               // one component is selected.
               for (CmpVersionMapping cmpVersionMapping : cmpVersionMappings) {
                   if (!isVersionExistInTheList(applicableVersions, cmpVersionMapping.getVersionId())) {
                        com.atlassian.jira.project.version.Version atlasVersion =
                                versionManager.getVersion(cmpVersionMapping.getVersionId());
                        if (atlasVersion != null) {
                            boolean isVersionReleased = selectedComponentIds.size() == 1 ? cmpVersionMapping.isReleased():
                                    atlasVersion.isReleased();
                            Version version = new Version(atlasVersion.getId(), atlasVersion.getName(),
                                    atlasVersion.getDescription(), atlasVersion.getReleaseDate(),
                                    isVersionReleased, true,
                                    atlasVersion.getSequence(), cmpVersionMapping.isArchived(), false);
                            applicableVersions.add(version);
                        }
                    }
                }
            }
        }
        // Adds every bundle whose version exists. A bundle equal to an entry already present is
        // skipped unless bundle names are appended, in which case the same version can appear
        // twice.
        if (pluginConfiguration.isBundleVersionsAreAlwaysShown()) {
            List<BundleImp> projectBundles = bundleService.getAllBundles(projectId);
            for (BundleImp bundleImp : projectBundles) {
                Long versionId = bundleImp.getVersionId();
                com.atlassian.jira.project.version.Version atlasVersion = versionManager.getVersion(versionId);
                if (atlasVersion != null) {
                    Version version = new Version(bundleImp.getVersionId(), atlasVersion.getName(), bundleImp.getBundleName(),
                            bundleImp.getReleaseDate(), bundleImp.isReleased(), true,
                            atlasVersion.getSequence(), atlasVersion.isArchived(), true);
                    if (!applicableVersions.contains(version) || pluginConfiguration.isAppendBundleNameToVersion()) {
                        applicableVersions.add(version);
                    }
                }
            }
        }
        // includeAllVersions appends the remaining project versions as not valid after mapped and
        // bundle entries and before sorting.
        if (includeAllVersions) {
            addMissingVersions(projectId, applicableVersions);
        }
        sortVersions(applicableVersions);
        return applicableVersions;
    }

    /**
     * Matches on id only, unlike the equals-based contains used for bundle and missing versions.
     */
    private boolean isVersionExistInTheList(List<Version> applicableVersions, Long versionId) {
        for (Version applicableVersion : applicableVersions) {
            if (applicableVersion.getId().equals(versionId)) return true;
        }
        return false;
    }

    /**
     * Emits "(" plus count question marks joined by commas plus ")": count 2 gives "(?,?)". Count
     * 0 would trim the "(" and return ")", so callers must pass a non-empty selection, as
     * getApplicableVersionsFromDB does.
     */
    private String getPlaceholdersForInQuery(int count) {
        StringBuilder builder = new StringBuilder(30);
        builder.append("(");
        for (int i = 0; i < count; i++) {
            builder.append("?");
            builder.append(",");
        }
        builder.setLength(builder.length() - 1);
        builder.append(")");
        return builder.toString();
    }

    /**
     * Starts an absent version at 0, so the first hit stores 1.
     */
    private void incrementHitCount(Map<Long, Long> versionHitCounter, Long versionId) {
        Long hitCount = versionHitCounter.get(versionId);
        if (hitCount == null) {
            hitCount = 0L;
        }
        versionHitCounter.put(versionId, ++hitCount);
    }

    /**
     * Reads the project's rows newest first by descending ID and decorates each. It drops rows
     * whose Jira version no longer exists, but keeps rows whose component was deleted, under a
     * placeholder name.
     */
    private List<CmpVersionMappingImp> getAllMappingsFromDB(Long projectId) {
        net.java.ao.Query where = net.java.ao.Query.select().where("PROJECT_ID = ?", projectId).order("ID DESC");
        List<CmpVersionMappingImp> mappingsFromQuery = getMappingsFromQuery(where);
        List<CmpVersionMappingImp> result = new ArrayList<>(mappingsFromQuery.size());
        for (CmpVersionMappingImp mappingImp : mappingsFromQuery) {
            if (setExtraInformationOnMappingImp(mappingImp)) continue;
            result.add(mappingImp);
        }
        return result;
    }

    /**
     * Fills component name and lead, version name, formatted dates and project name and key. It
     * returns true, stopping early, when the version is gone. Formatting uses the logged-in user's
     * date picker style, so cached lists carry the format of whichever user triggered the load.
     */
    private boolean setExtraInformationOnMappingImp(CmpVersionMappingImp mappingImp) {
        ProjectComponent component = componentManager.getProjectComponent(mappingImp.getComponentId());
        if (component != null) {
            mappingImp.setComponentName(component.getName());
            UserWithAvatar leadInfo = getLeadInfo(component);
            if (leadInfo != null) {
                mappingImp.setLead(leadInfo);
            }
        } else {
            mappingImp.setComponentName("!Deleted Project Component!");
        }
        com.atlassian.jira.project.version.Version version = versionManager.getVersion(mappingImp.getVersionId());
        if (version != null) {
            mappingImp.setVersionName(version.getName());
        } else {
            mappingImp.setVersionName("!Deleted Project Version!");
        }
        if (version == null) {
            return true;
        }
        DateTimeFormatter dateTimeFormatter = dateTimeFormat.forLoggedInUser().withStyle(DateTimeStyle.DATE_PICKER);
        if (mappingImp.getReleaseDate() != null) {
            mappingImp.setReleaseDateStr(dateTimeFormatter.format(mappingImp.getReleaseDate()));
        } else {
            // Empty strings instead of null, so displays receive a value for every date field.
            mappingImp.setReleaseDateStr("");
        }
        if (mappingImp.getStartDate() != null) {
            mappingImp.setStartDateStr(dateTimeFormatter.format(mappingImp.getStartDate()));
        } else {
            mappingImp.setStartDateStr("");
        }

        Project projectObj = projectManager.getProjectObj(mappingImp.getProjectId());
        if (projectObj != null) {
            mappingImp.setProjectName(projectObj.getName());
            mappingImp.setProjectKey(projectObj.getKey());
        } else {
            mappingImp.setProjectName("!Deleted Project!");
        }

        return false;
    }

    /**
     * The lead may be null; it is passed to the avatar service unchanged.
     */
    private UserWithAvatar getLeadInfo(ProjectComponent component) {
        ApplicationUser componentLead = component.getComponentLead();
        return avatarService.getUserWithAvatar(componentLead);
    }

    @Override
    public void synchFromProjectVersionsToComponentVersions(Project project) {
        Transaction tx = Txn.begin();
        try {
            log.debug("Synchronizing component versions from project versions for project {}", project.getKey());
            Collection<com.atlassian.jira.project.version.Version> projectVersions = project.getVersions();
            for (com.atlassian.jira.project.version.Version projectVersion : projectVersions) {
                log.debug("Synchronizing version {}", projectVersion.getName());
                List<CmpVersionMapping> mappingsForVersion = getMappingsForVersion(projectVersion.getId());
                if (mappingsForVersion.size() == 1) {
                    // An empty anonymous subclass wraps the project version so updateMapping can
                    // read its id as if from a real event.
                    updateMapping(new AbstractVersionEvent(projectVersion) {
                    }, mapping -> {
                        mapping.setDescription(projectVersion.getDescription());
                        mapping.setReleaseDate(projectVersion.getReleaseDate());
                        mapping.setStartDate(projectVersion.getStartDate());
                        mapping.setArchived(projectVersion.isArchived());
                        mapping.setReleased(projectVersion.isReleased());
                        // Saved here and again by updateMapping after the callback returns, so the
                        // debug line below shows the stored values.
                        mapping.save();
                        log.debug("New component version is {}", new CmpVersionMappingImp(mapping).toString());
                    });
                    invalidateCachesForVersion(projectVersion.getId());
                } else {
                    // Reached for any count other than one, including versions with no mapping at
                    // all.
                    log.debug("Skipping synchronization of {}, because it is mapped to multiple component versions, {}",
                            projectVersion.getName(),
                            mappingsForVersion.stream().map(CmpVersionMapping::getComponentId).collect(Collectors.toList()));
                }
            }
            tx.commit();
        } finally {
            tx.finallyRollbackIfNotCommitted();
        }
    }
}
