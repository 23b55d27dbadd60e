/*
 * Provides a Jira REST API, producing JSON, for mappings that pair a project component with a
 * version. It also offers read views (applicable versions, calendar events, mappings by issue,
 * component or version, project versions and components) and creates Jira components and versions.
 * The mapping-changing endpoints share one sequence: load the mapping; allow the call if the
 * current user leads its component, otherwise run the project-administrator check; only then pass
 * the change to the mapping service and re-read the result for the response. Failures reach the
 * client either as a returned status or as a thrown WebApplicationException, whose embedded
 * response the REST framework sends. Adding and deleting mappings run while holding the lock of
 * the resource instance, so those lookup-check-write sequences do not interleave with each other
 * on that instance.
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
import com.google.common.base.Preconditions;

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
import javax.ws.rs.core.UriBuilder;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import org.apache.commons.lang.StringUtils;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Every endpoint path is relative to the plugin's REST root. JSON is the default response type,
 * and a method can override it, as the license-message endpoint does with plain text.
 */
@Path("/")
@Produces({MediaType.APPLICATION_JSON})
public class CmpVersionMappingResource
{
	private Logger log = LoggerFactory.getLogger(CmpVersionMappingServiceImpl.class);
    private final ApplicationProperties applicationProperties;
    private final CmpVersionMappingService cmpVersionMappingService;
    private final BundleService bundleService;
    private final Logger logger = LoggerFactory.getLogger(CmpVersionMappingResource.class);
    private final JiraAuthenticationContext authenticationContext;
    private final SubcomponentsService subcomponentsService;
    private final ProjectManager projectManager;
    private final PermissionManager permissionManager;
    private final ProjectIdResolver projectIdResolver;
    private final ProjectComponentManager projectComponentManager;
    // Turns message keys into localized text for the validation errors raised by createComponent
    // and createVersion.
    private final I18nHelper i18n;
    private final UserManager userManager;
    private final JiraBaseUrls jiraBaseUrls;
    private final VersionManager versionManager;
    private final VersionMergeService versionMergeService;
    private final RESTHelper restHelper;
    private final CustomFieldManager customFieldManager;
    private final SettingsService settingsService;
    private final LicenseManager licenseManager;

    // Receives every collaborator through the constructor and keeps each for the life of the
    // resource. Only the mapping service is checked: a null there makes Preconditions throw a
    // NullPointerException during construction, while any other null shows up later, on first use.
    public CmpVersionMappingResource(CmpVersionMappingService cmpVersionMappingService, ApplicationProperties applicationProperties,
                                     BundleService bundleService,
                                     JiraAuthenticationContext authenticationContext,
                                     SubcomponentsService subcomponentsService,
                                     ProjectManager projectManager,
                                     PermissionManager permissionManager,
                                     ProjectIdResolver projectIdResolver, ProjectComponentManager projectComponentManager,
                                     I18nHelper i18nHelper,
                                     UserManager userManager,
                                     JiraBaseUrls jiraBaseUrls,
                                     VersionManager versionManager,
                                     VersionMergeService versionMergeService,
                                     RESTHelper restHelper,
                                     CustomFieldManager customFieldManager,
                                     SettingsService settingsService,
                                     LicenseManager licenseManager)
    {
        this.bundleService = bundleService;
        this.authenticationContext = authenticationContext;
        this.subcomponentsService = subcomponentsService;
        this.projectManager = projectManager;
        this.permissionManager = permissionManager;
        this.projectIdResolver = projectIdResolver;
        this.cmpVersionMappingService = Preconditions.checkNotNull(cmpVersionMappingService);
        this.applicationProperties = applicationProperties;
        this.projectComponentManager = projectComponentManager;
        this.i18n = i18nHelper;
        this.userManager = userManager;
        this.jiraBaseUrls = jiraBaseUrls;
        this.versionManager = versionManager;
        this.versionMergeService = versionMergeService;
        this.restHelper = restHelper;
        this.customFieldManager = customFieldManager;
        this.settingsService = settingsService;
        this.licenseManager = licenseManager;
    }

    // Lets a client name the project by key in the path instead of in the body. An unknown key
    // raises NotFoundException before anything is stored. Otherwise the project's id is written
    // into the incoming mapping, and addMapping then does the license, permission and creation
    // work.
    @POST
    @Consumes({MediaType.APPLICATION_JSON})
    @Path("/project/{projectKey}")
    public Response addMappingToProject(@PathParam("projectKey") String projectKey, CmpVersionMappingImp newMapping) throws NotFoundException
    {
        // Passes no project id, so the key from the path is the only input to the lookup here.
        Project project = projectIdResolver.getProject(null, projectKey);
        if (project == null)
            throw new NotFoundException("Can't find project with key:" + projectKey);
        newMapping.setProjectId(project.getId());
        return addMapping(newMapping);
    }

    // Creates a mapping and answers 201 Created, with a Location URI built from the Jira base URL
    // plus a fixed REST path and the new mapping's id. The body is the stored mapping wrapped for
    // output. A mapping whose project cannot be resolved gets 400 with no body, and nothing is
    // stored.
    @POST
    @Consumes({MediaType.APPLICATION_JSON})
    public Response addMapping(CmpVersionMappingImp newMapping) {
        restHelper.checkLicense();
        CmpVersionMapping cmpVersionMapping = null;
        try {
            // Holding the instance lock keeps project resolution, id filling, the permission check
            // and the insert together as one step against other adds and deletes on this resource
            // instance.
            synchronized (this) {
                Long projectId = projectIdResolver.getProjectIdFromMapping(newMapping);
                if (projectId == null) {
                    return Response.status(Response.Status.BAD_REQUEST).build();
                }
                newMapping.setProjectId(projectId);
                // A mapping can arrive with names instead of ids. Each id is looked up by name
                // within the resolved project only when it is missing. If the name matches
                // nothing, the id stays null.
                setComponentIdIfRequired(newMapping, projectId);
                setVersionIdIfRequired(newMapping, projectId);
                // The component id used here may have just been filled from the component name.
                // Leads of that component skip the project-administrator check; everyone else goes
                // through it.
                if (!restHelper.isComponentLead(newMapping.getComponentId())) {
                    restHelper.checkAdministratorOfProject(projectId);
                }
                // The plugin setting picks the sync mode: ONE_TO_ONE when project and component
                // versions are to be kept in step, NEVER otherwise.
                cmpVersionMapping = cmpVersionMappingService.addMapping(
                        newMapping, settingsService.getPluginConfiguration().isSynchProjectAndComponentVersions() ?
                        CmpVersionMappingService.UPDATE_PROJECT_VERSION.ONE_TO_ONE : CmpVersionMappingService.UPDATE_PROJECT_VERSION.NEVER);
            }
            // The mapping is already stored by this point, so building the Location URI can no
            // longer affect whether it was created.
            String baseURL = applicationProperties.getString(APKeys.JIRA_BASEURL);
            URI uri = new URI(baseURL + "/rest/com.jalrivia.jira.mapping/latest/" + cmpVersionMapping.getID());
            return Response.created(uri)
                    .entity(new CmpVersionMappingImp(cmpVersionMapping))
                    .build();
        } catch (URISyntaxException e) {
            // Only the URI constructor can throw here. The client then gets a 500 even though the
            // mapping was saved.
            logger.warn("invalid relative uri:" + cmpVersionMapping.getID(), e);
            return Response.serverError().build();
        }
    }

    // Fills the component id from the component's name within the given project, but only when the
    // id is null. An id that is already set is never overwritten.
    private void setComponentIdIfRequired(CmpVersionMappingImp newMapping, Long projectId) {
        Long componentId = newMapping.getComponentId();
        if (componentId == null) {
            ProjectComponent component = projectComponentManager.findByComponentName(projectId, newMapping.getComponentName());
            if (component != null) {
                newMapping.setComponentId(component.getId());
            }
        }
    }

    // Same rule as for components: a null version id is filled by looking up the version name in
    // the project, and an existing id is left alone.
    private void setVersionIdIfRequired(CmpVersionMappingImp newMapping, Long projectId) {
        Long versionId = newMapping.getVersionId();
        if (versionId == null) {
            com.atlassian.jira.project.version.Version version = versionManager.getVersion(projectId, newMapping.getVersionName());
            if (version != null) {
                newMapping.setVersionId(version.getId());
            }
        }
    }

    // Anonymous and plain text, so the UI can read the license state without logging in. As
    // getApplicableVersions treats it, an empty message means the license is usable and any other
    // text is the problem to show.
    @GET
    @Produces(MediaType.TEXT_PLAIN)
    @Path("checkLicense")
    @AnonymousAllowed
    public Response getLicenseCheckMessage() {
        String licenseCheckMessage = licenseManager.getLicenseCheckMessage();
        return Response.ok(licenseCheckMessage).build();
    }

    // Applies the update info to the mapping with the given id and returns the freshly re-read
    // mapping. A NotFoundException, from loading or from updating, becomes a bare 404 with no
    // body.
    @PUT
    @Path("{mappingId}")
    @Consumes({MediaType.APPLICATION_JSON})
    public Response updateMapping(@PathParam("mappingId") int mappingID, CmpVersionUpdateInfo updateInfo)
    {
        restHelper.checkLicense();
        try {
            CmpVersionMapping mapping = cmpVersionMappingService.getMapping(mappingID);
            // The wrapped copy of the mapping is used only to resolve the project for the
            // permission check.
            CmpVersionMappingImp oldMappingImp = new CmpVersionMappingImp(mapping);

            if (!restHelper.isComponentLead(mapping.getComponentId()))
            {
                Long projectId = projectIdResolver.getProjectIdFromMapping(oldMappingImp);
                restHelper.checkAdministratorOfProject(projectId);
            }

            cmpVersionMappingService.updateVersion(mappingID, updateInfo);
            // The response re-reads the mapping after the update, so it shows the stored state
            // rather than the request values.
            return Response.ok().entity(new CmpVersionMappingImp(cmpVersionMappingService.getMapping(mappingID))).build();
        } catch (NotFoundException e) {
            return Response.status(Response.Status.NOT_FOUND).build();
        }
    }

    // Sets the description from a query parameter rather than a JSON body. When the parameter is
    // absent, null is passed to the service unchanged. An unknown mapping gives 404 with an error
    // entity built from the exception message.
    @PUT
    @Path("description/{mappingID}")
    public Response updateDescription(@PathParam("mappingID") int mappingID, @QueryParam("newDescription") String description)
    {
        restHelper.checkLicense();
        try {
            CmpVersionMapping mapping = cmpVersionMappingService.getMapping(mappingID);
            CmpVersionMappingImp oldMappingImp = new CmpVersionMappingImp(mapping);

            if (!restHelper.isComponentLead(mapping.getComponentId()))
            {
                Long projectId = projectIdResolver.getProjectIdFromMapping(oldMappingImp);
                restHelper.checkAdministratorOfProject(projectId);
            }

            CmpVersionMapping cmpVersionMapping = cmpVersionMappingService.updateMappingDescription(mappingID, description);
            return Response.ok(new CmpVersionMappingImp(cmpVersionMapping)).build();
        } catch (NotFoundException e) {
            logger.warn("Mapping {} is not found", mappingID ,e);
            return Response.status(Response.Status.NOT_FOUND).entity(Errors.from(e.getMessage())).build();
        }
    }

    // Thin entry point: the shared date routine does the work, with the flag set to release date.
    @PUT
    @Path("releaseDate/{mappingID}")
    public Response updateReleaseDate(@PathParam("mappingID") int mappingID, @QueryParam("releaseDate") String releaseDateStr)
    {
        return updateVersionDateImp(mappingID, releaseDateStr, true);
    }

    // Shared by the release-date and start-date endpoints. The flag chooses which service update
    // runs, and the service's fromStringToDate turns the query string into a Date before either
    // update. Permission and not-found handling match the other mapping updates.
    private Response updateVersionDateImp(int mappingID, String dateStr, boolean isReleaseDate) {
        restHelper.checkLicense();
        try {
            CmpVersionMapping mapping = cmpVersionMappingService.getMapping(mappingID);
            CmpVersionMappingImp oldMappingImp = new CmpVersionMappingImp(mapping);

            if (!restHelper.isComponentLead(mapping.getComponentId()))
            {
                Long projectId = projectIdResolver.getProjectIdFromMapping(oldMappingImp);
                restHelper.checkAdministratorOfProject(projectId);
            }

            CmpVersionMapping cmpVersionMapping;
            if (isReleaseDate)
                cmpVersionMapping = cmpVersionMappingService.updateReleaseDate(mappingID, cmpVersionMappingService.fromStringToDate(dateStr));
            else
                cmpVersionMapping = cmpVersionMappingService.updateStartDate(mappingID, cmpVersionMappingService.fromStringToDate(dateStr));

            return Response.ok(new CmpVersionMappingImp(cmpVersionMapping)).build();
        } catch (NotFoundException e) {
            logger.warn("Mapping {} is not found", mappingID, e);
            return Response.status(Response.Status.NOT_FOUND).entity(Errors.from(e.getMessage())).build();
        }
    }

    // Same routine as the release-date endpoint, with the flag false so the start date is changed
    // instead.
    @PUT
    @Path("startDate/{mappingID}")
    public Response updateStartDate(@PathParam("mappingID") int mappingID, @QueryParam("startDate") String startDateStr)
    {
        return updateVersionDateImp(mappingID, startDateStr, false);
    }

    // Sets or clears the mapping's released status. Because the parameter is a primitive boolean,
    // leaving it out binds false, which means the mapping is marked unreleased.
    @PUT
    @Path("releaseFlag/{mappingID}")
    public Response updateReleaseFlag(@PathParam("mappingID") int mappingID, @QueryParam("released") boolean isReleased) {
        restHelper.checkLicense();
        try
        {
            CmpVersionMapping mapping = cmpVersionMappingService.getMapping(mappingID);
            CmpVersionMappingImp oldMappingImp = new CmpVersionMappingImp(mapping);

            if (!restHelper.isComponentLead(mapping.getComponentId()))
            {
                Long projectId = projectIdResolver.getProjectIdFromMapping(oldMappingImp);
                restHelper.checkAdministratorOfProject(projectId);
            }

            CmpVersionMapping cmpVersionMapping = cmpVersionMappingService.updateReleaseStatus(mappingID, isReleased);
            CmpVersionMapping cmpVersionMappingImp = new CmpVersionMappingImp(cmpVersionMapping);
            return Response.ok(cmpVersionMappingImp).build();
        }
        catch (NotFoundException e)
        {
            // Unlike most endpoints here, the 404 body is the plain formatted message, not an
            // Errors object. For example, mapping 42 gives "Mapping 42 is not found.".
            return handleError(Response.Status.NOT_FOUND, String.format("Mapping %d is not found.",mappingID));
        }
    }

    // Logs the message at warn level and also returns it as the response entity with the given
    // status.
    private Response handleError(Response.Status status, String errorMessage)
    {
        logger.warn(errorMessage);
        return Response.status(status).entity(errorMessage).build();
    }

    // Deletes under the same instance lock as addMapping. The lookup, permission check and delete
    // therefore cannot interleave with an add or another delete on this instance. Answers 200 with
    // no body on success and 404 with an error entity when the id is unknown.
    @DELETE
    @Path("{mappingID}")
    public Response deleteMapping(@PathParam("mappingID") int mappingID)
    {
        restHelper.checkLicense();
        try {
            synchronized (this)
            {
                CmpVersionMapping mapping = cmpVersionMappingService.getMapping(mappingID);
                CmpVersionMappingImp oldMappingImp = new CmpVersionMappingImp(mapping);

                if (!restHelper.isComponentLead(mapping.getComponentId()))
                {
                    Long projectId = projectIdResolver.getProjectIdFromMapping(oldMappingImp);
                    restHelper.checkAdministratorOfProject(projectId);
                }

                cmpVersionMappingService.deleteMapping(mappingID);
            }
            return Response.ok().build();
        } catch (NotFoundException e) {
            logger.warn("Mapping {} is not found", mappingID, e);
            return Response.status(Response.Status.NOT_FOUND).entity(Errors.from(e.getMessage())).build();
        }
    }

    // Returns the versions the service considers applicable for the given components. When the
    // license message is non-empty, the answer is still 200, but with an empty list. The project
    // is taken from the id parameter first, then from the key, then from the project of the first
    // selected component.
    @GET
    @Path("applicable_versions")
    @AnonymousAllowed
    public Response getApplicableVersions(@QueryParam("projectId") @DefaultValue("-1") long projectId,
                                          @QueryParam("projectKey") String projectKey,
                                          @DefaultValue("false") @QueryParam("includeAllVersions") boolean includeAllVersions,
                                          @QueryParam("selectedComponentIds") List<Long> selectedComponentIds)
    {
        List<Version> applicableVersions;
        if (licenseManager.getLicenseCheckMessage().length() != 0) {
            applicableVersions = Collections.emptyList();
        } else {

            // -1 is the default that marks a missing projectId parameter. Only in that case is the
            // key consulted, and an unknown key leaves the id at -1.
            if (projectId == -1) {
                Project project = cmpVersionMappingService.getProject(projectKey);
                if (project != null)
                    projectId = project.getId();
            }

            // Example: with projectId -1, no usable key and components [10, 11], the project of
            // component 10 is used and component 11 plays no part in choosing it. If all three
            // sources fail, -1 reaches the service.
            if (projectId == -1 && selectedComponentIds.size() > 0) {
                ProjectComponent projectComponent = projectComponentManager.getProjectComponent(selectedComponentIds.get(0));
                if (projectComponent != null) {
                    projectId = projectComponent.getProjectId();
                }
            }

            applicableVersions = cmpVersionMappingService.getApplicableVersions(selectedComponentIds, projectId, includeAllVersions);
        }
        return Response.status(Response.Status.OK).entity(applicableVersions).build();
    }

    // Returns null when the key is empty, when no issue matches (case-insensitively), or when the
    // current user has neither browse permission on the issue nor administer permission on its
    // project. Callers answer 404 in every one of these cases, so the response is the same whether
    // the issue is missing or hidden.
    private Issue getIssue(String issueKey) {
        if (issueKey == null || issueKey.length() == 0) {
            return null;
        } else {
            MutableIssue issue = ComponentAccessor.getIssueManager().getIssueByKeyIgnoreCase(issueKey);

            ApplicationUser loggedInUser = authenticationContext.getLoggedInUser();

            if (issue != null &&
                    (permissionManager.hasPermission(ProjectPermissions.BROWSE_PROJECTS, issue, loggedInUser) ||
                            permissionManager.hasPermission(ProjectPermissions.ADMINISTER_PROJECTS, issue.getProjectObject(), loggedInUser))) {
                return issue;
            } else {
                return null;
            }
        }
    }

    // Works out the project and component ids from the issue itself and reuses
    // getApplicableVersions. It passes an empty key because the project id is already known, so
    // the key fallback never runs.
    @GET
    @Path("applicable_versions/{issueKey}")
    @AnonymousAllowed
	public Response getApplicableVersionsForIssue(@PathParam("issueKey") @DefaultValue("") String issueKey,
                                                  @DefaultValue("false") @QueryParam("includeAllVersions") boolean includeAllVersions)
    {
        Issue issue = getIssue(issueKey);

        if (issue == null) {
            return Response.status(Response.Status.NOT_FOUND).entity(Errors.from("Can't find issue with key:" + issueKey)).build();
        } else {
            Long projectId = issue.getProjectId();
            Collection<ProjectComponent> components = issue.getComponents();
            // An issue without components yields an empty id list. The project id still comes from
            // the issue, so the component fallback in getApplicableVersions is not needed.
            List<Long> componentIdList = new ArrayList<Long>(components.size());
            for (ProjectComponent component : components) {
                componentIdList.add(component.getId());
            }
            return getApplicableVersions(projectId, "", includeAllVersions, componentIdList);
        }
    }

    // A null project id counts as no permission. Otherwise the project object is looked up and
    // checked for browse permission of the current user.
    private boolean hasBrowseProjectPermission(@QueryParam("projectId") @DefaultValue("-1") Long projectId)
    {
        return projectId != null && permissionManager.hasPermission(ProjectPermissions.BROWSE_PROJECTS,
                projectManager.getProjectObj(projectId), authenticationContext.getLoggedInUser());
    }

    // Builds calendar events, one per mapping or bundle that has a release date, skipping items in
    // projects the user cannot browse. The selected project comes from the key or the id. Items of
    // that project get short titles and status colors; items of other projects get
    // project-prefixed titles and neutral colors, unless onlySelectedProject drops them
    // altogether.
    @GET
    @Path("events")
    @AnonymousAllowed
	public Response getAllEvents(@DefaultValue("") @QueryParam("projectKey") String projectKey,
                                 @DefaultValue("-1") @QueryParam("projectId") long projectId,
                                 @DefaultValue("false") @QueryParam("onlySelectedProject") boolean onlySelectedProject)
    {
        // Becomes an empty string when neither parameter names a known project. With
        // onlySelectedProject true, items are then kept only if their own project key equals that
        // empty string.
        projectKey = getSelectedProject(projectKey, projectId);
        List<Event> result = new ArrayList<Event>(200);
        // SimpleDateFormat is not thread-safe, so one instance is created per request and shared
        // only by this request's events.
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        // The clock is read once, so every event is colored against the same instant.
        Date now = new Date();
		List<CmpVersionMappingImp> allMappings = cmpVersionMappingService.getAllMappings();
        for (CmpVersionMappingImp mapping : allMappings) {
            if (mapping.getReleaseDate() != null)
            {
                // The project is resolved from the mapping before the permission check. An
                // unresolvable project gives a null id, which hasBrowseProjectPermission treats as
                // no permission.
                if (!hasBrowseProjectPermission(projectIdResolver.getProjectIdFromMapping(mapping)))
                    continue;

                boolean isSelectedProject = mapping.getProjectKey().equals(projectKey);
                if (onlySelectedProject && !isSelectedProject)
                    continue;

                // Example: in the selected project, component "Core" at version "1.0" is titled
                // "Core:1.0". A mapping from project "ABC" shown alongside is titled
                // "ABC-Core:1.0".
                String title;
                if (isSelectedProject)
                    title = String.format("%s:%s", mapping.getComponentName(), mapping.getVersionName());
                else
                    title = String.format("%s-%s:%s", mapping.getProjectKey(),  mapping.getComponentName(), mapping.getVersionName());
                String releaseDate = dateFormat.format(mapping.getReleaseDate());
                Event event = new Event(title, releaseDate);
                setURLForEvent(mapping, event);
                setColorsForEvent(now, event, isSelectedProject, mapping.isReleased(), mapping.getReleaseDate());
                result.add(event);
            }
        }
        // Bundles get the same date, permission and selection filtering as mappings, but their
        // project comes from the bundle's own project id.
        List<BundleImp> allBundles = bundleService.getAllBundles();
        for (BundleImp bundle : allBundles) {
            if (bundle.getReleaseDate() == null)
                continue;

            Long bundleProjectId = bundle.getProjectId();
            Project bundleProject = projectManager.getProjectObj(bundleProjectId);
            // A bundle whose project id no longer matches a project is skipped before the
            // permission check.
            if (bundleProject == null || !hasBrowseProjectPermission(bundleProjectId))
                continue;

            boolean isSelectedProject = bundleProject.getKey().equals(projectKey);
            if (onlySelectedProject && !isSelectedProject)
                continue;

            String title;
            Long versionId = bundle.getVersionId();
            // The version is optional for a bundle. An empty name drops the ":version" part, so a
            // bundle "Suite" with no version is titled "Suite" in the selected project and
            // "ABC-Suite" elsewhere.
            String versionName = getVersionName(versionId);
            if (isSelectedProject)
            {
                if (versionName.length() > 0)
                    title = String.format("%s:%s", bundle.getBundleName(), versionName);
                else
                    title = bundle.getBundleName();
            }
            else
            {
                if (versionName.length() > 0)
                    title = String.format("%s-%s:%s", bundleProject.getKey(), bundle.getBundleName(), versionName);
                else
                    title = String.format("%s-%s", bundleProject.getKey(), bundle.getBundleName());
            }
            String releaseDate = dateFormat.format(bundle.getReleaseDate());
            Event event = new Event(title, releaseDate);
            setURLForEvent(bundle, event);
            setColorsForEvent(now, event, isSelectedProject, bundle.isReleased(), bundle.getReleaseDate());
            result.add(event);
        }

        return Response.status(Response.Status.OK).entity(result).build();
    }

    // Returns "" for a null, zero or negative id and for an id with no matching version, so
    // callers only need to test the length, never for null.
    @Nonnull
    private String getVersionName(Long versionId)
    {
        if (versionId != null && versionId > 0) {
            com.atlassian.jira.project.version.Version version = versionManager.getVersion(versionId);
            if (version != null)
                return version.getName();
        }
        return "";
    }

    // A non-empty key wins over the id without being checked. Otherwise the id is looked up, and
    // an unknown id, including the default -1, gives "". Example: key "" with id 10100 returns the
    // key of project 10100.
    private String getSelectedProject(String projectKey, long projectId)
    {
        if ((projectKey != null) && (projectKey.length() > 0))
            return projectKey;

        Project project = projectManager.getProjectObj(projectId);
        return project != null ? project.getKey() : "";
    }

    // Points the event at an issue search using JQL on the mapping's component id and version id,
    // matching either fix or affected version. Example: component 5, version 7 gives the base URL
    // plus "/issues/?jql=component='5' and (fixVersion='7' or affectedVersion='7')".
    private void setURLForEvent(CmpVersionMappingImp mapping, Event event)
    {
        try
        {
            String baseURL = applicationProperties.getString(APKeys.JIRA_BASEURL);
            String url = String.format("%s/issues/?jql=component='%s' and (fixVersion='%s' or affectedVersion='%s')",
                    baseURL, mapping.getComponentId(), mapping.getVersionId(), mapping.getVersionId());
            event.setUrl(URLEncoder.encode(url, "UTF-8"));
            event.setUrl(url);
        }
        catch (UnsupportedEncodingException e)
        {
            logger.error("Can not url encode", e);
        }
    }

    // Same idea for bundles: the JQL searches issues with the affectsBundle or fixedInBundle
    // functions on the bundle id, so those functions must exist on the Jira instance for the
    // search to work.
    private void setURLForEvent(BundleImp bundle, Event event)
    {
        try
        {
            String baseURL = applicationProperties.getString(APKeys.JIRA_BASEURL);
            String url = String.format("%s/issues/?jql=issue in affectsBundle('%s') or issue in fixedInBundle('%s')",
                    baseURL, bundle.getId(), bundle.getId());
            event.setUrl(URLEncoder.encode(url, "UTF-8"));
            event.setUrl(url);
        }
        catch (UnsupportedEncodingException e)
        {
            logger.error("Can not url encode", e);
        }
    }

    // Chooses the event colors. In the selected project, background and border share one of three
    // colors, picked by status: released, due after now, or unreleased with a date at or before
    // now. For other projects, background and border are one neutral color, and only the text
    // color changes, with the overdue case standing apart from the other two. releaseDate must be
    // non-null; both callers skip items without one.
    private void setColorsForEvent(Date now, Event event, boolean isSelectedProject, boolean released, Date releaseDate)
    {
        if (isSelectedProject)
        {
            //selected project
            if (released)
            {
                event.setBackgroundColor("#1D8831");
                event.setBorderColor("#1D8831");
            }
            else if (releaseDate.compareTo(now) > 0)
            {
                event.setBackgroundColor("#4B6884");
                event.setBorderColor("#4B6884");
            }
            else
            {
                event.setBackgroundColor("#CA0413");
                event.setBorderColor("#CA0413");
            }
        }
        else
        {
            //not selected project
            event.setBackgroundColor("#CCCCCC");
            event.setBorderColor("#CCCCCC");
            if (released)
            {
                event.setTextColor("#000");
            }
            else if (releaseDate.compareTo(now) > 0)
            {
                event.setTextColor("#000");
            }
            else
            {
                event.setTextColor("#CA0413");
            }
        }
    }


    // With neither key nor id, returns every mapping from the service as is. Otherwise the project
    // key is resolved, with the key taking precedence over the id, then the permission check runs,
    // and that project's mappings are returned. A NotFoundException from the service becomes a
    // bare 404.
    @GET
	@Path("mappings")
    @AnonymousAllowed
	public Response getAllMappings(@DefaultValue("") @QueryParam("projectKey") String projectKey,
                                   @DefaultValue("-1")  @QueryParam("projectId") long projectId) {
        if (projectKey.length() == 0 && projectId == -1)
        {
            List<CmpVersionMappingImp> allVersions = cmpVersionMappingService.getAllMappings();
            return Response.status(Response.Status.OK).entity(allVersions).build();
        }
        projectKey = getSelectedProject(projectKey, projectId);
        restHelper.checkBrowseOrAdministerProjectPermission(projectKey);
        try {
            List<CmpVersionMappingImp> allMappingsForProject = cmpVersionMappingService.getAllMappings(projectKey);
            return Response.status(Response.Status.OK).entity(allMappingsForProject).build();
        } catch (NotFoundException e) {
            return Response.status(Response.Status.NOT_FOUND).build();
        }
    }

    // Looks up the single mapping for a component and version pair. A negative id, including the
    // -1 default, gives 400 with an error naming both ids. A missing pair gives a bare 404.
    // Otherwise the mapping's project must pass the browse-or-administer check before it is
    // returned.
    @GET
    @Path("mappings/{componentId}/{versionId}")
    @AnonymousAllowed
    public Response getMapping(@DefaultValue("-1") @PathParam("componentId") long componentId,
                               @DefaultValue("-1") @PathParam("versionId") long versionId) {
        if (componentId < 0 || versionId < 0) {
            return Response.status(Response.Status.BAD_REQUEST).entity(Errors.from("invalid component id:" + componentId + " or version id:" + versionId)).build();
        } else {
            CmpVersionMapping mapping = cmpVersionMappingService.getMapping(componentId, versionId);
            if (mapping == null) {
                return Response.status(Response.Status.NOT_FOUND).build();
            } else {
                restHelper.checkBrowseOrAdministerProjectPermission(projectIdResolver.getProjectIdFromMapping(mapping));
                return Response.status(Response.Status.OK).entity(new CmpVersionMappingImp(mapping)).build();
            }
        }
    }

    // Returns the mappings of the issue's project that this issue actually uses. A mapping is kept
    // only when its component is one of the issue's components and its version is among the
    // issue's affected versions, fix versions or versions held in the configured custom fields. An
    // issue that is missing or hidden gives a bare 404.
    @GET
    @Path("mappings/issue/{issueKey}")
    @AnonymousAllowed
    public Response getMappingsForIssue(@DefaultValue("") @PathParam("issueKey") String issueKey) {
        Issue issue = getIssue(issueKey);
        if (issue == null) {
            return Response.status(Response.Status.NOT_FOUND).build();
        } else {
            Collection<ProjectComponent> components = issue.getComponents();

            Collection<com.atlassian.jira.project.version.Version> affectedVersions = issue.getAffectedVersions();
            Collection<com.atlassian.jira.project.version.Version> fixVersions = issue.getFixVersions();
            List<com.atlassian.jira.project.version.Version> combinedVersionList =
                    new ArrayList<com.atlassian.jira.project.version.Version>(affectedVersions.size() + fixVersions.size());
            combinedVersionList.addAll(affectedVersions);
            combinedVersionList.addAll(fixVersions);

            addVersionsForCustomFields(issue, combinedVersionList);
            
            List<CmpVersionMappingImp> mappingsForIssue = cmpVersionMappingService.getAllMappings(issue.getProjectId());
            // Filters the service's list in place, so what remains is exactly the response body.
            mappingsForIssue.removeIf(
                    cmpVersionMappingImp -> !isMappingUsedForIssue(cmpVersionMappingImp, components, combinedVersionList)
            );
            
            return Response.ok(mappingsForIssue).build();
        }
    }

    // Adds the versions held in each configured custom field. An id that names no field is
    // skipped. Values that are not a List, and list elements that are not Version objects, are
    // ignored, so a field holding a single non-list value contributes nothing.
    private void addVersionsForCustomFields(Issue issue, List<com.atlassian.jira.project.version.Version> combinedVersionList)
    {
        List<String> customVersionFieldIdList = settingsService.getPluginConfiguration().getCustomVersionFieldIdList();
        for (String customFieldId : customVersionFieldIdList) {
            CustomField customField = customFieldManager.getCustomFieldObject(customFieldId);
            if (customField != null) {
                Object customFieldValueList = issue.getCustomFieldValue(customField);
                if (customFieldValueList instanceof List) {
                    for (Object customFieldValue : (List) customFieldValueList) {
                        if (customFieldValue instanceof com.atlassian.jira.project.version.Version) {
                            combinedVersionList.add((com.atlassian.jira.project.version.Version) customFieldValue);
                        }
                    }
                }
            }
        }
    }

    // True only when both ids match: the mapping's component id equals the id of some issue
    // component, and its version id equals the id of some combined version. Example: issue
    // components {5, 6} with versions {7} keep a mapping with component 6 and version 7 but drop
    // one with component 6 and version 8.
    private boolean isMappingUsedForIssue(CmpVersionMappingImp cmpVersionMappingImp,
                                          Collection<ProjectComponent> components,
                                          List<com.atlassian.jira.project.version.Version> combinedVersionList)
    {
        //the mapping should have component in the issue
        for (ProjectComponent component : components)
        {
            if (cmpVersionMappingImp.getComponentId().equals(component.getId()))
            {
                //the mapping should have version in the version list
                for (com.atlassian.jira.project.version.Version version : combinedVersionList) {
                    if (cmpVersionMappingImp.getVersionId().equals(version.getId()))
                    {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    // Lists all mappings for one component. A negative id, including the -1 default, gives 400
    // before any lookup. An empty result gives 404.
    @GET
    @Path("mappings/component/{componentId}")
    @AnonymousAllowed
    public Response getMappingsForComponent(@DefaultValue("-1") @PathParam("componentId") long componentId)
    {
        if (componentId < 0) {
            return Response.status(Response.Status.BAD_REQUEST).entity(Errors.from("invalid component id:" + componentId)).build();
        }

        List<CmpVersionMapping> mappings = cmpVersionMappingService.getMappingsForComponent(componentId);
        return checkPermissionAndReturnMappingList(mappings);
    }

    // Lists all mappings for one version, with the same 400 and 404 rules as the component
    // variant.
    @GET
    @Path("mappings/version/{versionId}")
    @AnonymousAllowed
    public Response getMappingsForVersion(@DefaultValue("-1") @PathParam("versionId") long versionId)
    {
        if (versionId < 0) {
            return Response.status(Response.Status.BAD_REQUEST).entity(Errors.from("invalid version id:" + versionId)).build();
        }

        List<CmpVersionMapping> mappings = cmpVersionMappingService.getMappingsForVersion(versionId);
        return checkPermissionAndReturnMappingList(mappings);
    }

    // An empty list means 404. Otherwise the browse-or-administer check is run against the project
    // resolved from the first mapping, and then every mapping is wrapped for output in its
    // original order.
    private Response checkPermissionAndReturnMappingList(List<CmpVersionMapping> mappings) {
        if (mappings.size() == 0) {
            return Response.status(Response.Status.NOT_FOUND).build();
        } else {
            restHelper.checkBrowseOrAdministerProjectPermission(projectIdResolver.getProjectIdFromMapping(mappings.get(0)));
            List<CmpVersionMappingImp> result = new ArrayList<CmpVersionMappingImp>(mappings.size());
            for (CmpVersionMapping mapping : mappings)
                result.add(new CmpVersionMappingImp(mapping));
            return Response.status(Response.Status.OK).entity(result).build();
        }
    }

    // Fetches one mapping by id and checks browse-or-administer permission on its project before
    // returning it. An unknown id gives 404 with the exception message.
    @GET
    @Path("{mappingId}")
    @AnonymousAllowed
    public Response getMapping(@PathParam("mappingId") int mappingId) {
        try {
            CmpVersionMapping mapping = cmpVersionMappingService.getMapping(mappingId);
            CmpVersionMappingImp mappingImp = new CmpVersionMappingImp(mapping);
            restHelper.checkBrowseOrAdministerProjectPermission(projectIdResolver.getProjectIdFromMapping(mappingImp));
            return Response.status(Response.Status.OK).entity(mappingImp).build();
        } catch (NotFoundException e) {
            return Response.status(Response.Status.NOT_FOUND).entity(Errors.from(e.getMessage())).build();
        }
    }

    // Returns the service's release check result for the component and version unchanged. Missing
    // parameters arrive as -1 and are passed through, so the service's NotFoundException turns
    // them into 404.
    @GET
    @Path("preCheckComponentVersionRelease")
    public Response preCheckComponentVersionRelease(@DefaultValue("-1") @QueryParam("componentId") long componentId,
                                                    @DefaultValue("-1") @QueryParam("versionId") long versionId) {
        try
        {
            ComponentReleaseCheckResult componentReleaseCheckResult = cmpVersionMappingService.preCheckComponentVersionRelease(componentId, versionId);
            return Response.status(Response.Status.OK).entity(componentReleaseCheckResult).build();
        } catch (NotFoundException e) {
            return Response.status(Response.Status.NOT_FOUND).entity(Errors.from(e.getMessage())).build();
        }
    }

    // Releases a component version. The ids are verified to belong to one project, the mapping for
    // the current version must exist, and non-leads must pass the administrator check. The
    // response is the mapping for the current version as re-read after the release.
    @POST
    @Path("releaseComponentVersion")
    public Response releaseComponentVersion(@DefaultValue("-1") @QueryParam("componentId") long componentId,
                                            @DefaultValue("-1") @QueryParam("currentVersionId") long currentVersionId,
                                            @DefaultValue("-1") @QueryParam("newVersionId") long newVersionId,
                                            @DefaultValue("") @QueryParam("releaseDate") String releaseDate,
                                            @DefaultValue("PERFORM_RELEASE") @QueryParam("releaseStrategy") String releaseStrategy) {
        try
        {
            // newVersionId may stay -1. The verification then checks only the component and the
            // current version.
            Long projectId = verifyVersionsAndComponents(componentId, currentVersionId, newVersionId);

            CmpVersionMapping oldMapping = cmpVersionMappingService.getMapping(componentId, currentVersionId);
            if (oldMapping == null) {
                // A missing mapping gets a plain-text 404 body here, unlike the Errors entity used
                // for NotFoundException below.
                return Response.status(Response.Status.NOT_FOUND).entity("Can't find component version").build();
            }

            if (!restHelper.isComponentLead(componentId))
            {
                restHelper.checkAdministratorOfProject(projectId);
            }

            // releaseStrategy must match a ReleaseStrategy constant name exactly, PERFORM_RELEASE
            // by default. valueOf throws IllegalArgumentException for any other text, and this
            // method does not catch it.
            cmpVersionMappingService.releaseComponentVersion(componentId, currentVersionId, newVersionId,
                    cmpVersionMappingService.fromStringToDate(releaseDate),
                    ComponentReleaseCheckResult.ReleaseStrategy.valueOf(releaseStrategy));
            CmpVersionMapping version = cmpVersionMappingService.getMapping(componentId, currentVersionId);
            return Response.status(Response.Status.OK).entity(new CmpVersionMappingImp(version)).build();

        } catch (NotFoundException e) {
            return Response.status(Response.Status.NOT_FOUND).entity(Errors.from(e.getMessage())).build();
        }
    }

    // Merges the version being removed into the target version for one component through the merge
    // service, then returns the target's mapping. All three ids must resolve to the same project,
    // and a non-lead must be a project administrator.
    @POST
    @Path("mergeComponentVersion")
    public Response mergeComponentVersion(@DefaultValue("-1") @QueryParam("componentId") long componentId,
                                          @DefaultValue("-1") @QueryParam("deletedVersionId") long deletedVersionId,
                                          @DefaultValue("-1") @QueryParam("targetVersionId") long targetVersionId) {
        try
        {
            Long projectId = verifyVersionsAndComponents(componentId, deletedVersionId, targetVersionId);

            if (!restHelper.isComponentLead(componentId))
            {
                restHelper.checkAdministratorOfProject(projectId);
            }

            versionMergeService.mergeComponentVersion(componentId, deletedVersionId, targetVersionId);
            CmpVersionMapping targetVersion = cmpVersionMappingService.getMapping(componentId, targetVersionId);
            return Response.status(Response.Status.OK).entity(new CmpVersionMappingImp(targetVersion)).build();
        }
        catch (WebApplicationException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            return Response.status(Response.Status.NOT_FOUND).entity(Errors.from(e.getMessage())).build();
        }
    }

    // Resolves the project of the component and of both versions, and returns the component's
    // project id. Any lookup that fails gives 404; the target is optional when it is -1. Projects
    // that differ give 400. Example: component and first version in 10000, target -1, returns
    // 10000; a target version in 10001 gives 400.
    @Nonnull
    private Long verifyVersionsAndComponents(@DefaultValue("-1") @QueryParam("componentId") long componentId,
                                             @DefaultValue("-1") @QueryParam("deletedVersionId") long deletedVersionId,
                                             @DefaultValue("-1") @QueryParam("targetVersionId") long targetVersionId)
    {
        Long projectIdFromComponent = projectIdResolver.getProjectIdFromComponent(componentId);
        Long projectIdFromDeletedVersion = projectIdResolver.getProjectIdFromVersion(deletedVersionId);
        Long projectIdFromTargetVersion = targetVersionId == -1 ? null : projectIdResolver.getProjectIdFromVersion(targetVersionId);

        if ((projectIdFromComponent == null) || (projectIdFromDeletedVersion == null) ||
                ((targetVersionId != -1) && (projectIdFromTargetVersion == null)))
        {
            throw new WebApplicationException(Response.status(Response.Status.NOT_FOUND)
                    .entity(Errors.from("Can't find corresponding project"))
                    .build());
        }

        if (!projectIdFromComponent.equals(projectIdFromDeletedVersion) ||
                ((projectIdFromTargetVersion != null) && !projectIdFromComponent.equals(projectIdFromTargetVersion)))
        {
            throw new WebApplicationException(Response.status(Response.Status.BAD_REQUEST)
                    .entity(Errors.from("From and To versions belongs to different projects")).build());
        }
        return projectIdFromComponent;
    }

    // Marks a released component version as unreleased after the existence and permission checks,
    // then returns the mapping as re-read. NotFoundException from the service becomes 404 with its
    // message.
    @POST
    @Path("unreleaseComponentVersion")
    public Response unreleaseComponentVersion(@DefaultValue("-1") @QueryParam("componentId") long componentId,
                                              @DefaultValue("-1") @QueryParam("versionId") long versionId)
	{
        try
        {
            validateComponentVersionUpdateRequest(componentId, versionId);

            cmpVersionMappingService.unreleaseComponentVersion(componentId, versionId);
            CmpVersionMapping version = cmpVersionMappingService.getMapping(componentId, versionId);
            return Response.status(Response.Status.OK).entity(new CmpVersionMappingImp(version)).build();

        } catch (NotFoundException e) {
            return Response.status(Response.Status.NOT_FOUND).entity(Errors.from(e.getMessage())).build();
        }
    }

    // Throws a 404 WebApplicationException when no mapping exists for the pair. Otherwise, unless
    // the user leads the component, it runs the administrator check on the mapping's project.
    // Callers continue only if this returns normally.
    private void validateComponentVersionUpdateRequest(long componentId, long versionId)
    {
        CmpVersionMapping oldMapping = cmpVersionMappingService.getMapping(componentId, versionId);
        if (oldMapping == null)
        {
            throw new WebApplicationException(Response.Status.NOT_FOUND);
        }

        CmpVersionMappingImp oldMappingImp = new CmpVersionMappingImp(oldMapping);
        if (!restHelper.isComponentLead(componentId))
        {//componentLead can update
            Long projectId = projectIdResolver.getProjectIdFromMapping(oldMappingImp);
            restHelper.checkAdministratorOfProject(projectId);
        }
    }


    // Sets the archived flag of one mapping; a missing status parameter means false, so the
    // mapping is unarchived. The mapping is read before the update to resolve permissions and read
    // again afterwards for the response. An unknown id gives 404.
    @POST
    @Path("/{mappingId}/archive")
    public Response archive(@DefaultValue("-1") @PathParam("mappingId") int mappingId, @DefaultValue("false") @QueryParam("status")  boolean archived) {
        try {
            CmpVersionMapping mapping = cmpVersionMappingService.getMapping(mappingId);

            if (!restHelper.isComponentLead(mapping.getComponentId()))
            {
                Long projectId = projectIdResolver.getProjectIdFromMapping(mapping);
                restHelper.checkAdministratorOfProject(projectId);
            }

            cmpVersionMappingService.updateArchiveStatus(mapping.getID(), archived);
            CmpVersionMapping version = cmpVersionMappingService.getMapping(mappingId);
            return Response.status(Response.Status.OK).entity(new CmpVersionMappingImp(version)).build();
        } catch (NotFoundException e) {
            return Response.status(Response.Status.NOT_FOUND).entity(Errors.from(e.getMessage())).build();
        }
    }

    // Lists the project's versions through the service, optionally without archived ones. A
    // missing or empty key gives 404 before any permission check. The service call always passes
    // true as its second argument.
    @GET
    @Path("versions")
    @AnonymousAllowed
    public Response getAllVersions(@QueryParam("projectKey") String projectKey, @QueryParam("excludeArchived") @DefaultValue("false") boolean excludeArchived) {
        if ((projectKey == null) || (projectKey.length() == 0)) {
            return Response.status(Response.Status.NOT_FOUND).entity(Errors.from("Can't find project")).build();
        }
        restHelper.checkBrowseOrAdministerProjectPermission(projectKey);
        List<Version> allVersions = cmpVersionMappingService.getAllVersions(projectKey, true, excludeArchived);
        return Response.status(Response.Status.OK).entity(allVersions).build();
    }

    // Lists the components of a project after the browse-or-administer check. When
    // excludeInSubcomponentHierarchy is set, components that already appear in the project's
    // subcomponent hierarchy are left out.
    @GET
    @Path("components")
    @AnonymousAllowed
    public Response getAllComponents(@DefaultValue("") @QueryParam("projectKey") String projectKey,
                                     @DefaultValue("false") @QueryParam("excludeInSubcomponentHierarchy") boolean excludeInSubcomponentHierarchy)
    {
        if ((projectKey == null) || (projectKey.length() == 0)) {
            return Response.status(Response.Status.NOT_FOUND).entity(Errors.from("Can't find project with key:" + projectKey)).build();
        }

        restHelper.checkBrowseOrAdministerProjectPermission(projectKey);

        List<Component> allComponents = cmpVersionMappingService.getAllComponents(projectKey);

        if (excludeInSubcomponentHierarchy) {
            return removeComponentsUsedInSubcomponentHierarchy(projectKey, allComponents);
        } else {
            return Response.status(Response.Status.OK).entity(allComponents).build();
        }
    }

    // Collects the component ids of the project's non-virtual subcomponent entries and keeps only
    // the components whose id is not among them. Virtual entries never exclude anything. Example:
    // entries for components 3 and 4, with 4 virtual, remove only component 3.
    private Response removeComponentsUsedInSubcomponentHierarchy(@QueryParam("projectKey") String projectKey, List<Component> allComponents) {
        List<Subcomponent> subcomponents = subcomponentsService.getAllSubcomponentsOf(projectKey);
        
        List<Long> componentIdsInHierarchy = new ArrayList<Long>(subcomponents.size());
        for (Subcomponent subcomponent : subcomponents) {
            if (!subcomponent.isVirtualCmp())
            {
                componentIdsInHierarchy.add(subcomponent.getComponentId());
            }
        }
        List<Component> result = new ArrayList<Component>(allComponents.size());
        for (Component candidateComponent : allComponents)
        {
            if (!componentIdsInHierarchy.contains(candidateComponent.getId()))
            {
                result.add(candidateComponent);
            }
        }
        return Response.status(Response.Status.OK).entity(result).build();
    }

    // Body of createComponent requests and responses. Unknown JSON properties are ignored on
    // input. The endpoint fills id and self on output; name, project, description, assigneeType
    // and leadUserName come from the client, and project is a project key.
    @XmlRootElement
    @XmlAccessorType(XmlAccessType.FIELD)
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class ComponentBean
    {
        /** url of component */
        @SuppressWarnings("unused")
        public URI self;

        /** id of component */
        @SuppressWarnings("unused")
        public String id;

        /** name of component */
        public String name;

        /** project of component */
        public String project;

        /** description of component */
        public String description;

        /** assignee type of component */
        public String assigneeType;

        /** lead of component */
        public String leadUserName;
    }

    // Creates a Jira component. Blank project or name, an unknown project, an unknown lead user,
    // or a name already used in the project each give 400. The caller must be a project
    // administrator. The answer is 201 with the bean, now carrying the new id, and a Location
    // pointing at the component in Jira's REST API.
    @POST
    @Path("/component")
    public Response createComponent(ComponentBean bean)
    {
        if (StringUtils.isBlank(bean.project))
        {
            // errorMessageToWebApplicationException always throws, so each check ends the request.
            // Later lines, including project.getId(), therefore run only after every earlier check
            // has passed.
            errorMessageToWebApplicationException(i18n.getText("admin.projects.component.nullprojectid"));
        }
        if (StringUtils.isBlank(bean.name))
        {
            errorMessageToWebApplicationException(i18n.getText("admin.projects.component.namenotset"));
        }

        Project project = projectManager.getProjectByCurrentKey(bean.project);
        if (project == null)
        {
            errorMessageToWebApplicationException(i18n.getText("admin.errors.must.specify.a.valid.project.name"));
        }

        restHelper.checkAdministratorOfProject(project.getId());

        String leadUserName = bean.leadUserName;
        String leadUserKey = null;
        // An empty or absent lead name leaves the lead key null, which creates the component
        // without a lead. A given name must match an existing user.
        if ((leadUserName != null) && (leadUserName.length() > 0))
        {
            ApplicationUser leadUser = userManager.getUserByName(leadUserName);
            if (leadUser == null) {
                errorMessageToWebApplicationException(i18n.getText("admin.projects.component.userdoesnotexist", leadUserName));
            }
            else
            {
                leadUserKey = leadUser.getKey();
            }
        }
        Long assigneeType = getAssigneeType(bean.assigneeType);

        Collection<ProjectComponent> allForProject = projectComponentManager.findAllForProject(project.getId());
        for (ProjectComponent projectComponent : allForProject) {
            // The uniqueness check uses String.equals, so it is case-sensitive: "Core" and "core"
            // count as different names here.
            if (projectComponent.getName().equals(bean.name))
                errorMessageToWebApplicationException(i18n.getText("Component name is not unique"));
        }

        ProjectComponent newComponent = projectComponentManager.create(bean.name, bean.description, leadUserKey, assigneeType, project.getId());

        bean.id = newComponent.getId().toString();
        // self is the REST API base URL plus "component" plus the new id, and it is used both in
        // the body and as the Location header.
        bean.self = UriBuilder.fromPath(jiraBaseUrls.restApi2BaseUrl()).path("component").path(newComponent.getId().toString()).build();

        return Response.status(Response.Status.CREATED).entity(bean).location(bean.self).build();
    }

    // Maps the assignee type name to the numeric code passed to the component manager. Example:
    // "COMPONENT_LEAD" gives 1 and "UNASSIGNED" gives 3. Null or any unrecognized text falls back
    // to 0, the same as "PROJECT_DEFAULT".
    @Nonnull
    private Long getAssigneeType(String assigneeType) {
        if ("PROJECT_DEFAULT".equals(assigneeType))
        {
            return 0L;
        }
        else if ("COMPONENT_LEAD".equals(assigneeType))
        {
            return 1L;
        }
        else if ("PROJECT_LEAD".equals(assigneeType))
        {
            return 2L;
        }
        else if ("UNASSIGNED".equals(assigneeType))
        {
            return 3L;
        }
        else
            return 0L;
    }

    // Never returns normally: it always throws with a 400 response whose entity is an Errors
    // object built from the message. The void return type means callers rely on that throw to
    // stop.
    private void errorMessageToWebApplicationException(String errorMessage) throws WebApplicationException
    {
        final Response response = Response.status(Response.Status.BAD_REQUEST).entity(Errors.from(errorMessage)).build();
        throw new WebApplicationException(response);
    }

    // Body of createVersion requests and responses. Dates are "yyyy-MM-dd" strings parsed by
    // createVersion. released true triggers a release right after creation. project is a project
    // key, and id and self are filled on output.
    @XmlRootElement
    @XmlAccessorType(XmlAccessType.FIELD)
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class VersionBean
    {
        /** url of version */
        @SuppressWarnings("unused")
        public URI self;

        /** id of version */
        @SuppressWarnings("unused")
        public String id;

        /** name of version */
        public String name;

        /** description of version */
        public String description;

        /** flag to determine whether this version archived or not */
        public boolean archived;

        /** flag to indicate whether this version is released or not */
        public boolean released;

        /** release date of version, in form "yyyy-MM-dd" */
        public String releaseDate;

        /** start date of version, in form "yyyy-MM-dd" */
        public String startDate;

        /** project of version */
        public String project;
    }


    // Runs the service's sync from project versions to component versions for one project, found
    // by id or key. An unknown project gives 404, and only project administrators get past the
    // check. Answers 200 with no body.
    @PUT
    @Path("synch")
    public Response synchFromProjectVersionsToComponentVersions(@QueryParam("projectId") @DefaultValue("-1") long projectId,
                                                                @QueryParam("projectKey") String projectKey)
    {
        Project project = projectIdResolver.getProject(projectId, projectKey);
        if (project == null)
        {
            return Response.status(Response.Status.NOT_FOUND).build();
        }
        restHelper.checkAdministratorOfProject(project.getId());
        cmpVersionMappingService.synchFromProjectVersionsToComponentVersions(project);
        return Response.ok().build();
    }
    // Creates a Jira version. Blank project or name, an unknown key, or a name already used in the
    // project gives 400. The caller must be a project administrator. The answer is 201 with the
    // bean, now carrying id and self, and a Location header.
    @POST
    @Path("/version")
    public Response createVersion(VersionBean bean)
    {
        if (StringUtils.isBlank(bean.project))
        {
            errorMessageToWebApplicationException(i18n.getText("admin.projects.version.nullprojectid"));
        }

        if (StringUtils.isBlank(bean.name))
        {
            errorMessageToWebApplicationException(i18n.getText("admin.errors.enter.valid.version.name"));
        }

        Project project = projectManager.getProjectByCurrentKey(bean.project);
        if (project == null)
        {
            errorMessageToWebApplicationException("Invalid project key:" + bean.project);
        }

        restHelper.checkAdministratorOfProject(project.getId());

        List<com.atlassian.jira.project.version.Version> versions = versionManager.getVersions(project.getId());
        for (com.atlassian.jira.project.version.Version version : versions) {
            // The uniqueness check against the project's versions is case-sensitive, as in
            // createComponent.
            if (version.getName().equals(bean.name))
                errorMessageToWebApplicationException("Name is not unique");
        }
        // Blank date strings leave these null, so the version is created without that date.
        Date releaseDate = null;
        Date startDate = null;

        try
        {
            // SimpleDateFormat parses leniently by default, so an out-of-range day or month rolls
            // over instead of failing. Only text that does not fit the pattern raises
            // ParseException, which the catch below turns into 400.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
            if (!StringUtils.isBlank(bean.releaseDate))
            {
                releaseDate = simpleDateFormat.parse(bean.releaseDate);
            }
            if (!StringUtils.isBlank(bean.startDate))
            {
                startDate = simpleDateFormat.parse(bean.startDate);
            }

            com.atlassian.jira.project.version.Version version = versionManager.createVersion(bean.name, startDate, releaseDate, bean.description, project.getId(), null);
            // The release is a second step after creation. If it fails, the version already
            // exists, yet the client still gets 400.
            if (bean.released)
            {
                versionManager.releaseVersion(version, true);
            }
            bean.self = UriBuilder.fromPath(jiraBaseUrls.restApi2BaseUrl()).path("version").path(String.valueOf(version.getId())).build();
            bean.id = String.valueOf(version.getId());
        } catch (Exception e) {
            errorMessageToWebApplicationException(e.getLocalizedMessage());
        }

        return Response.status(Response.Status.CREATED).entity(bean).location(bean.self).build();
	}
}
