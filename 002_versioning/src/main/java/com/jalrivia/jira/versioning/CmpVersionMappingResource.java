/*
 * Exposes JAX-RS endpoints that create, change, release, merge, archive and delete
 * component-to-version mappings, and that read mappings, applicable versions, components, versions
 * and calendar events. Most write endpoints follow one path: run the license check, let the
 * component lead through or else require project administration, delegate to the mapping service,
 * then re-read the stored mapping and return it as a CmpVersionMappingImp. Read endpoints allow
 * anonymous access and check browse permission on the project the data belongs to. A
 * NotFoundException from the service becomes a 404. A WebApplicationException that carries a
 * prepared response passes straight out to the client. addMapping and deleteMapping lock on the
 * resource instance itself, so an add and a delete through the same instance never run
 * interleaved.
 */
package com.jalrivia.jira.versioning;

import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.bc.project.component.ProjectComponentManager;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.properties.APKeys;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.rest.json.beans.JiraBaseUrls;
import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.project.version.VersionManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.plugins.rest.common.security.AnonymousAllowed;
import com.jalrivia.jira.versioning.CmpVersionMappingService.UPDATE_PROJECT_VERSION;
import com.jalrivia.jira.versioning.bundles.BundleService;
import com.jalrivia.jira.versioning.data.CmpVersionUpdateInfo;
import com.jalrivia.jira.versioning.data.ComponentReleaseCheckResult;
import com.jalrivia.jira.versioning.licensing.LicenseManager;
import com.jalrivia.jira.versioning.settings.SettingsService;
import com.jalrivia.jira.versioning.subcomponents.Subcomponent;
import com.jalrivia.jira.versioning.subcomponents.SubcomponentsService;
import com.jalrivia.jira.versioning.util.ProjectIdResolver;
import com.jalrivia.jira.versioning.util.RESTHelper;
import com.jalrivia.jira.versioning.versionoperations.VersionMergeService;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.annotation.Nonnull;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;
import javax.ws.rs.core.UriBuilder;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.SneakyThrows;
import org.apache.commons.lang.StringUtils;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * Root-mapped resource whose methods produce JSON unless a method overrides it. The instance also
 * serves as the monitor for the synchronized blocks in addMapping and deleteMapping.
 */
@Path("/")
@Produces({"application/json"})
public class CmpVersionMappingResource {
    private Logger serviceLogger = LoggerFactory.getLogger(CmpVersionMappingServiceImpl.class);

    private final ApplicationProperties applicationProperties;
    // Central dependency for all mapping reads and writes. It is the only one the constructor
    // rejects when null.
    private final CmpVersionMappingService mappingService;
    private final BundleService bundleService;
    private final Logger logger = LoggerFactory.getLogger(CmpVersionMappingResource.class);
    private final JiraAuthenticationContext authContext;
    private final SubcomponentsService subcomponentsService;
    private final ProjectManager projectManager;
    private final PermissionManager permissionManager;
    private final ProjectIdResolver projectIdResolver;
    private final ProjectComponentManager componentManager;
    private final I18nHelper i18nHelper;

    private final UserManager userManager;
    private final JiraBaseUrls jiraBaseUrls;
    private final VersionManager versionManager;

    private final VersionMergeService versionMergeService;
    private final RESTHelper restHelper;

    private final CustomFieldManager customFieldManager;

    private final SettingsService settingsService;
    private final LicenseManager licenseManager;

    // Stores the injected collaborators as given. Only the mapping service is null-checked, so a
    // missing service fails at construction rather than on the first request.
    public CmpVersionMappingResource(CmpVersionMappingService service, ApplicationProperties applicationProperties, BundleService bundleService,
                                     JiraAuthenticationContext authContext,
                                     SubcomponentsService subcomponentsService,
                                     ProjectManager projectManager, PermissionManager permissionManager, ProjectIdResolver projectIdResolver,
                                     ProjectComponentManager componentManager,
                                     I18nHelper i18nHelper,
                                     UserManager userManager,
                                     JiraBaseUrls jiraBaseUrls,
                                     VersionManager versionManager,
                                     VersionMergeService versionMergeService,
                                     RESTHelper restHelper,
                                     CustomFieldManager customFieldManager,
                                     SettingsService settingsService,
                                     LicenseManager licenseManager) {
        this.bundleService = bundleService;
        this.authContext = authContext;
        this.subcomponentsService = subcomponentsService;
        this.projectManager = projectManager;
        this.permissionManager = permissionManager;
        this.projectIdResolver = projectIdResolver;
        // checkNotNull throws NullPointerException right away when service is null.
        this.mappingService = checkNotNull(service);
        this.applicationProperties = applicationProperties;
        this.componentManager = componentManager;
        this.i18nHelper = i18nHelper;
        this.userManager = userManager;
        this.jiraBaseUrls = jiraBaseUrls;
        this.versionManager = versionManager;
        this.versionMergeService = versionMergeService;
        this.restHelper = restHelper;
        this.customFieldManager = customFieldManager;
        this.settingsService = settingsService;
        this.licenseManager = licenseManager;
    }

    // @SneakyThrows lets any checked exception raised in the body escape without a throws clause.
    @SneakyThrows
    @POST
    @Consumes({"application/json"})
    @Path("/project/{projectKey}")
    public Response addMappingByProjectKey(@PathParam("projectKey") String projectKey, CmpVersionMappingImp imp) {
        Project project = projectIdResolver.findProject(null, projectKey);
        if (project == null) {
            // Not caught here, so it leaves the method instead of turning into a response built by
            // this method.
            throw new NotFoundException("Can't find project with key:" + projectKey);
        }
        imp.setProjectId(project.getId());
        return addMapping(imp);
    }

    // Creates a mapping from a JSON body that may identify component and version by id or by name,
    // and returns 201 with a Location header and the stored mapping.
    @POST
    @Consumes({"application/json"})
    public Response addMapping(CmpVersionMappingImp imp) {
        // Licensing is checked before any lookup or permission check.
        restHelper.checkLicense();

        CmpVersionMapping mapping = null;
        try {
            // Locks on the same monitor as deleteMapping, so resolving ids, the permission check
            // and the insert are not interleaved with another add or delete through this instance.
            synchronized (this) {
                Long projectId = projectIdResolver.resolveMappingProjectId(imp);
                if (projectId == null) {
                    // Returning here leaves the lock with mapping still null, so no Location URI
                    // is built for a request whose project cannot be resolved.
                    return Response.status(Status.BAD_REQUEST).build();
                }
                imp.setProjectId(projectId);

                // Names must be turned into ids before the lead check below, because
                // isComponentLead works on the component id. A name that matches nothing leaves
                // the id null.
                resolveComponentId(imp, projectId);
                resolveVersionId(imp, projectId);

                // A lead of the mapped component may add mappings without being a project
                // administrator. Anyone else must pass the project admin check.
                if (!restHelper.isComponentLead(imp.getComponentId())) {
                    restHelper.requireAdminProjectById(projectId);
                }

                // The plugin setting picks the project-version sync mode: ONE_TO_ONE when syncing
                // project and component versions is enabled, NEVER otherwise.
                mapping = this.mappingService.addMapping(imp,
                        settingsService.getPluginConfiguration().isSynchProjectAndComponentVersions()
                                ? UPDATE_PROJECT_VERSION.ONE_TO_ONE
                                : UPDATE_PROJECT_VERSION.NEVER);
            }

            // The Location header is the configured base URL, a fixed REST path and the new
            // mapping id. It is built outside the lock because it needs only the saved mapping.
            String baseUrl = this.applicationProperties.getString(APKeys.JIRA_BASEURL);
            return Response.created(new URI(baseUrl + "/rest/com.jalrivia.jira.mapping/latest/" + mapping.getID()))
                    .entity(new CmpVersionMappingImp(mapping)).build();
        } catch (URISyntaxException e) {
            // Reached only when the base URL makes the string an invalid URI. mapping is already
            // assigned at this point because the URI is built after the insert.
            this.logger.warn("invalid relative uri:" + mapping.getID(), e);
            return Response.serverError().build();
        }
    }

    // Fills componentId from the component name only when no id was supplied. The lookup is
    // confined to the given project, and with no match the id stays null.
    private void resolveComponentId(CmpVersionMappingImp imp, Long projectId) {
        //resolve componentId
        if (imp.getComponentId() == null) {
            ProjectComponent component = componentManager.findByComponentName(projectId, imp.getComponentName());
            if (component != null) {
                imp.setComponentId(component.getId());
            }
        }
    }

    // Same rule as resolveComponentId: an explicit versionId wins, otherwise the name is looked up
    // within the project, and no match leaves it null.
    private void resolveVersionId(CmpVersionMappingImp imp, Long projectId) {
        //resolve versionId
        if (imp.getVersionId() == null) {
            com.atlassian.jira.project.version.Version version = versionManager.getVersion(projectId, imp.getVersionName());
            if (version != null) {
                imp.setVersionId(version.getId());
            }
        }
    }

    /**
     * @return empty string if license is valid, message is returned otherwise
     */
    @GET
    @Produces(MediaType.TEXT_PLAIN)
    @Path("checkLicense")
    @AnonymousAllowed
    public Response checkLicense() {
        // Always answers 200 as plain text, so clients must read the body to tell whether the
        // license is valid. Anonymous callers may use it.
        return Response.ok(licenseManager.getLicenseStatusMessage()).build();
    }

    @PUT
    @Path("{mappingId}")
    @Consumes({"application/json"})
    public Response updateMapping(@PathParam("mappingId") int mappingId, CmpVersionUpdateInfo info) {
        restHelper.checkLicense();

        try {
            // A missing mapping surfaces as NotFoundException and becomes a bare 404 at the catch.
            CmpVersionMapping mapping = this.mappingService.getMapping(mappingId);
            // The wrapper is built only so the project id can be resolved for the admin check.
            CmpVersionMappingImp imp = new CmpVersionMappingImp(mapping);
            if (!restHelper.isComponentLead(mapping.getComponentId())) {
                Long projectId = projectIdResolver.resolveMappingProjectId(imp);
                restHelper.requireAdminProjectById(projectId);
            }

            this.mappingService.updateVersion(mappingId, info);
            // Reads the mapping again so the response shows the stored state after the update.
            return Response.ok().entity(new CmpVersionMappingImp(this.mappingService.getMapping(mappingId))).build();
        } catch (NotFoundException e) {
            return Response.status(Status.NOT_FOUND).build();
        }
    }

    @PUT
    @Path("description/{mappingID}")
    public Response updateDescription(@PathParam("mappingID") int mappingId, @QueryParam("newDescription") String description) {
        restHelper.checkLicense();

        try {
            CmpVersionMapping mapping = this.mappingService.getMapping(mappingId);
            CmpVersionMappingImp imp = new CmpVersionMappingImp(mapping);
            if (!restHelper.isComponentLead(mapping.getComponentId())) {
                Long projectId = projectIdResolver.resolveMappingProjectId(imp);
                restHelper.requireAdminProjectById(projectId);
            }

            CmpVersionMapping updatedMapping = this.mappingService.updateMappingDescription(mappingId, description);
            return Response.ok(new CmpVersionMappingImp(updatedMapping)).build();
        } catch (NotFoundException e) {
            logger.warn("Mapping {} is not found", mappingId, e);
            // Unlike updateMapping, this 404 carries an error body built from the exception
            // message.
            return Response.status(Status.NOT_FOUND).entity(Errors.from(e.getMessage())).build();
        }
    }

    @PUT
    @Path("releaseDate/{mappingID}")
    public Response updateReleaseDate(@PathParam("mappingID") int mappingId, @QueryParam("releaseDate") String date) {
        return updateDate(mappingId, date, true);
    }

    // isReleaseDate selects which date the service updates. Both branches parse the raw query
    // string with the service's fromStringToDate, so format rules and empty-string handling live
    // there.
    private Response updateDate(int mappingId, String date, boolean isReleaseDate) {
        restHelper.checkLicense();

        try {
            CmpVersionMapping mapping = this.mappingService.getMapping(mappingId);
            CmpVersionMappingImp imp = new CmpVersionMappingImp(mapping);
            if (!restHelper.isComponentLead(mapping.getComponentId())) {
                Long projectId = projectIdResolver.resolveMappingProjectId(imp);
                restHelper.requireAdminProjectById(projectId);
            }

            CmpVersionMapping updatedMapping;
            if (isReleaseDate) {
                updatedMapping = this.mappingService.updateReleaseDate(mappingId, this.mappingService.fromStringToDate(date));
            } else {
                updatedMapping = this.mappingService.updateStartDate(mappingId, this.mappingService.fromStringToDate(date));
            }
            return Response.ok(new CmpVersionMappingImp(updatedMapping)).build();
        } catch (NotFoundException e) {
            logger.warn("Mapping {} is not found", mappingId, e);
            return Response.status(Status.NOT_FOUND).entity(Errors.from(e.getMessage())).build();
        }
    }

    @PUT
    @Path("startDate/{mappingID}")
    public Response updateStartDate(@PathParam("mappingID") int mappingId, @QueryParam("startDate") String date) {
        // The false flag makes updateDate write the start date instead of the release date.
        return updateDate(mappingId, date, false);
    }

    @PUT
    @Path("releaseFlag/{mappingID}")
    public Response updateReleaseFlag(@PathParam("mappingID") int mappingId, @QueryParam("released") boolean released) {
        restHelper.checkLicense();

        try {
            CmpVersionMapping mapping = this.mappingService.getMapping(mappingId);
            CmpVersionMappingImp imp = new CmpVersionMappingImp(mapping);
            if (!restHelper.isComponentLead(mapping.getComponentId())) {
                Long projectId = projectIdResolver.resolveMappingProjectId(imp);
                restHelper.requireAdminProjectById(projectId);
            }

            CmpVersionMapping updatedMapping = this.mappingService.updateReleaseStatus(mappingId, released);
            return Response.ok(new CmpVersionMappingImp(updatedMapping)).build();
        } catch (NotFoundException e) {
            // The 404 body here is a plain message string from errorResponse, not an Errors object
            // as in the other update endpoints.
            return errorResponse(Response.Status.NOT_FOUND, String.format("Mapping %d is not found.", mappingId));
        }
    }

    // Logs the message at warn level and returns it as the response entity with the given status.
    private Response errorResponse(Response.Status status, String errorMessage) {
        logger.warn(errorMessage);
        return Response.status(status).entity(errorMessage).build();
    }

    @DELETE
    @Path("{mappingID}")
    public Response deleteMapping(@PathParam("mappingID") int mappingId) {
        restHelper.checkLicense();

        try {
            synchronized (this) {
                CmpVersionMapping mapping = this.mappingService.getMapping(mappingId);
                CmpVersionMappingImp imp = new CmpVersionMappingImp(mapping);
                if (!restHelper.isComponentLead(mapping.getComponentId())) {
                    Long projectId = projectIdResolver.resolveMappingProjectId(imp);
                    restHelper.requireAdminProjectById(projectId);
                }

                this.mappingService.deleteMapping(mappingId);
            }
            return Response.ok().build();
        } catch (NotFoundException e) {
            logger.warn("Mapping {} is not found", mappingId, e);
            return Response.status(Status.NOT_FOUND).entity(Errors.from(e.getMessage())).build();
        }
    }

    @GET
    @Path("applicable_versions")
    @AnonymousAllowed
    public Response getApplicableVersions(@QueryParam("projectId") @DefaultValue("-1") long projectId,
                                          @QueryParam("projectKey") String projectKey,
                                          @QueryParam("includeAllVersions") @DefaultValue("false") boolean includeAllVersions,
                                          @QueryParam("selectedComponentIds") List<Long> componentIds) {

        List<Version> versions;
        // A non-empty status message means the license is not valid. The endpoint then still
        // answers 200, with an empty list instead of an error.
        if (licenseManager.getLicenseStatusMessage().length() != 0) {
            versions = Collections.emptyList();
        }
        else {
            // The project key is tried only when no id was supplied.
            if (projectId == -1L) {
                Project p = mappingService.getProject(projectKey);
                if (p != null) {
                    projectId = p.getId();
                }

            }
            // Used only when neither id nor key produced a project. Only the first component id is
            // consulted. JAX-RS gives an empty list when selectedComponentIds is absent, so size()
            // is safe here.
            if ((projectId == -1L) && (componentIds.size() > 0)) {
                ProjectComponent pc = componentManager.getProjectComponent(componentIds.get(0));
                if (pc != null) {
                    projectId = pc.getProjectId();
                }
            }

            // If neither route found a project, -1 is passed on unchanged to the service.
            versions = mappingService.getApplicableVersions(componentIds, projectId, includeAllVersions);
        }
        return Response.status(Response.Status.OK).entity(versions).build();
    }

    // Returns the issue for a key, ignoring case, only when the current user can browse it or
    // administer its project. Otherwise it returns null, so callers answer 404 whether the issue
    // is missing or hidden. Null or empty keys return null without a lookup.
    private Issue findIssue(String key) {
        if ((key == null) || (key.length() == 0)) {
            return null;
        }

        MutableIssue issue = ComponentAccessor.getIssueManager().getIssueByKeyIgnoreCase(key);
        ApplicationUser user = authContext.getLoggedInUser();
        if ((issue != null) && ((this.permissionManager.hasPermission(ProjectPermissions.BROWSE_PROJECTS, issue, user)) || (this.permissionManager
                .hasPermission(ProjectPermissions.ADMINISTER_PROJECTS, issue.getProjectObject(), user)))) {
            return issue;
        }
        return null;
    }


    @GET
    @Path("applicable_versions/{issueKey}")
    @AnonymousAllowed
    public Response getApplicableVersionsForIssue(@PathParam("issueKey") @DefaultValue("") String issueKey,
                                                  @QueryParam("includeAllVersions") @DefaultValue("false") boolean includeAllVersions) {
        Issue issue = findIssue(issueKey);
        if (issue == null) {
            // The same 404 covers both a missing issue and one the caller may not see.
            return Response.status(Response.Status.NOT_FOUND).entity(Errors.from("Can't find issue with key:" + issueKey)).build();
        }
        Long projectId = issue.getProjectId();
        Collection<ProjectComponent> components = issue.getComponents();
        List<Long> componentIds = new ArrayList<>(components.size());
        for (ProjectComponent cmp : components) {
            componentIds.add(cmp.getId());
        }

        return getApplicableVersions(projectId, "", includeAllVersions, componentIds);
    }

    // Returns false for a null id without any lookup. Otherwise it checks BROWSE_PROJECTS for the
    // current user on the project with that id.
    private boolean hasBrowsePermission(@QueryParam("projectId") @DefaultValue("-1") Long projectId) {
        if (projectId == null) {
            return false;
        }
        Project project = this.projectManager.getProjectObj(projectId);
        ApplicationUser user = authContext.getLoggedInUser();
        return permissionManager.hasPermission(ProjectPermissions.BROWSE_PROJECTS, project, user);
    }

    @GET
    @Path("events")
    @AnonymousAllowed
    public Response getEvents(
            @QueryParam("projectKey") @DefaultValue("") String projectKey,
            @QueryParam("projectId") @DefaultValue("-1") long projectId,
            @QueryParam("onlySelectedProject") @DefaultValue("false") boolean onlySelectedProject) {

        // A non-empty key wins over the id. If neither identifies a project the result is an empty
        // string.
        String selectedProjectKey = resolveProjectKey(projectKey, projectId);

        // 200 is only the initial capacity and puts no limit on the number of events.
        List<Event> events = new ArrayList<>(200);

        // SimpleDateFormat is not thread-safe, so a fresh one is made per request. It formats in
        // the JVM default time zone, which gives a day-only start value.
        DateFormat fmt = new SimpleDateFormat("yyyy-MM-dd");
        // Captured once so that every event is compared against the same instant.
        Date now = new Date();
        //mappings
        for (CmpVersionMappingImp mapping : mappingService.getAllMappings()) {
            // An item without a release date has no day on the calendar, which is also why
            // setEventColors can assume a non-null date.
            if (mapping.getReleaseDate() == null) {
                continue;
            }
            Long mappingProjectId = this.projectIdResolver.resolveMappingProjectId(mapping);
            if (!hasBrowsePermission(mappingProjectId)) {
                continue;
            }

            // Selection compares project keys, so the mapping's key must match the resolved key
            // exactly.
            boolean isSelectedProject = mapping.getProjectKey().equals(selectedProjectKey);
            if (onlySelectedProject && !isSelectedProject) {
                continue;
            }

            // For component Core and version 1.2, the title is Core:1.2 in the selected project
            // and ABC-Core:1.2 when the mapping belongs to project ABC.
            String title;
            if (isSelectedProject) {
                title = String.format("%s:%s", mapping.getComponentName(), mapping.getVersionName());
            } else {
                title = String.format("%s-%s:%s", mapping.getProjectKey(), mapping.getComponentName(), mapping.getVersionName());
            }
            String start = fmt.format(mapping.getReleaseDate());
            Event event = new Event(title, start);
            setMappingUrl(mapping, event);
            setEventColors(now, event, isSelectedProject, mapping.isReleased(), mapping.getReleaseDate());
            events.add(event);
        }

        //bundles
        for (BundleImp bi : bundleService.getAllBundles()) {
            // Bundles go through the same filters as mappings, but their project comes straight
            // from the bundle.
            if (bi.getReleaseDate() == null) {
                continue;
            }

            Long bundleProjectId = bi.getProjectId();
            Project project = this.projectManager.getProjectObj(bundleProjectId);
            // The project is needed below for its key, so a bundle whose project no longer exists
            // is skipped along with unbrowsable ones.
            if (project == null || !hasBrowsePermission(bundleProjectId)) {
                continue;
            }

            boolean isSelectedProject = project.getKey().equals(selectedProjectKey);
            if (onlySelectedProject && !isSelectedProject) {
                continue;
            }

            // Empty when the bundle has no version, in which case the :version suffix is dropped.
            // Bundle Suite in project ABC, unselected and with no version, becomes ABC-Suite.
            String versionName = getVersionName(bi.getVersionId());
            String title;
            if (isSelectedProject) {
                if (versionName.length() > 0) {
                    title = String.format("%s:%s", bi.getBundleName(), versionName);
                } else {
                    title = bi.getBundleName();
                }
            } else {
                if (versionName.length() > 0) {
                    title = String.format("%s-%s:%s", project.getKey(), bi.getBundleName(), versionName);
                } else {
                    title = String.format("%s-%s", project.getKey(), bi.getBundleName());
                }
            }

            String start = fmt.format(bi.getReleaseDate());
            Event event = new Event(title, start);
            setBundleUrl(bi, event);
            setEventColors(now, event, isSelectedProject, bi.isReleased(), bi.getReleaseDate());
            events.add(event);
        }

        return Response.status(Response.Status.OK).entity(events).build();
    }

    @Nonnull
    private String getVersionName(Long versionId) {
        if (versionId != null && versionId > 0) {
            com.atlassian.jira.project.version.Version version = versionManager.getVersion(versionId);
            if (version != null) {
                return version.getName();
            }
        }
        return "";
    }

    // A non-empty key is returned as given, without checking that it exists. Otherwise the id is
    // looked up, and an unknown id such as the -1 default gives an empty string.
    private String resolveProjectKey(String projectKey, long projectId) {
        if ((projectKey != null) && (projectKey.length() > 0)) {
            return projectKey;
        }

        Project project = projectManager.getProjectObj(projectId);
        return (project != null) ? project.getKey() : "";
    }

    // Points the event at the issue search, with JQL matching the mapping's component id together
    // with its version id as fix or affected version.
    private void setMappingUrl(CmpVersionMappingImp mappingImp, Event event) {
        try {
            String baseUrl = this.applicationProperties.getString(APKeys.JIRA_BASEURL);
            String urlString = String.format("%s/issues/?jql=component='%s' and (fixVersion='%s' or affectedVersion='%s')",
                    baseUrl, mappingImp.getComponentId(), mappingImp.getVersionId(), mappingImp.getVersionId());

            String urlEncoded = URLEncoder.encode(urlString, "UTF-8");
            //The URL encoding scheme is a modified version of the standard URL-encoding scheme

            event.setUrl(urlEncoded);
            event.setUrl(urlString);
        } catch (UnsupportedEncodingException e) {
            // Caught only because URLEncoder.encode declares the exception. UTF-8 is a charset
            // every Java platform must support.
            logger.error("Can not url encode", e);
        }
    }

    // Points the event at the issue search, with JQL selecting issues that affect or are fixed in
    // the bundle, using the bundle id in both JQL functions.
    private void setBundleUrl(BundleImp bundleImp, Event event) {
        try {
            String baseUrl = this.applicationProperties.getString(APKeys.JIRA_BASEURL);
            String urlString = String.format(
                    "%s/issues/?jql=issue in affectsBundle('%s') or issue in fixedInBundle('%s')", baseUrl,
                    bundleImp.getId(), bundleImp.getId());
            String urlEncoded = URLEncoder.encode(urlString, "UTF-8");
            //The URL encoding scheme is a modified version of the standard URL-encoding scheme

            event.setUrl(urlEncoded);
            event.setUrl(urlString);
        } catch (UnsupportedEncodingException e) {
            logger.error("Can not url encode", e);
        }
    }

    // Colors the selected project's items by status: released, unreleased with a future date, or
    // unreleased and due. Other projects share one neutral background and border, and only their
    // text color marks overdue items. A release date equal to now counts as due, because only a
    // strictly later date passes compareTo(now) > 0. For example, an unreleased item in the
    // selected project dated yesterday gets the due colors, while a released one keeps the
    // released color whatever its date.
    private void setEventColors(Date now, Event event, boolean isSelectedProject, boolean isReleased, Date releaseDate) {
        if (isSelectedProject) {
            if (isReleased) {
                event.setBackgroundColor("#1D8831");
                event.setBorderColor("#1D8831");
            } else {
                if (releaseDate.compareTo(now) > 0) {
                    event.setBackgroundColor("#4B6884");
                    event.setBorderColor("#4B6884");
                } else {
                    event.setBackgroundColor("#CA0413");
                    event.setBorderColor("#CA0413");
                }
            }
        } else {
            event.setBackgroundColor("#CCCCCC");
            event.setBorderColor("#CCCCCC");

            if (isReleased) {
                event.setTextColor("#000");
            } else {
                if (releaseDate.compareTo(now) > 0) {
                    event.setTextColor("#000");
                } else {
                    event.setTextColor("#CA0413");
                }
            }
        }
    }

    @GET
    @Path("mappings")
    @AnonymousAllowed
    public Response getMappings(@QueryParam("projectKey") @DefaultValue("") String projectKey,
                               @QueryParam("projectId") @DefaultValue("-1") long projectId) {
        if ((projectKey.length() == 0) && (projectId == -1L)) {
            List<CmpVersionMappingImp> mappings = this.mappingService.getAllMappings();
            return Response.status(Response.Status.OK).entity(mappings).build();
        } else {
            String selectedProjectKey = resolveProjectKey(projectKey, projectId);

            // When only an unknown id was given, the key passed here is an empty string.
            restHelper.requireBrowseProject(selectedProjectKey);

            try {
                List<CmpVersionMappingImp> mappings = this.mappingService.getAllMappings(selectedProjectKey);
                return Response.status(Response.Status.OK).entity(mappings).build();
            } catch (NotFoundException e) {
                // The service reports an unknown project key as NotFoundException, and it becomes
                // an empty 404.
                return Response.status(Response.Status.NOT_FOUND).build();
            }
        }
    }

    @GET
    @Path("mappings/{componentId}/{versionId}")
    @AnonymousAllowed
    public Response getMappingByIds(@PathParam("componentId") @DefaultValue("-1") long componentId,
                                    @PathParam("versionId") @DefaultValue("-1") long versionId) {
        if ((componentId < 0L) || (versionId < 0L)) {
            return Response.status(Response.Status.BAD_REQUEST)
                    .entity(Errors.from("invalid component id:" + componentId + " or version id:" + versionId)).build();
        }

        CmpVersionMapping mapping = this.mappingService.getMapping(componentId, versionId);
        if (mapping == null) {
            return Response.status(Response.Status.NOT_FOUND).build();
        }

        restHelper.requireBrowseProjectById(projectIdResolver.resolveMappingProjectId(mapping));

        return Response.status(Response.Status.OK).entity(new CmpVersionMappingImp(mapping)).build();
    }

    @GET
    @Path("mappings/issue/{issueKey}")
    @AnonymousAllowed
    public Response getMappingsForIssue(@PathParam("issueKey") @DefaultValue("") String issueKey) {
        Issue issue = findIssue(issueKey);
        if (issue == null) {
            return Response.status(Response.Status.NOT_FOUND).build();
        }
        Collection<ProjectComponent> components = issue.getComponents();
        Collection<com.atlassian.jira.project.version.Version> affectedVersions = issue.getAffectedVersions();
        Collection<com.atlassian.jira.project.version.Version> fixVersions = issue.getFixVersions();
        // Sized for both built-in version lists. Duplicates across them are kept, which does not
        // affect matching.
        List<com.atlassian.jira.project.version.Version> versions = new ArrayList<>(affectedVersions.size() + fixVersions.size());
        versions.addAll(affectedVersions);
        versions.addAll(fixVersions);

        // Adds versions held in the custom fields listed in the plugin configuration, so mappings
        // can match on those too.
        addCustomVersions(issue, versions);

        List<CmpVersionMappingImp> mappings = this.mappingService.getAllMappings(issue.getProjectId());
        // removeIf changes the list in place, so the service must return a modifiable list, or an
        // UnsupportedOperationException follows.
        mappings.removeIf(mappingImp -> !matchesIssue(mappingImp, components, versions));

        return Response.ok(mappings).build();
    }

    // Goes through each configured custom field id. Ids with no field, values that are not a List,
    // and list elements that are not versions are skipped silently.
    private void addCustomVersions(Issue issue, List<com.atlassian.jira.project.version.Version> versions) {
        List<String> versionCustomFieldIdList = settingsService.getPluginConfiguration().getCustomVersionFieldIdList();
        for (String fieldId : versionCustomFieldIdList) {
            CustomField customField = customFieldManager.getCustomFieldObject(fieldId);
            if (customField != null) {
                Object customFieldValue = issue.getCustomFieldValue(customField);
                if (customFieldValue instanceof List) {
                    List<?> customFieldList = (List<?>) customFieldValue;
                    for (Object version : customFieldList) {
                        if (version instanceof com.atlassian.jira.project.version.Version) {
                            versions.add((com.atlassian.jira.project.version.Version) version);
                        }
                    }
                }
            }
        }
    }

    // True as soon as one issue component has the mapping's component id and one collected version
    // has its version id. With mapping component 10 and version 20, components {10, 11} and
    // versions {20} match, while versions {21} or an issue without components do not. Long.equals
    // compares by value, so boxing does not matter.
    private boolean matchesIssue(CmpVersionMappingImp mappingImp, Collection<ProjectComponent> components,
                                 List<com.atlassian.jira.project.version.Version> versions) {
        for (ProjectComponent pc : components) {
            if (mappingImp.getComponentId().equals(pc.getId())) {
                for (com.atlassian.jira.project.version.Version v : versions) {
                    if (mappingImp.getVersionId().equals(v.getId()))
                        return true;
                }
            }
        }
        return false;
    }


    @GET
    @Path("mappings/component/{componentId}")
    @AnonymousAllowed
    public Response getMappingsByComponent(@PathParam("componentId") @DefaultValue("-1") long componentId) {
        if (componentId >= 0L) {
            return toResponse(this.mappingService.getMappingsForComponent(componentId));
        }
        return Response.status(Response.Status.BAD_REQUEST).entity(Errors.from("invalid component id:" + componentId)).build();
    }

    @GET
    @Path("mappings/version/{versionId}")
    @AnonymousAllowed
    public Response getMappingsByVersion(@PathParam("versionId") @DefaultValue("-1") long versionId) {
        if (versionId >= 0L) {
            return toResponse(this.mappingService.getMappingsForVersion(versionId));
        }
        return Response.status(Response.Status.BAD_REQUEST).entity(Errors.from("invalid version id:" + versionId)).build();
    }

    // An empty list gives 404. Permission is checked once, against the project resolved from the
    // first mapping, before all entries are converted.
    private Response toResponse(List<CmpVersionMapping> list) {
        if (list.size() == 0) {
            return Response.status(Response.Status.NOT_FOUND).build();
        }
        CmpVersionMapping firstMapping = list.get(0);

        restHelper.requireBrowseProjectById(projectIdResolver.resolveMappingProjectId(firstMapping));

        List<CmpVersionMappingImp> mappingImpList = new ArrayList<>(list.size());
        for (CmpVersionMapping mapping : list) {
            mappingImpList.add(new CmpVersionMappingImp(mapping));
        }
        return Response.status(Response.Status.OK).entity(mappingImpList).build();
    }


    @GET
    @Path("{mappingId}")
    @AnonymousAllowed
    public Response getMappingById(@PathParam("mappingId") int mappingId) {
        try {
            CmpVersionMapping mapping = this.mappingService.getMapping(mappingId);
            CmpVersionMappingImp imp = new CmpVersionMappingImp(mapping);
            restHelper.requireBrowseProjectById(projectIdResolver.resolveMappingProjectId(imp));
            return Response.status(Response.Status.OK).entity(imp).build();
        } catch (NotFoundException e) {
            return Response.status(Response.Status.NOT_FOUND).entity(Errors.from(e.getMessage())).build();
        }
    }

    @GET
    @Path("preCheckComponentVersionRelease")
    public Response preCheckComponentVersionRelease(@QueryParam("componentId") @DefaultValue("-1") long componentId,
                                                    @QueryParam("versionId") @DefaultValue("-1") long versionId) {
        try {
            ComponentReleaseCheckResult result = this.mappingService.preCheckComponentVersionRelease(componentId, versionId);
            return Response.status(Response.Status.OK).entity(result).build();
        } catch (NotFoundException e) {
            return Response.status(Response.Status.NOT_FOUND).entity(Errors.from(e.getMessage())).build();
        }
    }

    @POST
    @Path("releaseComponentVersion")
    public Response releaseComponentVersion(@QueryParam("componentId") @DefaultValue("-1") long componentId,
                                            @QueryParam("currentVersionId") @DefaultValue("-1") long currentVersionId,
                                            @QueryParam("newVersionId") @DefaultValue("-1") long newVersionId,
                                            @QueryParam("releaseDate") @DefaultValue("") String releaseDate,
                                            @QueryParam("releaseStrategy") @DefaultValue("PERFORM_RELEASE") String releaseStrategy) {

        try {
            // newVersionId takes the resolver's optional slot, so -1 skips its project check.
            // Project mismatches or unknown ids come back as a WebApplicationException with 400 or
            // 404.
            Long projectId = resolveComponentVersionProjectId(componentId, currentVersionId, newVersionId);

            CmpVersionMapping mapping = mappingService.getMapping(componentId, currentVersionId);
            if (mapping == null) {
                // This 404 body is a plain string, not an Errors object.
                return Response.status(Response.Status.NOT_FOUND).entity("Can't find component version").build();
            }

            if (!restHelper.isComponentLead(componentId)) {
                restHelper.requireAdminProjectById(projectId);
            }

            // An unknown releaseStrategy name makes valueOf throw IllegalArgumentException, which
            // only the NotFoundException catch here would not handle.
            this.mappingService.releaseComponentVersion(componentId, currentVersionId, newVersionId,
                    mappingService.fromStringToDate(releaseDate),
                    ComponentReleaseCheckResult.ReleaseStrategy.valueOf(releaseStrategy));

            mapping = mappingService.getMapping(componentId, currentVersionId);

            return Response.status(Response.Status.OK).entity(new CmpVersionMappingImp(mapping)).build();
        } catch (NotFoundException e) {
            return Response.status(Response.Status.NOT_FOUND).entity(Errors.from(e.getMessage())).build();
        }
    }


    @POST
    @Path("mergeComponentVersion")
    public Response mergeComponentVersion(@QueryParam("componentId") @DefaultValue("-1") long componentId,
                                          @QueryParam("deletedVersionId") @DefaultValue("-1") long deletedVersionId,
                                          @QueryParam("targetVersionId") @DefaultValue("-1") long targetVersionId) {
        try {
            Long projectId = resolveComponentVersionProjectId(componentId, deletedVersionId, targetVersionId);

            if (!restHelper.isComponentLead(componentId)) {
                restHelper.requireAdminProjectById(projectId);
            }

            this.versionMergeService.merge(componentId, deletedVersionId, targetVersionId);

            CmpVersionMapping mapping = this.mappingService.getMapping(componentId, targetVersionId);
            return Response.status(Response.Status.OK).entity(new CmpVersionMappingImp(mapping)).build();
        } catch (WebApplicationException e) {
            // Rethrown so the prepared 400 or 404 from resolveComponentVersionProjectId, and any
            // response-bearing exception from the permission helpers, reach the client unchanged.
            throw e;
        } catch (Exception e) {
            // Any other failure, including ones raised by the merge, is reported as 404 with its
            // message.
            return Response.status(Response.Status.NOT_FOUND).entity(Errors.from(e.getMessage())).build();
        }
    }

    // Returns the component's project id once the first version is known to share that project,
    // and so does the second version unless it is -1. For component and first version in project 7
    // with the second version -1, the result is 7. If the second version is in project 8 the
    // result is 400, and an id with no project gives 404.
    @Nonnull
    private Long resolveComponentVersionProjectId(@QueryParam("componentId")
                                                  @DefaultValue("-1") long componentId,
                                                  @QueryParam("deletedVersionId")
                                                  @DefaultValue("-1") long deletedVersionId,
                                                  @QueryParam("targetVersionId")
                                                  @DefaultValue("-1") long targetVersionId) {
        Long componentProjectId = this.projectIdResolver.getComponentProjectId(componentId);
        Long deletedVersionProjectId = this.projectIdResolver.getVersionProjectId(deletedVersionId);
        Long targetVersionProjectId = (targetVersionId != -1L) ? this.projectIdResolver.getVersionProjectId(targetVersionId) : null;
        if ((componentProjectId == null) || (deletedVersionProjectId == null) || (
                (targetVersionId != -1L) && (targetVersionProjectId == null))) {
            throw new WebApplicationException(
                    Response.status(Response.Status.NOT_FOUND).entity(Errors.from("Can't find corresponding project")).build());
        }

        if (!componentProjectId.equals(deletedVersionProjectId)) {
            throw new WebApplicationException(Response.status(Response.Status.BAD_REQUEST)
                    .entity(Errors.from("From and To versions belongs to different projects")).build());
        }
        if ((targetVersionProjectId != null) && (!componentProjectId.equals(targetVersionProjectId))) {
            throw new WebApplicationException(Response.status(Response.Status.BAD_REQUEST)
                    .entity(Errors.from("From and To versions belongs to different projects")).build());
        }
        return componentProjectId;
    }


    @POST
    @Path("unreleaseComponentVersion")
    public Response unreleaseComponentVersion(@QueryParam("componentId") @DefaultValue("-1") long componentId,
                                              @QueryParam("versionId") @DefaultValue("-1") long versionId) {
        try {
            checkMappingPermission(componentId, versionId);

            this.mappingService.unreleaseComponentVersion(componentId, versionId);

            CmpVersionMapping mapping = this.mappingService.getMapping(componentId, versionId);
            return Response.status(Response.Status.OK).entity(new CmpVersionMappingImp(mapping)).build();
        } catch (NotFoundException e) {
            return Response.status(Response.Status.NOT_FOUND).entity(Errors.from(e.getMessage())).build();
        }
    }

    // Throws a WebApplicationException with 404 when no mapping links the pair. Otherwise it lets
    // a component lead through and requires project admin from anyone else.
    private void checkMappingPermission(long componentId, long versionId) {
        CmpVersionMapping mapping = this.mappingService.getMapping(componentId, versionId);

        if (mapping == null) {
            throw new WebApplicationException(Response.Status.NOT_FOUND);
        }
        CmpVersionMappingImp imp = new CmpVersionMappingImp(mapping);

        if (!restHelper.isComponentLead(componentId)) {
            Long projectId = projectIdResolver.resolveMappingProjectId(imp);
            restHelper.requireAdminProjectById(projectId);
        }
    }


    @POST
    @Path("/{mappingId}/archive")
    public Response archiveMapping(@PathParam("mappingId") @DefaultValue("-1") int id,
                                   @QueryParam("status") @DefaultValue("false") boolean status) {
        try {
            CmpVersionMapping mapping = this.mappingService.getMapping(id);
            if (!restHelper.isComponentLead(mapping.getComponentId())) {
                Long projectId = projectIdResolver.resolveMappingProjectId(mapping);
                restHelper.requireAdminProjectById(projectId);
            }

            mappingService.updateArchiveStatus(mapping.getID(), status);
            mapping = this.mappingService.getMapping(id);
            return Response.status(Response.Status.OK).entity(new CmpVersionMappingImp(mapping)).build();
        } catch (NotFoundException e) {
            return Response.status(Response.Status.NOT_FOUND).entity(Errors.from(e.getMessage())).build();
        }
    }

    @GET
    @Path("versions")
    @AnonymousAllowed
    public Response getVersions(@QueryParam("projectKey") String projectKey,
                                @QueryParam("excludeArchived") @DefaultValue("false") boolean excludeArchived) {
        if ((projectKey == null) || (projectKey.length() == 0)) {
            return Response.status(Response.Status.NOT_FOUND).entity(Errors.from("Can't find project")).build();
        }

        restHelper.requireBrowseProject(projectKey);

        List<?> versions = this.mappingService.getAllVersions(projectKey, true, excludeArchived);

        return Response.status(Response.Status.OK).entity(versions).build();
    }

    @GET
    @Path("components")
    @AnonymousAllowed
    public Response getComponents(@QueryParam("projectKey") @DefaultValue("") String projectKey,
                                  @QueryParam("excludeInSubcomponentHierarchy") @DefaultValue("false") boolean excludeSubcomponents) {
        if ((projectKey == null) || (projectKey.length() == 0)) {
            return Response.status(Response.Status.NOT_FOUND).entity(Errors.from("Can't find project with key:" + projectKey)).build();
        }

        restHelper.requireBrowseProject(projectKey);

        List<Component> components = this.mappingService.getAllComponents(projectKey);
        if (excludeSubcomponents) {
            return excludeSubcomponents(projectKey, components);
        }
        return Response.status(Response.Status.OK).entity(components).build();
    }

    // Only non-virtual subcomponents remove their component from the result. With subcomponents
    // for components 5 (real) and 6 (virtual) and project components {5, 6, 7}, the result is {6,
    // 7}.
    private Response excludeSubcomponents(@QueryParam("projectKey") String projectKey, List<Component> components) {
        List<Subcomponent> subcomponents = this.subcomponentsService.getAllSubcomponentsOf(projectKey);
        List<Long> componentIdsInHierarchy = new ArrayList<>(subcomponents.size());
        for (Subcomponent sc : subcomponents) {
            if (!sc.isVirtualCmp()) {
                componentIdsInHierarchy.add(sc.getComponentId());
            }
        }

        List<Component> result = new ArrayList<>(components.size());
        for (Component component : components) {
            if (!componentIdsInHierarchy.contains(component.getId())) {
                result.add(component);
            }
        }
        return Response.status(Response.Status.OK).entity(result).build();
    }

    @POST
    @Path("/component")
    public Response createComponent(ComponentBean bean) {
        if (StringUtils.isBlank(bean.project)) {
            throwBadRequest(this.i18nHelper.getText("admin.projects.component.nullprojectid"));
        }
        if (StringUtils.isBlank(bean.name)) {
            throwBadRequest(this.i18nHelper.getText("admin.projects.component.namenotset"));
        }

        Project project = this.projectManager.getProjectByCurrentKey(bean.project);
        if (project == null) {
            // throwBadRequest always throws, so project.getId() below is never reached with a null
            // project.
            throwBadRequest(this.i18nHelper.getText("admin.errors.must.specify.a.valid.project.name"));
        }
        restHelper.requireAdminProjectById(project.getId());

        String assigneeKey = null;
        // A lead is optional. A blank name leaves assigneeKey null, while a name with no matching
        // user fails with 400.
        String assigneeName = bean.leadUserName;
        if ((assigneeName != null) && (assigneeName.length() > 0)) {
            ApplicationUser appUser = this.userManager.getUserByName(assigneeName);
            if (appUser == null) {
                throwBadRequest(this.i18nHelper.getText("admin.projects.component.userdoesnotexist", assigneeName));
            } else {
                assigneeKey = appUser.getKey();
            }
        }
        Long projectId = project.getId();
        Long assigneeType = assigneeTypeToId(bean.assigneeType);

        Collection<ProjectComponent> componentsInProject = this.componentManager.findAllForProject(projectId);
        for (ProjectComponent c : componentsInProject) {
            // The name comparison is case-sensitive, so Core and core may coexist.
            if (c.getName().equals(bean.name)) {
                throwBadRequest(this.i18nHelper.getText("Component name is not unique"));
            }
        }


        ProjectComponent newComponent = componentManager.create(bean.name, bean.description, assigneeKey, assigneeType, projectId);


        // The id and the self URI are written into the request bean, which is then returned as the
        // response body. self points at the core REST API's component resource and is also the
        // Location header.
        bean.id = newComponent.getId().toString();
        bean.self = UriBuilder.fromPath(this.jiraBaseUrls.restApi2BaseUrl()).path("component").path(newComponent.getId().toString())
                .build();
        return Response.status(Response.Status.CREATED).entity(bean).location(bean.self).build();
    }

    // Maps the assignee type name to its numeric code: PROJECT_DEFAULT 0, COMPONENT_LEAD 1,
    // PROJECT_LEAD 2, UNASSIGNED 3. Null or any other string, such as lead, also gives 0. The
    // literal-first equals calls make null input safe.
    @Nonnull
    private Long assigneeTypeToId(String typeString) {
        Long assigneeType;
        if ("PROJECT_DEFAULT".equals(typeString)) {
            assigneeType = 0L;
        } else if ("COMPONENT_LEAD".equals(typeString)) {
            assigneeType = 1L;
        } else if ("PROJECT_LEAD".equals(typeString)) {
            assigneeType = 2L;
        } else if ("UNASSIGNED".equals(typeString)) {
            assigneeType = 3L;
        } else {
            assigneeType = 0L;
        }
        return assigneeType;
    }

    // Never returns normally. Callers rely on this to stop validation after the first failing
    // check.
    private void throwBadRequest(String errorMessage) {
        throw new WebApplicationException(Response.status(Response.Status.BAD_REQUEST).entity(Errors.from(errorMessage)).build());
    }


    @PUT
    @Path("synch")
    public Response synchProjectVersions(@QueryParam("projectId") @DefaultValue("-1") long projectId,
                                         @QueryParam("projectKey") String projectKey) {

        Project project = projectIdResolver.findProject(projectId, projectKey);
        if (project == null) {
            return Response.status(Response.Status.NOT_FOUND).build();
        }
        restHelper.requireAdminProjectById(project.getId());

        this.mappingService.synchFromProjectVersionsToComponentVersions(project);
        return Response.ok().build();
    }

    @POST
    @Path("/version")
    public Response createVersion(VersionBean bean) {
        if (StringUtils.isBlank(bean.project)) {
            throwBadRequest(this.i18nHelper.getText("admin.projects.version.nullprojectid"));
        }
        if (StringUtils.isBlank(bean.name)) {
            throwBadRequest(this.i18nHelper.getText("admin.errors.enter.valid.version.name"));
        }

        Project project = this.projectManager.getProjectByCurrentKey(bean.project);
        if (project == null) {
            throwBadRequest("Invalid project key:" + bean.project);
        }

        restHelper.requireAdminProjectById(project.getId());

        List<com.atlassian.jira.project.version.Version> versionsInProject = this.versionManager.getVersions(project.getId());
        for (com.atlassian.jira.project.version.Version version : versionsInProject) {
            if (version.getName().equals(bean.name)) {
                throwBadRequest("Name is not unique");
            }
        }
        try {
            Date releaseDate = null;
            Date startDate = null;
            // Dates must use year-month-day. Text that does not parse fails with 400 through the
            // catch below, while a blank field leaves the date null.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            if (!StringUtils.isBlank(bean.releaseDate)) {
                releaseDate = sdf.parse(bean.releaseDate);
            }
            if (!StringUtils.isBlank(bean.startDate)) {
                startDate = sdf.parse(bean.startDate);
            }

            com.atlassian.jira.project.version.Version version = this.versionManager.createVersion(bean.name, startDate, releaseDate, bean.description, project.getId(), null);
            // Release happens as a second call after creation, so a failure there leaves the
            // created version in place and still answers 400.
            if (bean.released) {
                this.versionManager.releaseVersion(version, true);
            }
            bean.self = UriBuilder.fromPath(this.jiraBaseUrls.restApi2BaseUrl()).path("version").path(String.valueOf(version.getId()))
                    .build();
            bean.id = String.valueOf(version.getId());
        } catch (Exception e) {
            throwBadRequest(e.getLocalizedMessage());
        }
        return Response.status(Response.Status.CREATED).entity(bean).location(bean.self).build();
    }

    // JSON body for createComponent, also returned as its response. Unknown properties are
    // ignored, and id and self are filled in by the server.
    @XmlRootElement
    @XmlAccessorType(XmlAccessType.FIELD)
    @JsonIgnoreProperties(ignoreUnknown=true)
    public static class ComponentBean {

        public URI self;
        public String id;
        public String name;
        /**
         * Project key, looked up with getProjectByCurrentKey.
         */
        public String project;
        public String description;
        /**
         * One of the names handled by assigneeTypeToId. Anything else falls back to 0.
         */
        public String assigneeType;
        /**
         * User name, resolved to the user key that is stored as component lead.
         */
        public String leadUserName;
    }

    // JSON body for createVersion, also returned as its response. Dates are year-month-day
    // strings, and released triggers a release right after creation.
    @XmlRootElement
    @XmlAccessorType(XmlAccessType.FIELD)
    @JsonIgnoreProperties(ignoreUnknown=true)
    public static class VersionBean {

        public URI self;
        public String id;
        public String name;
        public String description;
        public boolean archived;
        public boolean released;
        public String releaseDate;
        public String startDate;
        /**
         * Project key, looked up with getProjectByCurrentKey.
         */
        public String project;
    }
}
