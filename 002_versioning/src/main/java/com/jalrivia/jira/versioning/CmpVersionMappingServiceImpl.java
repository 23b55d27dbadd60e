/*
 * Stores which Jira versions belong to which project components as Active Objects rows, works out
 * which versions apply to a set of components or to a project, and keeps those rows and the Jira
 * project versions in step. Reads go through two caches created in the constructor: one keyed by
 * project id that holds populated mapping views, and one keyed by CmpVersionMappingCacheKey that
 * holds computed Version lists. Both caches are filled by loaders constructed with this service.
 * Writes open a Jira transaction, save the row, and may push the change to the Jira version when
 * that version has a single mapping and no bundle, or a single bundle and no mapping. They then
 * drop cache entries before committing. Jira version, component and project events, bundle
 * listener callbacks and settings events all reach the same invalidation helpers. Spring calls
 * afterPropertiesSet to register for events and destroy to undo it, and setBundleService must run
 * before any method that touches bundles.
 */
package com.jalrivia.jira.versioning;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.tx.Transactional;
import com.atlassian.cache.Cache;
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
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.issue.search.SearchProvider;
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
import com.jalrivia.jira.versioning.data.ComponentReleaseCheckResult.ReleaseStrategy;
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

import lombok.SneakyThrows;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;

@Transactional
public class CmpVersionMappingServiceImpl implements CmpVersionMappingService, BundleListener, DisposableBean, InitializingBean {
  protected Logger logger = LoggerFactory.getLogger(CmpVersionMappingServiceImpl.class);

  private final VersionManager versionManager;

  private final ProjectComponentManager componentManager;

  private final JiraAuthenticationContext authenticationContext;

  private final ProjectRoleManager projectRoleManager;

  private final DateTimeFormatter dateTimeFormatter;

  private final ActiveObjects activeObjects;

  private final ProjectManager projectManager;

  private final EventPublisher eventPublisher;

  private final I18nResolver i18nResolver;

  private final ProjectIdResolver projectIdResolver;

  private final VersionTransferService versionTransferService;

  private final SettingsService settingsService;

  private final AvatarService avatarService;

  /**
   * Not final and null until setBundleService runs. destroy, getBundleVersions,
   * updateMappingsForVersionEvent, syncProjectVersionIfAllowed and getVersionsForComponents all
   * dereference it.
   */
  private BundleService bundleService;

  private final JiraVersionCompatibilitySupport versionCompatibilitySupport;

  /**
   * Version lists keyed by project id, component id list and the include-additional flag, as built
   * in getApplicableVersions. Entries are dropped by project in removeProjectCaches, by component
   * in removeComponentCaches, or by any contained version id in removeVersionCaches.
   */
  private Cache<CmpVersionMappingCacheKey, List<Version>> componentToVersionCache;

  /**
   * Populated mapping views per project id. getAllMappings(Long) hands out a copy of each entry,
   * and hasMappingsForProject uses the entry's size.
   */
  private Cache<Long, List<CmpVersionMappingImp>> projectMappingCache;

  /**
   * Stays null, as minorVersion does, when the server version string has no leading
   * "digits.digits" part.
   */
  private Integer majorVersion;

  private Integer minorVersion;

  /**
   * The constructor only assigns collaborators, parses the server version and builds the caches.
   * Registration for events waits for afterPropertiesSet, and the bundle listener waits for
   * setBundleService.
   */
  public CmpVersionMappingServiceImpl(
      ActiveObjects activeObjects,
      VersionManager versionManager,
      ProjectComponentManager componentManager,
      ProjectManager projectManager,
      EventPublisher eventPublisher,
      ApplicationProperties serverInfo,
      I18nResolver i18nResolver,
      JiraAuthenticationContext authenticationContext,
      CacheManager cacheManager,
      SearchProvider searchProvider,
      ProjectRoleManager projectRoleManager,
      DateTimeFormatter dateTimeFormatter,
      ProjectIdResolver projectIdResolver,
      VersionTransferService versionTransferService,
      SettingsService settingsService,
      AvatarService avatarService,
      JiraVersionCompatibilitySupport versionCompatibilitySupport
  ) {
    this.activeObjects = activeObjects;
    this.versionManager = versionManager;
    this.componentManager = componentManager;
    this.projectManager = projectManager;
    this.eventPublisher = eventPublisher;
    this.i18nResolver = i18nResolver;
    this.authenticationContext = authenticationContext;
    this.projectRoleManager = projectRoleManager;
    this.dateTimeFormatter = dateTimeFormatter;
    this.projectIdResolver = projectIdResolver;
    this.versionTransferService = versionTransferService;
    this.avatarService = avatarService;
    this.settingsService = settingsService;
    this.versionCompatibilitySupport = versionCompatibilitySupport;
    parseVersionNumbers(serverInfo);
    // Runs last, so every final field is already assigned when the cache loaders receive this.
    initCaches(cacheManager);
  }

  /**
   * Takes the first two dot-separated numbers of the server version, for example "8.20.1" gives 8
   * and 20. When the pattern does not match, find() returns false and group(1) throws
   * IllegalStateException. The catch block logs this and both fields stay null.
   */
  private void parseVersionNumbers(ApplicationProperties serverInfo) {
    String version = serverInfo.getVersion();
    try {
      Matcher m = Pattern.compile("^(\\d+)\\.(\\d+)").matcher(version);
      m.find();
      majorVersion = Integer.decode(m.group(1));
      minorVersion = Integer.decode(m.group(2));
    } catch (Exception e) {
      logger.warn("Can't decode major and version number from:" + version);
    }
  }

  /**
   * Reverses afterPropertiesSet and setBundleService, and empties both caches on the way out.
   */
  public void destroy() {
    eventPublisher.unregister(this);
    invalidateAllCaches();
    bundleService.removeBundleListener(this);
  }

  @Override
  public void invalidateAllCaches() {
    logger.debug("invalidateAllCaches");
    componentToVersionCache.removeAll();
    projectMappingCache.removeAll();
  }

  @Override
  public List<Version> getAllVersions(String projectKey, boolean isValid, boolean excludeArchived) {
    final Project project = getProject(projectKey);
    if (project == null) {
      logger.error("Unknown project:" + projectKey);
      return Collections.emptyList();
    }
    return getAllVersions(project.getId(), isValid, excludeArchived);
  }

  @Override
  public Project getProject(String projectKey) {
    return projectManager.getProjectObjByKey(projectKey);
  }

  @Override
  public List<Version> getAllVersions(final Long projectId, boolean isValid, boolean excludeArchived) {
    final Collection<com.atlassian.jira.project.version.Version> versions = versionManager.getVersions(projectId);
    List<Version> cmpVersions = new ArrayList<>(versions.size());
    for (com.atlassian.jira.project.version.Version version : versions) {
      if (excludeArchived && version.isArchived()) {
        continue;
      }
      cmpVersions.add(new Version(version, isValid, false));
    }
    sortVersions(cmpVersions);
    return cmpVersions;
  }

  /**
   * Sorts in place. ALPHABETICAL_ASC uses NumericalVersionComparator(1) and ALPHABETICAL_DSC uses
   * NumericalVersionComparator(-1); any other strategy orders by Jira sequence. A failure while
   * reading settings or sorting is printed and swallowed, so callers still get their list,
   * possibly unsorted.
   */
  private void sortVersions(List<Version> cmpVersions) {
    try {
      PluginConfiguration configuration = settingsService.getPluginConfiguration();
      if (configuration.getVersionSortStrategy() == PluginConfiguration.VersionSortStrategy.ALPHABETICAL_ASC) {
        cmpVersions.sort(new NumericalVersionComparator(1));
      } else if (configuration.getVersionSortStrategy() == PluginConfiguration.VersionSortStrategy.ALPHABETICAL_DSC) {
        cmpVersions.sort(new NumericalVersionComparator(-1));
      } else {
        cmpVersions.sort(Comparator.comparing(Version::getSequence));
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  @Override
  public List<Component> getAllComponents(String projectKey) {
    final Project project = getProject(projectKey);
    if (project == null) {
      logger.error("Unknown project:" + projectKey);
      return Collections.emptyList();
    }
    return getAllComponents(project.getId());
  }

  @Override
  public List<Component> getAllComponents(final Long projectId) {
    final Collection<ProjectComponent> jComponents = componentManager.findAllForProject(projectId);
    List<Component> components = new ArrayList<>(jComponents.size());
    for (ProjectComponent component : jComponents) {
      components.add(new Component(component));
    }
    return components;
  }

  @Override
  @SneakyThrows
  public List<CmpVersionMappingImp> getAllMappings(final String projectKey) {
    Project project = projectManager.getProjectObjByKey(projectKey);
    if (project != null) {
      return getAllMappings(project.getId());
    }
    throw new NotFoundException("No project with key " + projectKey + " exist");
  }

  @Override
  public List<CmpVersionMappingImp> getAllMappings() {
    final ArrayList<CmpVersionMappingImp> cmpVersionMappings = new ArrayList<>(400);
    final List<Project> jiraProjects = projectManager.getProjectObjects();
    final ApplicationUser loggedInUser = authenticationContext.getLoggedInUser();
    for (Project jiraProject : jiraProjects) {
      if (hasBrowseOrAdministerProjectPermission(jiraProject, loggedInUser)) {
        cmpVersionMappings.addAll(getAllMappings(jiraProject.getId()));
      }
    }
    return cmpVersionMappings;
  }

  @Override
  public boolean hasBrowseOrAdministerProjectPermission(Project project, ApplicationUser user) {
    final PermissionManager permissionManager = ComponentAccessor.getPermissionManager();
    return
        (permissionManager.hasPermission(ProjectPermissions.BROWSE_PROJECTS, project, user)) ||
            hasAdministerProjectPermission(project, user);
  }

  @Override
  public boolean hasAdministerProjectPermission(Project project, ApplicationUser user) {
    final PermissionManager permissionManager = ComponentAccessor.getPermissionManager();
    final GlobalPermissionManager globalPermissionManager = ComponentAccessor.getGlobalPermissionManager();
    return
        (permissionManager.hasPermission(ProjectPermissions.ADMINISTER_PROJECTS, project, user)) ||
            (globalPermissionManager.hasPermission(GlobalPermissionKey.ADMINISTER, user)) ||
            (globalPermissionManager.hasPermission(GlobalPermissionKey.SYSTEM_ADMIN, user));
  }

  @Override
  public boolean hasCMPermission(Project project, ApplicationUser user) {
    final PluginConfiguration configuration = settingsService.getPluginConfiguration();
    final Long roleId = configuration.getConfigurationManagementRoleId();
    return roleId != null && projectRoleManager.isUserInProjectRole(user, projectRoleManager.getProjectRole(roleId), project);
  }

  @Override
  public List<CmpVersionMappingImp> getAllMappings(final Long projectId) {
    List<CmpVersionMappingImp> fromCache = projectMappingCache.get(projectId);
    return new ArrayList<>(fromCache != null ? fromCache : new ArrayList<>());
  }

  @Override
  @SneakyThrows
  public ComponentReleaseCheckResult preCheckComponentVersionRelease(long componentId, long versionId) {
    ProjectComponent component = componentManager.getProjectComponent(componentId);
    com.atlassian.jira.project.version.Version version = versionManager.getVersion(versionId);
    if (component == null) {
      throw new NotFoundException("No component with id:" + componentId);
    }
    if (version == null) {
      throw new NotFoundException("No version with id:" + versionId);
    }
    try {
      ComponentReleaseCheckResult result = new ComponentReleaseCheckResult();
      result.setVersionToBeReleased(new Version(version, true, false));
      // Display-only query text built from names. The count below uses the id-based query from
      // buildComponentVersionQuery.
      result.setQuery("component=\"" + component.getName() + "\" and fixVersion=\"" + version.getName() + "\" and resolution is EMPTY");
      int unresolvedIssueCount = versionCompatibilitySupport.countIssues(buildComponentVersionQuery(componentId, versionId), PagerFilter.getUnlimitedFilter());
      if (unresolvedIssueCount == 0) {
        return result;
      }
      result.setNumberOfUnresolvedIssues(unresolvedIssueCount);
      Project project = getProject(component.getProjectId());
      // Lists.asList with an empty array gives the single-element list [componentId]. The project
      // id is passed explicitly, so getApplicableVersions does not look it up from the component.
      List<Version> applicableVersions = getApplicableVersions(Lists.asList(componentId, new Long[0]), project.getId(), false);
      for (Version applicableVersion : applicableVersions) {
        // Ids of -1 belong to the "unknown" placeholder that addUnknownVersion puts in component
        // version lists, so it is never offered as a target.
        if (!applicableVersion.isReleased() && applicableVersion.getId() > -1) {
          result.addUnreleasedVersion(applicableVersion);
        }
      }
      return result;
    } catch (SearchException e) {
      // SearchException is checked, so it is rethrown unchecked to fit the interface signature.
      throw new RuntimeException(e);
    }
  }

  private Query buildComponentVersionQuery(long componentId, long versionId) {
    // Id-based JQL for component AND fixVersion AND unresolved. It is shared by the pre-check
    // count and by moveIssuesBetweenVersions, so both see the same issue set.
    return JqlQueryBuilder.newClauseBuilder().component(componentId).and().fixVersion(versionId).and().unresolved().buildQuery();
  }

  @Override
  @SneakyThrows
  public void releaseComponentVersion(long componentId, long versionIdToRelease, long migrationVersionId, Date releaseDate, ReleaseStrategy strategy) {
    try {
      if (getMapping(componentId, versionIdToRelease) == null) {
        throw new NotFoundException("Version you are trying to release is not valid for the component");
      }
      CmpVersionMapping migrationMapping = migrationVersionId != -1 ? getMapping(componentId, migrationVersionId) : null;
      if (migrationVersionId != -1 && migrationMapping == null) {
        throw new NotFoundException("Version you are trying to move issues is not valid for the component");
      }
      com.atlassian.jira.project.version.Version versionToRelease = versionManager.getVersion(versionIdToRelease);
      if (versionToRelease == null) {
        throw new NotFoundException("Version you are trying to release does not exist");
      }
      if (strategy == ReleaseStrategy.MOVE_ISSUES) {
        moveIssuesBetweenVersions(componentId, versionIdToRelease, migrationVersionId);
      }
      // Looked up again to get the row id that updateReleaseDate and updateReleaseStatus expect.
      // The existence check above guarantees it is not null.
      CmpVersionMapping mappingToRelease = getMapping(componentId, versionIdToRelease);
      if (releaseDate != null) {
        // The deprecated Date getters read the default time zone. Two times on the same day, for
        // example 09:00 and 17:00, compare equal here and leave the stored date alone.
        int year = releaseDate.getYear();
        int month = releaseDate.getMonth();
        int day = releaseDate.getDate();
        Date jiraReleaseDate = versionToRelease.getReleaseDate();
        if (jiraReleaseDate == null || year != jiraReleaseDate.getYear() || month != jiraReleaseDate.getMonth() || day != jiraReleaseDate.getDate()) {
          // Besides saving the mapping, this pushes the date to the Jira version when sync is
          // enabled and the version has a single mapping, and it clears all caches.
          updateReleaseDate(mappingToRelease.getID(), releaseDate);
        }
      }
      // Runs in its own transaction, after the date update has committed.
      updateReleaseStatus(mappingToRelease.getID(), true);
    } catch (SearchException e) {
      throw new RuntimeException(e);
    }
  }

  @Override
  @SneakyThrows
  public void unreleaseComponentVersion(long componentId, long versionId) {
    ProjectComponent component = componentManager.getProjectComponent(componentId);
    com.atlassian.jira.project.version.Version version = versionManager.getVersion(versionId);
    if (component == null) {
      throw new NotFoundException("No component with id:" + componentId);
    }
    if (version == null) {
      throw new NotFoundException("No version with id:" + versionId);
    }
    CmpVersionMapping mapping = getMapping(componentId, versionId);
    if (mapping == null) {
      throw new NotFoundException("Version you are trying to unrelease is not valid for the component");
    }
    updateReleaseStatus(mapping.getID(), false);
  }

  @Override
  public void updateVersion(int id, CmpVersionUpdateInfo versionUpdateInfo) {
    final CmpVersionMapping versionMapping = getMapping(id);
    versionMapping.setReleaseDate(resolveDate(versionUpdateInfo.getReleaseDate(), versionUpdateInfo.getReleaseDateStr()));
    versionMapping.setStartDate(resolveDate(versionUpdateInfo.getStartDate(), versionUpdateInfo.getStartDateStr()));
    versionMapping.setDescription(versionUpdateInfo.getDescription());
    versionMapping.setReleased(versionUpdateInfo.isReleased());
    versionMapping.setArchived(versionUpdateInfo.isArchived());
    versionMapping.save();

    final PluginConfiguration configuration = settingsService.getPluginConfiguration();
    if (configuration.isSynchProjectAndComponentVersions()) {
      com.atlassian.jira.project.version.Version version = versionManager.getVersion(versionMapping.getVersionId());
      syncProjectVersionIfAllowed(versionUpdateInfo, version);
    }
    // Only this project's entries are dropped, together with component-version entries keyed to
    // project -1.
    removeProjectCaches(versionMapping.getProjectId());
  }

  @Override
  @SneakyThrows
  public CmpVersionMapping getMapping(int mappingId) {
    CmpVersionMapping[] mappings = activeObjects.find(CmpVersionMapping.class, net.java.ao.Query.select().where("ID = ?", mappingId));
    if (mappings.length == 0) {
      throw new NotFoundException("Can not find mapping:" + mappingId);
    }
    return mappings[0];
  }

  @Override
  public CmpVersionMappingImp getMappingImp(int mappingId) {
    CmpVersionMapping row = getMapping(mappingId);
    CmpVersionMappingImp mapping = new CmpVersionMappingImp(row);
    populateMappingImp(mapping);
    return mapping;
  }

  /**
   * Milliseconds win only when positive. Null, 0 or negative values fall back to parsing dateStr,
   * and an empty or null string yields null.
   */
  public Date resolveDate(Long milliseconds, String dateStr) {
    Date date;
    if (milliseconds != null && milliseconds > 0) {
      date = new Date(milliseconds);
    } else {
      date = fromStringToDate(dateStr);
    }
    return date;
  }

  @Override
  public Date fromStringToDate(String str) {
    try {
      Date date;
      if (str == null || str.length() == 0) return null;
      try {
        date = new SimpleDateFormat(PluginConfiguration.BACKEND_DATE_FORMAT, authenticationContext.getLocale()).parse(str);
        // move the parsed day to noon
        date.setTime(date.getTime() + 1000 * 60 * 60 * 12);
      } catch (Exception ignored) {
        // The user's date-picker format is the fallback, and its result is not moved to noon. If
        // both parsers fail, the outer catch logs the message and returns null.
        date = dateTimeFormatter.forLoggedInUser().withStyle(DateTimeStyle.DATE_PICKER).parse(str);
      }
      return date;
    } catch (Exception e) {
      logger.error(e.getMessage());
      return null;
    }
  }

  @Override
  public CmpVersionMapping updateMappingDescription(int mappingId, final String newDescription) {
    Transaction transaction = Txn.begin();
    try {
      logger.debug("Updating description of mapping {} to {}", mappingId, newDescription);
      CmpVersionMapping mapping = findMapping(mappingId);
      mapping.setDescription(newDescription);
      mapping.save();
      // The update info starts as a snapshot of the current Jira version, so only the description
      // differs when it is written back.
      initVersionUpdateInfo(mapping.getVersionId(), (info, ignored) -> info.setDescription(newDescription));
      removeProjectCaches(mapping.getProjectId());
      transaction.commit();
      logger.debug("Description update is completed");
      return mapping;
    } finally {
      // If anything above throws before commit, the transaction is rolled back here; after a
      // commit this call does nothing.
      transaction.finallyRollbackIfNotCommitted();
    }
  }

  /**
   * Finds the unresolved issues of the component and version through versionCompatibilitySupport
   * with an unlimited pager. It then hands them to VersionTransferService to move from the
   * released version to migrationVersionId.
   */
  private void moveIssuesBetweenVersions(long componentId, long versionIdToRelease, long migrationVersionId) {
    final Query query = buildComponentVersionQuery(componentId, versionIdToRelease);
    List issues = versionCompatibilitySupport.searchIssuesWithoutUser(query, PagerFilter.getUnlimitedFilter());
    versionTransferService.transferFixVersions(versionIdToRelease, migrationVersionId, issues);
  }

  @Override
  public CmpVersionMapping getMapping(long componentId, long versionId) {
    net.java.ao.Query query = net.java.ao.Query.select().where("COMPONENT_ID = ? AND VERSION_ID = ?", componentId, versionId);
    CmpVersionMapping[] mappings = activeObjects.find(CmpVersionMapping.class, query);
    if (mappings.length == 0) return null;
    return mappings[0];
  }

  @Override
  public CmpVersionMapping updateReleaseDate(final int mappingId, final Date date) {
    Transaction transaction = Txn.begin();
    try {
      logger.debug("Updating release date of mapping {} to {}", mappingId, date);
      final CmpVersionMapping mapping = findMapping(mappingId);
      mapping.setReleaseDate(date);
      mapping.save();
      propagateReleaseDate(date, mapping.getVersionId());
      invalidateAllCaches();
      transaction.commit();
      logger.debug("Release date update is completed");
      return mapping;
    } finally {
      transaction.finallyRollbackIfNotCommitted();
    }
  }

  @Override
  public CmpVersionMapping updateStartDate(final int mappingId, final Date date) {
    Transaction transaction = Txn.begin();
    try {
      logger.debug("Updating start date of mapping {} to {}", mappingId, date);
      CmpVersionMapping mapping = findMapping(mappingId);
      mapping.setStartDate(date);
      mapping.save();
      propagateStartDate(date, mapping.getVersionId());
      invalidateAllCaches();
      transaction.commit();
      logger.debug("Start date update is completed");
      return mapping;
    } finally {
      transaction.finallyRollbackIfNotCommitted();
    }
  }

  @Override
  public CmpVersionMapping updateReleaseStatus(final int mappingId, boolean isReleased) {
    Transaction transaction = Txn.begin();
    try {
      logger.debug("Updating release flag of mapping {} to {}", mappingId, isReleased);
      CmpVersionMapping mapping = findMapping(mappingId);
      mapping.setReleased(isReleased);
      mapping.save();
      initVersionUpdateInfo(mapping.getVersionId(), (info, ignored) -> info.setReleased(isReleased));
      invalidateAllCaches();
      transaction.commit();
      logger.debug("Release flag update is completed");
      return mapping;
    } finally {
      transaction.finallyRollbackIfNotCommitted();
    }
  }

  @Override
  public void updateArchiveStatus(final int mappingId, boolean isArchived) {
    Transaction transaction = Txn.begin();
    try {
      logger.debug("Updating archive flag of mapping {} to {}", mappingId, isArchived);
      CmpVersionMapping mapping = findMapping(mappingId);
      mapping.setArchived(isArchived);
      mapping.save();
      initVersionUpdateInfo(mapping.getVersionId(), (info, ignored) -> info.setArchived(isArchived));
      invalidateAllCaches();
      transaction.commit();
      logger.debug("Archive flag update is completed");
    } finally {
      transaction.finallyRollbackIfNotCommitted();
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

  /**
   * The context class loader is switched to the plugin's loader while the caches are created, so
   * classes such as the key type that the cache layer resolves through it can be found. The
   * previous loader is restored in finally even if creation fails.
   */
  private void initCaches(CacheManager cacheManager) {
    ClassLoader oldClassLoader = Thread.currentThread().getContextClassLoader();
    try {
      Thread.currentThread().setContextClassLoader(CmpVersionMappingCacheKey.class.getClassLoader());
      // Both caches share these settings: remote, replicated by invalidation, at most 1000 entries
      // each, and evicted after 60 minutes without access.
      final CacheSettings cacheSettings = new CacheSettingsBuilder()
          .remote()
          .replicateViaInvalidation()
          .maxEntries(1000)
          .expireAfterAccess(60, TimeUnit.MINUTES).build();
      componentToVersionCache = cacheManager.getCache("com.example.cbsv.componentToVersionMappingCache", new ComponentVersionsCacheLoader(this), cacheSettings);
      projectMappingCache = cacheManager.getCache("com.example.cbsv.projectMappingCache", new ProjectMappingsCacheLoader(this), cacheSettings);
    } finally {
      Thread.currentThread().setContextClassLoader(oldClassLoader);
    }
    logger.debug("Created caches");
  }

  @EventListener
  public void onSettingsUpdated(SettingsService.SettingsUpdatedEvent event) {
    logger.debug("Invalidating caches due to settings update");
    invalidateAllCaches();
  }

  @EventListener
  public void onProjectDeleted(ProjectDeletedEvent event) {
    final Long projectId = event.getId();
    projectMappingCache.remove(projectId);
    removeProjectCaches(projectId);
  }

  /**
   * Drops the project's mapping entry and every component-version key whose projectId is this
   * project or -1, so a later read reloads through the loaders.
   */
  private void removeProjectCaches(Long projectId) {
    projectMappingCache.remove(projectId);
    Collection<CmpVersionMappingCacheKey> keys = componentToVersionCache.getKeys();
    for (CmpVersionMappingCacheKey key : keys) {
      // entries keyed with -1 are dropped as well
      if (key.projectId.equals(-1L) || (key.projectId.equals(projectId))) {
        componentToVersionCache.remove(key);
      }
    }
  }

  @EventListener
  public void onComponentDeleted(ProjectComponentDeletedEvent event) {
    final Long componentId = event.getId();
    final List<CmpVersionMapping> mappings = getMappingsForComponent(event.getId());
    if (mappings.size() > 0) {
      deleteMappings(mappings);
      removeComponentCaches(componentId);
    }
    logger.debug("Deleted component versions containing component:{}", event.getId());
  }

  @Override
  public List<CmpVersionMapping> getMappingsForComponent(Long componentId) {
    net.java.ao.Query query = net.java.ao.Query.select().where("COMPONENT_ID = ?", componentId);
    CmpVersionMapping[] mappings = activeObjects.find(CmpVersionMapping.class, query);
    if (mappings.length > 0) {
      Long projectId = projectIdResolver.resolveMappingProjectId(mappings[0]);
      final Project project = projectManager.getProjectObj(projectId);
      if (this.hasBrowseOrAdministerProjectPermission(project, authenticationContext.getLoggedInUser())) {
        return Arrays.asList(mappings);
      }
    }
    return Collections.emptyList();
  }

  /**
   * Deletes rows one by one, each in its own transaction. A row that has already vanished is
   * logged and the loop carries on.
   */
  private void deleteMappings(List<CmpVersionMapping> mappings) {
    for (CmpVersionMapping cvm : mappings) {
      try {
        deleteMapping(cvm.getID());
      } catch (NotFoundException e) {
        logger.error("Can not find mapping to be deleted", e);
      }
    }
  }

  /**
   * Removes every component-version key that contains the component, then the project's mapping
   * entry. If the component no longer exists, EntityNotFoundException stops the project lookup and
   * that entry is left for the other invalidation paths.
   */
  private void removeComponentCaches(Long componentId) {
    Collection<CmpVersionMappingCacheKey> keys = componentToVersionCache.getKeys();
    for (CmpVersionMappingCacheKey key : keys) {
      if (key.containsMappingForComponent(componentId)) {
        logger.debug(componentToVersionCache.getName(), key);
        componentToVersionCache.remove(key);
      }
    }
    try {
      Long projectId = componentManager.find(componentId).getProjectId();
      projectMappingCache.remove(projectId);
      logger.debug(projectMappingCache.getName(), projectId);
    } catch (EntityNotFoundException ignored) {
    }
  }

  @Override
  public void deleteMapping(int mappingId) {
    Transaction transaction = Txn.begin();
    try {
      logger.debug("Deleting mapping {}", mappingId);
      CmpVersionMapping mapping = findMapping(mappingId);
      activeObjects.delete(mapping);
      Long projectId = mapping.getProjectId();
      if (getProject(projectId) != null) {
        removeComponentCaches(mapping.getComponentId());
        removeVersionCaches(mapping.getVersionId());
      } else {
        logger.error("Trying to invalidate caches of non existing project:" + projectId);
      }
      transaction.commit();
      logger.debug("Delete completed");
    } finally {
      transaction.finallyRollbackIfNotCommitted();
    }
  }

  @SneakyThrows
  private CmpVersionMapping findMapping(int mappingId) {
    net.java.ao.Query query = net.java.ao.Query.select().where("ID = ?", mappingId);
    CmpVersionMapping[] mappings = activeObjects.find(CmpVersionMapping.class, query);
    if (mappings.length == 0) {
      logger.warn("Mapping {} is not found", mappingId);
      throw new NotFoundException("Can not find mapping:" + mappingId);
    }
    return mappings[0];
  }

  @Override
  public Project getProject(Long projectId) {
    return projectManager.getProjectObj(projectId);
  }

  /**
   * Reads each cached list and removes any key whose list holds the version id, skipping keys
   * whose value is null. Then it drops the mapping entry of the version's project.
   */
  public void removeVersionCaches(Long versionId) {
    Collection<CmpVersionMappingCacheKey> keys = componentToVersionCache.getKeys();
    for (CmpVersionMappingCacheKey key : keys) {
      List<Version> versions = componentToVersionCache.get(key);
      if (versions == null) continue;
      for (Version version : versions) {
        if (version.getId().equals(versionId)) {
          logger.debug(componentToVersionCache.getName(), key);
          componentToVersionCache.remove(key);
        }
      }
    }
    // When the Jira version is already gone, its project cannot be found and the project mapping
    // entry is left in place by this method.
    com.atlassian.jira.project.version.Version versionObj = versionManager.getVersion(versionId);
    if (versionObj != null) {
      Long projectId = versionObj.getProjectId();
      logger.debug(projectMappingCache.getName(), projectId);
      projectMappingCache.remove(projectId);
    }
  }

  /**
   * Version list for a project when no components are given. ALL_PROJECT_VERSIONS returns an empty
   * list at once. Otherwise each bundle whose Jira version still exists becomes an entry.
   * ONLY_BUNDLE_VERSIONS appends missing project versions when asked.
   * ALL_PROJECT_VERSIONS_IF_NO_BUNDLE_DEFINED returns empty with zero bundles and otherwise does
   * the same, and any other behaviour keeps just the bundles.
   */
  private List<Version> getBundleVersions(Long projectId, final boolean includeAdditionalVersions) {
    final PluginConfiguration.NoComponentBehavior behavior = settingsService.getPluginConfiguration().getNoComponentBehavior();
    if (behavior == PluginConfiguration.NoComponentBehavior.ALL_PROJECT_VERSIONS) {
      return Collections.emptyList();
    }
    final List<BundleImp> allBundles = bundleService.getAllBundles(projectId);
    final List<Version> bundles = new ArrayList<>(allBundles.size());
    for (BundleImp bundleModel : allBundles) {
      Long verId = bundleModel.getVersionId();
      final com.atlassian.jira.project.version.Version version = versionManager.getVersion(verId);
      if (version == null) {
        continue;
      }
      // The bundle name fills the slot that the component paths give to the version description.
      // Release date and released flag come from the bundle, while name, sequence and archived
      // state come from the Jira version.
      final Version bundleVersion = new Version(version.getId(), version.getName(), bundleModel.getBundleName(), bundleModel.getReleaseDate(),
          bundleModel.isReleased(), true, version.getSequence(), version.isArchived(), true);
      bundles.add(bundleVersion);
    }
    if (behavior != PluginConfiguration.NoComponentBehavior.ONLY_BUNDLE_VERSIONS) {
      if (behavior == PluginConfiguration.NoComponentBehavior.ALL_PROJECT_VERSIONS_IF_NO_BUNDLE_DEFINED) {
        if (bundles.size() == 0) {
          return Collections.emptyList();
        }
        if (includeAdditionalVersions) {
          addMissingVersions(projectId, bundles);
        }
      }
    } else if (includeAdditionalVersions) {
      addMissingVersions(projectId, bundles);
    }
    sortVersions(bundles);
    return bundles;
  }

  @Override
  public List<Version> getApplicableVersions(List<Long> componentIds, long projectId, boolean includeAdditionalVersions) {
    final ProjectComponent firstComponent = projectId == -1 && componentIds != null && componentIds.size() > 0
        ? componentManager.getProjectComponent(componentIds.get(0)) : null;
    final Project project = getProject(firstComponent != null ? firstComponent.getProjectId() : projectId);
    final ApplicationUser user = authenticationContext.getLoggedInUser();
    if (!hasBrowseOrAdministerProjectPermission(project, user)) {
      return Collections.emptyList();
    }
    List<Version> applicableVersions;
    if (componentIds == null || componentIds.size() == 0) {
      if (projectId == -1) {
        return Collections.emptyList();
      }
      applicableVersions = getBundleVersions(projectId, includeAdditionalVersions);
    } else {
      long pId = projectId;
      if (projectId == -1) {
        // Resolves the same project as firstComponent above, so the cache key always carries a
        // real project id rather than -1.
        pId = componentManager.getProjectComponent(componentIds.get(0)).getProjectId();
      }
      CmpVersionMappingCacheKey key = new CmpVersionMappingCacheKey(pId, componentIds, includeAdditionalVersions);
      applicableVersions = componentToVersionCache.get(key);
    }
    if (applicableVersions == null) {
      return Collections.emptyList();
    }
    return applicableVersions;
  }

  /**
   * Appends each project version, archived ones included, that List.contains does not find, which
   * uses Version.equals. Entries already present keep their bundle or component form.
   */
  private void addMissingVersions(Long projectId, List<Version> applicableVersions) {
    List<Version> allProjectVersions = getAllVersions(projectId, false, false);
    for (Version allProjectVersion : allProjectVersions) {
      if (!applicableVersions.contains(allProjectVersion)) {
        applicableVersions.add(allProjectVersion);
      }
    }
  }


  /**
   * Placeholder with id -1 and sequence -1, named and described by the localized "unknown" text.
   * preCheckComponentVersionRelease filters it out through its id > -1 test.
   */
  private void addUnknownVersion(List<Version> applicableVersions) {
    final String unknown = i18nResolver.getText("common.words.unknown");
    final Version noVersion = new Version(-1L, unknown, unknown, null, false, true, -1L, false, false);
    applicableVersions.add(noVersion);
  }

  @EventListener
  public void onComponentUpdated(ProjectComponentUpdatedEvent event) {
    try {
      Long projectId = componentManager.find(event.getId()).getProjectId();
      removeProjectCaches(projectId);
    } catch (EntityNotFoundException ignored) {
    }
  }

  @EventListener
  public void onVersionDeleted(VersionDeleteEvent event) {
    removeMappingsForVersion(event.getVersionId());
  }

  /**
   * Deletes the rows before clearing caches, so a reload cannot pick the deleted rows up again.
   */
  private void removeMappingsForVersion(long versionId) {
    List<CmpVersionMapping> mappings = getMappingsForVersion(versionId);
    if (mappings.size() > 0) {
      deleteMappings(mappings);
      removeVersionCaches(versionId);
    }
    logger.debug("Deleted Version:{}", versionId);
  }

  private void invalidateCaches() {
    invalidateAllCaches();
  }

  @EventListener
  public void onVersionCreated(VersionCreateEvent event) {
    invalidateCaches();
  }

  @EventListener
  public void onVersionMerged(VersionMergeEvent event) {
    removeMappingsForVersion(event.getMergedVersionId());
  }

  @EventListener
  public void onVersionMoved(VersionMoveEvent event) {
    invalidateCaches();
  }

  @EventListener
  public void onVersionArchived(VersionArchiveEvent event) {
    com.atlassian.jira.project.version.Version version = event.getVersion();
    updateMappingsForVersionEvent(event, mapping -> mapping.setArchived(version.isArchived()));
    invalidateCaches();
  }

  @EventListener
  public void onVersionUnarchived(VersionUnarchiveEvent event) {
    com.atlassian.jira.project.version.Version version = event.getVersion();
    updateMappingsForVersionEvent(event, mapping -> mapping.setArchived(version.isArchived()));
    invalidateCaches();
  }

  @EventListener
  public void onVersionReleased(VersionReleaseEvent event) {
    com.atlassian.jira.project.version.Version version = event.getVersion();
    updateMappingsForVersionEvent(event, mapping -> mapping.setReleased(version.isReleased()));
    invalidateCaches();
  }

  @EventListener
  public void onVersionUnreleased(VersionUnreleaseEvent event) {
    com.atlassian.jira.project.version.Version version = event.getVersion();
    updateMappingsForVersionEvent(event, mapping -> mapping.setReleased(version.isReleased()));
    invalidateCaches();
  }

  @EventListener
  public void onVersionUpdated(VersionUpdatedEvent event) {
    com.atlassian.jira.project.version.Version version = event.getVersion();
    updateMappingsForVersionEvent(event, mapping -> {
      mapping.setStartDate(version.getStartDate());
      mapping.setReleaseDate(version.getReleaseDate());
      mapping.setDescription(version.getDescription());
    });
    invalidateCaches();
  }

  /**
   * Applies mappingUpdate only when sync is enabled and the version has exactly one mapping and no
   * bundle. A version shared by several components keeps its per-component values. The transaction
   * commits even when nothing was changed.
   */
  private void updateMappingsForVersionEvent(AbstractVersionEvent event, Consumer<CmpVersionMapping> mappingUpdate) {
    final PluginConfiguration configuration = settingsService.getPluginConfiguration();
    if (!configuration.isSynchProjectAndComponentVersions()) {
      return;
    }
    Transaction transaction = Txn.begin();
    try {
      final List<CmpVersionMapping> mappings = getMappingsForVersion(event.getVersionId());
      final Bundle[] bundles = bundleService.getBundlesWithVersion(event.getVersionId());
      if (mappings.size() == 1 && bundles.length == 0) {
        CmpVersionMapping mapping = mappings.get(0);
        mappingUpdate.accept(mapping);
        mapping.save();
      }
      transaction.commit();
    } finally {
      transaction.finallyRollbackIfNotCommitted();
    }
  }

  @Override
  public List<CmpVersionMapping> getMappingsForVersion(Long versionId) {
    net.java.ao.Query query = net.java.ao.Query.select().where("VERSION_ID = ?", versionId);
    CmpVersionMapping[] mappings = activeObjects.find(CmpVersionMapping.class, query);
    if (mappings.length > 0) {
      Long projectId = projectIdResolver.resolveMappingProjectId(mappings[0]);
      final Project project = projectManager.getProjectObj(projectId);
      if (this.hasBrowseOrAdministerProjectPermission(project, authenticationContext.getLoggedInUser())) {
        return Arrays.asList(mappings);
      }
    }
    return Collections.emptyList();
  }

  @Override
  public CmpVersionMapping addMapping(CmpVersionMapping newMapping, UPDATE_PROJECT_VERSION updateProjectVersion) {
    logger.debug("Adding New Mapping:{}", newMapping);
    com.atlassian.jira.project.version.Version version = versionManager.getVersion(newMapping.getVersionId());
    Preconditions.checkArgument(version != null, "Can not find version:", newMapping.getVersionId());
    ProjectComponent projectComponent = componentManager.getProjectComponent(newMapping.getComponentId());
    Preconditions.checkArgument(projectComponent != null, "Can not find component:", newMapping.getComponentId());
    if (!version.getProjectId().equals(projectComponent.getProjectId())) {
      throw new IllegalArgumentException("version and component does not belong to same project");
    }
    CmpVersionMapping mapping = getMapping(newMapping.getComponentId(), newMapping.getVersionId());
    if (mapping == null) {
      Transaction transaction = Txn.begin();
      try {
        CmpVersionMapping cmpVersionMapping = activeObjects.create(CmpVersionMapping.class);
        cmpVersionMapping.setComponentId(newMapping.getComponentId());
        // The project id is taken from newMapping as given; the check above compares the version
        // and component projects only.
        cmpVersionMapping.setProjectId(newMapping.getProjectId());
        cmpVersionMapping.setVersionId(newMapping.getVersionId());
        cmpVersionMapping.setArchived(newMapping.isArchived());
        cmpVersionMapping.setReleased(newMapping.isReleased());
        cmpVersionMapping.setReleaseDate(newMapping.getReleaseDate());
        cmpVersionMapping.setStartDate(newMapping.getStartDate());
        cmpVersionMapping.setDescription(newMapping.getDescription());
        cmpVersionMapping.save();
        CmpVersionUpdateInfo versionUpdateInfo = new CmpVersionUpdateInfo();
        if (newMapping.getReleaseDate() != null) versionUpdateInfo.setReleaseDate(newMapping.getReleaseDate().getTime());
        if (newMapping.getStartDate() != null) versionUpdateInfo.setStartDate(newMapping.getStartDate().getTime());
        versionUpdateInfo.setDescription(newMapping.getDescription());
        versionUpdateInfo.setReleased(newMapping.isReleased());
        // ONE_TO_ONE goes through the single-mapping-or-bundle test after the new row is saved.
        // ALWAYS writes the Jira version regardless of other mappings, and any other value leaves
        // it untouched.
        if (updateProjectVersion == UPDATE_PROJECT_VERSION.ONE_TO_ONE) {
          syncProjectVersionIfAllowed(versionUpdateInfo, version);
        } else if (updateProjectVersion == UPDATE_PROJECT_VERSION.ALWAYS) {
          updateProjectVersion(versionUpdateInfo, version);
        }

        invalidateAllCaches();
        transaction.commit();
        logger.debug("Mapping is added successfully:{}", cmpVersionMapping.getID());
        return cmpVersionMapping;
      } finally {
        transaction.finallyRollbackIfNotCommitted();
      }
    } else {
      return mapping;
    }
  }

  @Override
  public CmpVersionUpdateInfo getUpdateInfoFromProjectVersion(Long versionId) {
    final com.atlassian.jira.project.version.Version version = versionManager.getVersion(versionId);
    if (version == null) {
      return null;
    }
    return getUpdateInfoFromProjectVersion(version);
  }

  @Override
  public CmpVersionUpdateInfo getUpdateInfoFromProjectVersion(@Nonnull com.atlassian.jira.project.version.Version version) {
    CmpVersionUpdateInfo info = new CmpVersionUpdateInfo();
    info.setDescription(version.getDescription());
    Date releaseDate = version.getReleaseDate();
    Date startDate = version.getStartDate();
    if (startDate != null && releaseDate != null) {
      long startTs = startDate.getTime();
      if (startTs > releaseDate.getTime()) releaseDate = startDate;
    }
    if (releaseDate != null) info.setReleaseDate(releaseDate.getTime());
    if (startDate != null) info.setStartDate(startDate.getTime());
    info.setReleased(version.isReleased());
    info.setArchived(version.isArchived());
    return info;
  }

  @Override
  public void setBundleService(BundleService bundleService) {
    this.bundleService = bundleService;
    bundleService.addBundleListener(this);
  }

  @Override
  public void afterPropertiesSet() {
    eventPublisher.register(this);
  }

  @Override
  public void onAdded(BundleImp bundle) {
    removeProjectCaches(bundle.getProjectId());
  }

  @Override
  public void onUpdated(BundleImp bundle) {
    removeProjectCaches(bundle.getProjectId());
  }

  @Override
  public void onRemoved(BundleImp bundle) {
    Long projectId = bundle.getProjectId();
    removeProjectCaches(projectId);
  }

  /**
   * Sets the start date and, when the stored release date is earlier, moves the release date
   * forward. For example, start 5000 ms with release 3000 ms sends release 5000 ms. A null start
   * clears the start date.
   */
  private void propagateStartDate(final Date startDate, long versionId) {
    initVersionUpdateInfo(versionId, (updateInfo, version) -> {
      updateInfo.setStartDate(startDate == null ? null : startDate.getTime());
      Date releaseDate = version.getReleaseDate();
      if (startDate != null && releaseDate != null) {
        if (releaseDate.getTime() < startDate.getTime()) updateInfo.setReleaseDate(startDate.getTime());
      }
    });
  }

  /**
   * Sets the release date and, when the stored start date is later, moves the start date back. For
   * example, release 3000 ms with start 5000 ms sends start 3000 ms. A null release clears the
   * release date.
   */
  private void propagateReleaseDate(final Date releaseDate, long versionId) {
    initVersionUpdateInfo(versionId, (initInfo, version) -> {
      initInfo.setReleaseDate(releaseDate == null ? null : releaseDate.getTime());
      Date startDate = version.getStartDate();
      if (releaseDate != null && startDate != null) {
        if (startDate.getTime() > releaseDate.getTime()) initInfo.setStartDate(releaseDate.getTime());
      }
    });
  }

  /**
   * Does nothing when the Jira version no longer exists. Otherwise it snapshots the version, lets
   * init change the snapshot, and writes it back only when sync is enabled and
   * syncProjectVersionIfAllowed accepts the version.
   */
  private void initVersionUpdateInfo(Long versionId, final InitializeVersionUpdateInfo init) {
    com.atlassian.jira.project.version.Version projectVersion = versionManager.getVersion(versionId);
    if (projectVersion != null) {
      CmpVersionUpdateInfo updateInfo = getUpdateInfoFromProjectVersion(projectVersion);
      init.init(updateInfo, projectVersion);
      final PluginConfiguration configuration = settingsService.getPluginConfiguration();
      if (configuration.isSynchProjectAndComponentVersions()) {
        syncProjectVersionIfAllowed(updateInfo, projectVersion);
      }
    }
  }

  /**
   * Writes only when the version is used by exactly one mapping and no bundle, or by exactly one
   * bundle and no mapping. With two mappings, for example, the update is skipped and the counts
   * are logged.
   */
  private void syncProjectVersionIfAllowed(CmpVersionUpdateInfo updateInfo, com.atlassian.jira.project.version.Version version) {
    if (version != null && version.getId() != null) {
      final List<CmpVersionMapping> mappings = getMappingsForVersion(version.getId());
      Bundle[] bundles = bundleService.getBundlesWithVersion(version.getId());
      if ((mappings.size() == 1 && bundles.length == 0) || (mappings.size() == 0 && bundles.length == 1)) {
        updateProjectVersion(updateInfo, version);
      } else {
        logger.debug("Skipping project version update due to multiple component version:{} or bundle version:{}", mappings.size(), bundles.length);
      }
    }
  }

  @Override
  public void updateProjectVersion(CmpVersionUpdateInfo updateInfo, Long versionId) {
    final com.atlassian.jira.project.version.Version version = versionManager.getVersion(versionId);
    if (version != null) {
      updateProjectVersion(updateInfo, version);
    }
  }

  @Override
  public void updateProjectVersion(CmpVersionUpdateInfo updateInfo, com.atlassian.jira.project.version.Version version) {
    if (logger.isDebugEnabled()) {
      logger.debug("Updating project version:{} with new version information:{}", version.getName(), updateInfo.toString());
    }
    versionManager.editVersionDetails(version, version.getName(), updateInfo.getDescription());

    version = versionManager.getVersion(version.getId());
    versionManager.editVersionStartReleaseDate(version,
        updateInfo.getStartDate() == null ? null : new Date(updateInfo.getStartDate()),
        updateInfo.getReleaseDate() == null ? null : new Date(updateInfo.getReleaseDate()));
    version = versionManager.getVersion(version.getId());
    versionManager.archiveVersion(version, updateInfo.isArchived());
    version = versionManager.getVersion(version.getId());
    if (version.isReleased() != updateInfo.isReleased()) {
      versionManager.releaseVersion(version, updateInfo.isReleased());
    }
  }

  /**
   * Wraps raw rows in CmpVersionMappingImp without filling in names, leads or date strings.
   */
  private List<CmpVersionMappingImp> findMappingImps(net.java.ao.Query query) {
    CmpVersionMapping[] versionMappings = activeObjects.find(CmpVersionMapping.class, query);
    List<CmpVersionMappingImp> mappingImps = new ArrayList<>(versionMappings.length);
    for (CmpVersionMapping versionMapping : versionMappings) {
      mappingImps.add(new CmpVersionMappingImp(versionMapping));
    }
    return mappingImps;
  }

  /**
   * Goes through projectMappingCache, so a project with no mappings is tested without a component
   * query.
   */
  private boolean hasMappingsForProject(long projectId) {
    return getAllMappings(projectId).size() > 0;
  }

  /**
   * Takes the project from the first component and returns an empty list when that project has no
   * mappings at all. Otherwise it reads the rows of all given components and starts the list with
   * the "unknown" placeholder. With no rows and isProjectVersionUsedForUnversionedComponents set,
   * it returns all non-archived project versions instead. Otherwise it applies the intersection or
   * union rule, optional bundles, optional missing versions and the configured sort.
   */
  final List<Version> getVersionsForComponents(List<Long> componentIds, boolean includeAdditionalVersions) {
    final ArrayList<Version> versions = new ArrayList<>();
    if (componentIds.size() == 0) return versions;
    ProjectComponent firstComponent = componentManager.getProjectComponent(componentIds.get(0));
    Long projectId = firstComponent.getProjectId();
    if (!hasMappingsForProject(projectId))
      return versions;
    net.java.ao.Query query = net.java.ao.Query.select()
        .where("COMPONENT_ID IN " + buildInClausePlaceholders(componentIds.size()), componentIds.toArray());
    CmpVersionMapping[] versionMappings = activeObjects.find(CmpVersionMapping.class, query);
    addUnknownVersion(versions);
    final PluginConfiguration configuration = settingsService.getPluginConfiguration();
    if (versionMappings.length == 0) {
      if (configuration.isProjectVersionUsedForUnversionedComponents()) {
        // This path replaces the placeholder, bundles and additional versions with the plain
        // project list.
        return getAllVersions(projectId, true, true);
      }
    } else {
      Map<Long, Boolean> resolvedVersions = new HashMap<>();
      Map<Long, Boolean> archivedVersions = new HashMap<>();
      // Intersection keeps only versions mapped to every given component. For example, with
      // components A and B, a version mapped to both reaches count 2 and is kept, while one mapped
      // only to A reaches 1 and is dropped.
      if (configuration.getVersionsInMultiComponentIssues() ==
          PluginConfiguration.VersionsInMultiComponentIssues.INTERSECTION) {
        final Map<Long, Long> versionCount = new HashMap<>();
        boolean singleComponent = componentIds.size() == 1;
        for (CmpVersionMapping versionMapping : versionMappings) {
          if (componentIds.contains(versionMapping.getComponentId())) {
            incrementCount(versionCount, versionMapping.getVersionId());
            // Per-mapping released and archived flags are only used when one component is asked
            // for. With several components, the Jira version's own flags apply.
            if (singleComponent) {
              resolvedVersions.put(versionMapping.getVersionId(), versionMapping.isReleased());
              archivedVersions.put(versionMapping.getVersionId(), versionMapping.isArchived());
            }
          }
        }
        for (Long versionId : versionCount.keySet()) {
          Long count = versionCount.get(versionId);
          if (count >= componentIds.size()) {
            final com.atlassian.jira.project.version.Version version = versionManager.getVersion(versionId);
            if (version == null) continue;
            boolean releaseStatus = singleComponent ? resolvedVersions.get(version.getId()) : version.isReleased();
            final boolean isArchived = singleComponent ? archivedVersions.get(version.getId()) : version.isArchived();
            final Version cmpVersion = new Version(version.getId(), version.getName(), version.getDescription(), version.getReleaseDate(),
                releaseStatus, true, version.getSequence(), isArchived, false);
            versions.add(cmpVersion);
          }
        }

      } else {
        // Union mode keeps each version once, using the first row seen for it. The released flag
        // comes from that row only for a single component, but the archived flag always comes from
        // the row.
        for (CmpVersionMapping versionMapping : versionMappings) {
          if (containsVersion(versions, versionMapping.getVersionId())) {
            continue;
          }
          final com.atlassian.jira.project.version.Version version = versionManager.getVersion(versionMapping.getVersionId());
          if (version == null) continue;
          boolean releaseStatus = componentIds.size() == 1 ? versionMapping.isReleased() : version.isReleased();

          final Version cmpVersion = new Version(version.getId(), version.getName(), version.getDescription(), version.getReleaseDate(),
              releaseStatus, true, version.getSequence(), versionMapping.isArchived(), false);
          versions.add(cmpVersion);
        }
      }

    }

    // Bundle entries are added unless an equal Version is already present. When bundle names are
    // appended to versions, they are always added, so a version can appear both as a component
    // version and as a bundle.
    if (configuration.isBundleVersionsAreAlwaysShown()) {
      List<BundleImp> bundleVersions = bundleService.getAllBundles(projectId);
      for (BundleImp bundle : bundleVersions) {
        Long verId = bundle.getVersionId();
        final com.atlassian.jira.project.version.Version version = versionManager.getVersion(verId);
        if (version == null) continue;
        Version bundleVersion = new Version(bundle.getVersionId(), version.getName(), bundle.getBundleName(), bundle.getReleaseDate(),
            bundle.isReleased(), true, version.getSequence(), version.isArchived(), true);
        if (!versions.contains(bundleVersion) || configuration.isAppendBundleNameToVersion()) {
          versions.add(bundleVersion);
        }
      }
    }
    if (includeAdditionalVersions) {
      addMissingVersions(projectId, versions);
    }
    sortVersions(versions);
    return versions;
  }

  /**
   * Matches by id only, unlike List.contains, so the placeholder and bundle forms of a version
   * count as well.
   */
  private boolean containsVersion(List<Version> versions, Long versionId) {
    for (Version version : versions) {
      if (version.getId().equals(versionId)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Builds "(?,?,?)" for a count of 3 by writing "?," three times and cutting the trailing comma.
   * getVersionsForComponents returns early for an empty id list, so it is never called with zero.
   */
  private String buildInClausePlaceholders(int count) {
    StringBuilder sb = new StringBuilder(30);
    sb.append("(");
    for (int i = 0; i < count; i++) {
      sb.append("?");
      sb.append(",");
    }
    sb.setLength(sb.length() - 1);
    sb.append(")");
    return sb.toString();
  }

  /**
   * Counts start at 1 on the first sighting, so a version seen for both of two components ends at
   * 2.
   */
  private void incrementCount(Map<Long, Long> versionCount, Long versionId) {
    Long val = versionCount.get(versionId);
    if (val == null) {
      val = 0L;
    }
    val++;
    versionCount.put(versionId, val);
  }

  /**
   * Newest rows come first because of the ID DESC order. Rows whose Jira version no longer exists
   * are left out, because populateMappingImp returns true for them.
   */
  final List<CmpVersionMappingImp> getMappingImpsForProject(Long projectId) {
    List<CmpVersionMappingImp> mappingImps = findMappingImps(net.java.ao.Query.select()
        .where("PROJECT_ID = ?", projectId).order("ID DESC"));
    List<CmpVersionMappingImp> mappings = new ArrayList<>(mappingImps.size());
    for (CmpVersionMappingImp mappingImp : mappingImps) {
      if (populateMappingImp(mappingImp)) continue;
      mappings.add(mappingImp);
    }
    return mappings;
  }


  /**
   * Fills names, the component lead, date strings and project fields, using placeholder names for
   * a deleted component, version or project. It returns true, and stops before dates and project,
   * only when the Jira version is gone.
   */
  private boolean populateMappingImp(CmpVersionMappingImp mappingImp) {
    ProjectComponent component = componentManager.getProjectComponent(mappingImp.getComponentId());
    if (component != null) {
      mappingImp.setComponentName(component.getName());
      final UserWithAvatar lead = getComponentLeadAvatar(component);
      if (lead != null) {
        mappingImp.setLead(lead);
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
    if (version == null) return true;

    // Dates are formatted in the date-picker style of the logged-in user, and missing dates become
    // empty strings.
    DateTimeFormatter formatter = dateTimeFormatter.forLoggedInUser().withStyle(DateTimeStyle.DATE_PICKER);

    if (mappingImp.getReleaseDate() != null) {
      mappingImp.setReleaseDateStr(formatter.format(mappingImp.getReleaseDate()));
    } else {
      mappingImp.setReleaseDateStr("");
    }
    if (mappingImp.getStartDate() != null) {
      mappingImp.setStartDateStr(formatter.format(mappingImp.getStartDate()));
    } else {
      mappingImp.setStartDateStr("");
    }

    final Project project = projectManager.getProjectObj(mappingImp.getProjectId());
    if (project != null) {
      mappingImp.setProjectName(project.getName());
      mappingImp.setProjectKey(project.getKey());
    } else {
      mappingImp.setProjectName("!Deleted Project!");
    }
    return false;
  }

  /**
   * Whatever AvatarService builds for the lead is used. populateMappingImp sets it on the view
   * only when the result is not null.
   */
  private UserWithAvatar getComponentLeadAvatar(ProjectComponent projectComponent) {
    ApplicationUser lead = projectComponent.getComponentLead();
    return avatarService.buildUserWithAvatar(lead);
  }

  @Override
  public void synchFromProjectVersionsToComponentVersions(final Project project) {
    Transaction transaction = Txn.begin();
    try {
      logger.debug("Synchronizing component versions from project versions for project {}", project.getKey());
      final Collection<com.atlassian.jira.project.version.Version> versions = project.getVersions();
      for (final com.atlassian.jira.project.version.Version version : versions) {
        logger.debug("Synchronizing version {}", version.getName());
        List<CmpVersionMapping> mappings = getMappingsForVersion(version.getId());
        if (mappings.size() == 1) {
          // VersionSyncEvent wraps the version so the event-based helper can read its id. The
          // helper opens its own transaction inside this one.
          updateMappingsForVersionEvent(new VersionSyncEvent(this, version), mapping -> {
            mapping.setDescription(version.getDescription());
            mapping.setReleaseDate(version.getReleaseDate());
            mapping.setStartDate(version.getStartDate());
            mapping.setArchived(version.isArchived());
            mapping.setReleased(version.isReleased());
            mapping.save();
            logger.debug("New component version is {}", new CmpVersionMappingImp(mapping).toString());
          });
          // Clears the cached lists that contain the version and its project's mapping entry, so
          // the copied values are seen on the next read.
          removeVersionCaches(version.getId());
        } else {
          logger.debug("Skipping synchronization of {}, because it is mapped to multiple component versions, {}", mappings.stream().map(CmpVersionMapping::getComponentId).collect(Collectors.toList()));
        }
      }
      transaction.commit();
    } finally {
      transaction.finallyRollbackIfNotCommitted();
    }
  }

  /**
   * Callback used by initVersionUpdateInfo. It receives the snapshot to change and the current
   * Jira version, whose dates propagateStartDate and propagateReleaseDate compare against.
   */
  private interface InitializeVersionUpdateInfo {
    void init(CmpVersionUpdateInfo updateInfo, com.atlassian.jira.project.version.Version projectVersion);
  }
}
