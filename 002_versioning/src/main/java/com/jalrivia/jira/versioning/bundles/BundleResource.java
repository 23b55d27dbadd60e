/*
 * Exposes bundle management as a JSON REST resource under /bundles. It lists and filters bundles,
 * creates, clones, updates, releases and deletes them, manages the component-version entries
 * inside a bundle, and reports release progress. Each handler first resolves the bundle or project
 * through the bundle service, then checks browse or admin rights on the owning project through the
 * REST helper, and only then reads or writes. Every mutating handler also runs the license check.
 * Date strings from requests are parsed here, before validation, so the service receives Date
 * values. Several read-check-write sequences lock on the resource instance so they cannot
 * interleave.
 */
package com.jalrivia.jira.versioning.bundles;

import com.atlassian.jira.datetime.DateTimeFormatter;
import com.atlassian.jira.datetime.DateTimeStyle;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.project.version.VersionManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.plugins.rest.common.security.AnonymousAllowed;
import com.jalrivia.jira.versioning.Bundle;
import com.jalrivia.jira.versioning.BundleContent;
import com.jalrivia.jira.versioning.BundleContentImp;
import com.jalrivia.jira.versioning.BundleImp;
import com.jalrivia.jira.versioning.Errors;
import com.jalrivia.jira.versioning.NotFoundException;
import com.jalrivia.jira.versioning.data.ReleaseProgress;
import com.jalrivia.jira.versioning.util.ProjectIdResolver;
import com.jalrivia.jira.versioning.util.RESTHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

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
import javax.ws.rs.core.Response;

import lombok.SneakyThrows;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/bundles")
@Consumes({ "application/json" })
@Produces({ "application/json" })
public class BundleResource {
    private static final Logger logger = LoggerFactory.getLogger(BundleResource.class);
    private final RESTHelper restHelper;
    private final BundleServiceImp bundleService;
    private final ProjectManager projectManager;
    private final ProjectIdResolver projectIdResolver;
    private final JiraAuthenticationContext authContext;
    private final VersionManager versionManager;
    private final DateTimeFormatter dateTimeFormatter;

    public BundleResource(RESTHelper restHelper, ProjectIdResolver projectIdResolver, BundleServiceImp bundleService,
                          ProjectManager projectManager, JiraAuthenticationContext authContext, VersionManager versionManager,
                          DateTimeFormatter dateTimeFormatter) {
        this.restHelper = restHelper;
        this.projectIdResolver = projectIdResolver;
        this.bundleService = bundleService;
        this.projectManager = projectManager;
        this.authContext = authContext;
        this.versionManager = versionManager;
        this.dateTimeFormatter = dateTimeFormatter;
    }

    // Returns the bundles of the resolved project, or of every project when no project resolves.
    // It keeps only bundles whose project still exists and which the caller may manage.
    @GET
    @AnonymousAllowed
    public Response getBundles(@QueryParam("projectKey") String projectKey, @DefaultValue("-1") @QueryParam("projectId") Long projectId) {
        logger.debug("Get all bundles, projectKey={}, projectId={}, {}", projectKey, projectId);
        Project project = projectIdResolver.findProject(projectId, projectKey);
        ApplicationUser currentUser = authContext.getLoggedInUser();
        // Computed once, so a caller who manages the requested project skips the per-bundle
        // permission check for every bundle in it.
        boolean allowedToSeeEverything = project != null && restHelper.canManageProject(project, currentUser);
        List<BundleImp> bundleList = project != null ? bundleService.getAllBundles(project.getId()) : bundleService.getAllBundles();
        // Removal goes through the iterator because removing from the list inside a for-each loop
        // would throw ConcurrentModificationException.
        Iterator<BundleImp> it = bundleList.iterator();
        while (it.hasNext()) {
            BundleImp b = it.next();
            Project p = this.projectManager.getProjectObj(b.getProjectId());
            // A bundle survives only if its project exists and either the blanket permission holds
            // or the caller can manage that bundle's project. Every other bundle falls through to
            // removal.
            if (p != null && (allowedToSeeEverything || this.restHelper.canManageProject(p, currentUser)))
                continue;
            it.remove();
        }
        return Response.status(Response.Status.OK).entity(bundleList).build();
    }

    // Reuses getBundles so the same permission filtering applies, then filters by release state.
    // All three flags default to true, which returns the permitted list unchanged.
    @GET
    @AnonymousAllowed
    @Path("/filtered")
    public Response getFilteredBundles(@QueryParam("projectKey") String projectKey,
                                       @QueryParam("projectId") @DefaultValue("-1") Long projectId,
                                       @DefaultValue("true") @QueryParam("released") boolean includeReleased,
                                       @DefaultValue("true") @QueryParam("unReleased") boolean includeUnreleased,
                                       @DefaultValue("true") @QueryParam("archived") boolean includeArchived) {
        Response allBundleResponse = getBundles(projectKey, projectId);
        // Any result other than 200 from getBundles is passed back untouched.
        if (allBundleResponse.getStatus() != 200) {
            return allBundleResponse;
        }
        // The entity here is the list built by getBundles, which is the type this cast expects.
        List<BundleImp> bundles = (List<BundleImp>)allBundleResponse.getEntity();
        List<BundleImp> filteredBundles = new ArrayList<>();
        for (BundleImp bundle : bundles) {

            // When archived=false, archived bundles are dropped outright. A non-archived bundle is
            // decided by the next test: with released=true on the bundle and released=false in the
            // query, it gives false || false || false and is excluded. An archived bundle with
            // archived=true passes through the third clause, whatever its release state.
            boolean shouldInclude = !bundle.isArchived() || includeArchived;
            if (shouldInclude) {
                shouldInclude = (bundle.isReleased() && includeReleased)
                        || (!bundle.isReleased() && includeUnreleased)
                        || (bundle.isArchived() && includeArchived);
            }

            if (shouldInclude) {
                filteredBundles.add(bundle);
            }
        }
        return Response.ok(filteredBundles).build();
    }

    // Clones the bundle named by the bundleId query parameter and returns the new copy. The admin
    // check on the source bundle's project runs before the license check.
    @POST
    @Path("/clone")
    public Response cloneBundle(@QueryParam("bundleId") int bundleId) {
        Bundle b = this.bundleService.getBundle(bundleId);
        this.restHelper.requireAdminProjectById(b.getProjectId());
        this.restHelper.checkLicense();
        BundleImp newBundle = this.bundleService.cloneBundle(b);
        return Response.ok().entity(newBundle).build();
    }

    // Creates a bundle from the JSON body and answers 201 with the stored result. The project is
    // resolved in steps: the body's projectId if it is positive, otherwise the project found by
    // projectKey. A positive versionId then overrides both with that version's project. Example:
    // projectId 0, a projectKey resolving to 10100 and versionId 5 in project 10200 gives 10200.
    @POST
    public Response addBundle(BundleImp json, @QueryParam("synchronizeToProjectVersion") @DefaultValue("false") boolean synchronizeToProjectVersion) {
        this.restHelper.checkLicense();
        Long versionId = json.getVersionId();
        Long projectId = json.getProjectId();
        if (projectId == null || projectId <= 0L) {
            Project p = this.projectManager.getProjectObjByKey(json.getProjectKey());
            if (p != null)
                projectId = p.getId();
        }
        // An unknown version id ends the request with 404 before any date parsing or validation.
        if (versionId != null && versionId > 0L) {
            Version v = this.versionManager.getVersion(versionId);
            if (v == null)
                return Response.status(Response.Status.NOT_FOUND).entity(Errors.from("A version with id:" + versionId + " is not found")
                ).build();
            projectId = v.getProjectId();
        }
        // Parsed before validation so validateBundle sees the release and start dates taken from
        // the strings.
        parseDates(json);
        Errors errs = this.bundleService.validateBundle(json);
        if (errs.size() > 0)
            return Response.status(Response.Status.BAD_REQUEST).entity(errs).build();
        // The admin check uses the resolved project id, so it guards the project the bundle will
        // actually be stored under.
        this.restHelper.requireAdminProjectById(projectId);
        // Written back so the service stores the resolved project rather than whatever id the body
        // carried.
        json.setProjectId(projectId);
        BundleImp createdBundle = this.bundleService.addBundle(json, synchronizeToProjectVersion);
        return Response.status(Response.Status.CREATED).entity(createdBundle).build();
    }

    // Copies the release and start date strings into the Date fields. Null or blank strings leave
    // those fields as they were, and parse failures propagate from parseDate.
    private void parseDates(BundleImp json) {
        String releaseDateStr = json.getReleaseDateStr();
        String startDateStr = json.getStartDateStr();
        if (releaseDateStr != null && releaseDateStr.trim().length() > 0)
            json.setReleaseDate(parseDate(releaseDateStr.trim()));
        if (startDateStr != null && startDateStr.trim().length() > 0)
            json.setStartDate(parseDate(startDateStr.trim()));
    }

    // Reads one bundle after a browse check on its project. A missing bundle becomes 404 with the
    // bare exception message as the body, while the update and delete handlers wrap the message in
    // Errors.
    @GET
    @AnonymousAllowed
    @Path("/{id}")
    public Response getBundle(@PathParam("id") int id) {
        try {
            Bundle b = this.bundleService.getBundle(id);
            this.restHelper.requireBrowseProjectById(b.getProjectId());
            BundleImp json = this.bundleService.toBundleImp(b);
            return Response.status(Response.Status.OK).entity(json).build();
        } catch (NotFoundException e) {
            return Response.status(Response.Status.NOT_FOUND).entity(e.getMessage()).build();
        }
    }

    // Sets the released flag and both dates in one service call, then reads the bundle back so the
    // response shows what was stored. No validation runs here, and an absent date parameter
    // reaches the service as null.
    @PUT
    @Path("/{id}/status")
    public Response updateBundleStatus(@PathParam("id") int id, @QueryParam("released") boolean released,
                                       @QueryParam("startDate") String startDateStr,
                                       @QueryParam("releaseDate") String releaseDateStr,
                                       @QueryParam("synchronizeToProjectVersion") boolean synchronizeToProjectVersion) {
        this.restHelper.checkLicense();
        Bundle b = this.bundleService.getBundle(id);
        restHelper.requireAdminProjectById(b.getProjectId());
        Date startDate = parseDate(startDateStr);
        Date releaseDate = parseDate(releaseDateStr);
        this.bundleService.updateBundleReleaseInfo(id, released, startDate, releaseDate, synchronizeToProjectVersion);
        b = this.bundleService.getBundle(id);
        return Response.ok(this.bundleService.toBundleImp(b)).build();
    }

    // Tries the ISO date format first, then the user's date picker format.
    private Date parseDate(String releaseDateStr) {
        // Null returns null so optional parameters pass straight through. Any exception from the
        // ISO parse triggers the fallback, and a failure in the date picker parse propagates to
        // the caller.
        if (releaseDateStr == null)
            return null;
        try {
            return getIsoDateFormatter().parse(releaseDateStr);
        } catch (Exception e) {
            return getDatePickerFormatter().parse(releaseDateStr);
        }
    }

    // Both formatters are built per call for the logged-in user, so parsing follows that user's
    // formatter settings.
    private com.atlassian.jira.datetime.DateTimeFormatter getIsoDateFormatter() {
        return this.dateTimeFormatter.forLoggedInUser().withStyle(com.atlassian.jira.datetime.DateTimeStyle.ISO_8601_DATE);
    }

    private com.atlassian.jira.datetime.DateTimeFormatter getDatePickerFormatter() {
        return this.dateTimeFormatter.forLoggedInUser().withStyle(com.atlassian.jira.datetime.DateTimeStyle.DATE_PICKER);
    }

    // Updates the bundle named by the path id. The body's id is overwritten with the path id, so
    // the body cannot redirect the update to another bundle. The admin check uses the project of
    // the stored bundle.
    @PUT
    @Path("/{id}")
    public Response updateBundle(BundleImp json, @PathParam("id") int id, @QueryParam("synchronizeToProjectVersion") @DefaultValue("false") boolean synchronizeToProjectVersion) {
        try {
            this.restHelper.checkLicense();
            // Locking on this instance keeps the load, check, validate, update and re-read steps
            // from interleaving with another locked sequence on the same resource. It does not
            // cover service calls made from anywhere else.
            synchronized (this) {
                Bundle oldBundle = this.bundleService.getBundle(id);
                this.restHelper.requireAdminProjectById(oldBundle.getProjectId());
                json.setId(id);
                parseDates(json);
                Errors errs = this.bundleService.validateBundle(json);
                if (errs.size() > 0)
                    return Response.status(Response.Status.BAD_REQUEST).entity(errs).build();
                this.bundleService.updateBundle(json, synchronizeToProjectVersion);
                // Reloaded after the update so the response reflects the stored state.
                Bundle b = this.bundleService.getBundle(id);
                BundleImp resultBundle = this.bundleService.toBundleImp(b);
                return Response.status(Response.Status.OK).entity(resultBundle).build();
            }
        } catch (NotFoundException e) {
            return Response.status(Response.Status.NOT_FOUND).entity(Errors.from(e.getMessage())).build();
        }
    }

    @DELETE
    @Path("/{id}")
    public Response deleteBundle(@PathParam("id") int id) {
        try {
            this.restHelper.checkLicense();
            // The lookup, admin check and delete run under the same instance lock as updateBundle.
            synchronized (this) {
                Bundle b = this.bundleService.getBundle(id);
                this.restHelper.requireAdminProjectById(b.getProjectId());
                this.bundleService.deleteBundle(id);
            }
            return Response.status(Response.Status.OK).build();
        } catch (NotFoundException e) {
            return Response.status(Response.Status.NOT_FOUND).entity(Errors.from(e.getMessage())).build();
        }
    }

    // Lists a bundle's content entries. Permission checking happens in loadComponents.
    @GET
    @AnonymousAllowed
    @Path("{bundleId}/components")
    public Response getBundleComponents(@PathParam("bundleId") int bundleId) {
        List<BundleContentImp> components = loadComponents(bundleId);
        return Response.status(Response.Status.OK).entity(components).build();
    }

    // Shared by the listing and component-progress handlers. The bundle lookup both confirms that
    // the bundle exists and supplies the project for the browse check, which must pass before any
    // contents are read.
    private List<BundleContentImp> loadComponents(int bundleId) {
        Bundle b = this.bundleService.getBundle(bundleId);
        this.restHelper.requireBrowseProjectById(b.getProjectId());
        return this.bundleService.getComponentsOfBundle(bundleId);
    }

    // Query-parameter form of the components listing. It delegates to getBundleComponents, so
    // permissions and output are identical.
    @Deprecated
    @GET
    @AnonymousAllowed
    @Path("/components")
    public Response getComponents(@QueryParam("bundleId") int bundleId) {
        return getBundleComponents(bundleId);
    }

    // Maps each content entry's id, not its component id, to the progress of that component and
    // version. Two entries for the same component therefore stay separate.
    @GET
    @AnonymousAllowed
    @Path("{bundleId}/progress/components")
    public Response getComponentProgress(@PathParam("bundleId") int bundleId) {
        List<BundleContentImp> components = loadComponents(bundleId);
        Map<Integer, ReleaseProgress> progressMap = new HashMap<>();
        for (BundleContentImp content : components) {
            ReleaseProgress progress = this.bundleService.getComponentVersionReleaseProgress(content.getComponentId(), content.getVersionId());
            progressMap.put(content.getId(), progress);
        }
        return Response.ok(progressMap).build();
    }

    // Returns release progress for every bundle of the project resolved from projectId or
    // projectKey, keyed by bundle id. projectId is a primitive, so an absent parameter arrives as
    // 0. An unresolvable project throws NotFoundException, and @SneakyThrows lets checked
    // exceptions leave without a throws clause.
    @GET
    @AnonymousAllowed
    @Path("progress")
    @SneakyThrows
    public Response getBundleProgress(@QueryParam("projectKey") String projectKey, @QueryParam("projectId") long projectId) {
        Project project = projectIdResolver.findProject(projectId, projectKey);
        if (project == null)
            throw new NotFoundException("No project with id:" + projectId + " or key: " + projectKey);
        List<BundleImp> bundles = this.bundleService.getAllBundles(project.getId());
        // Presized to the bundle count, since each bundle adds exactly one entry.
        Map<Integer, ReleaseProgress> progressMap = new HashMap<>(bundles.size());
        for (BundleImp b : bundles) {
            ReleaseProgress progress = this.bundleService.getReleaseProgress(b.getId());
            progressMap.put(b.getId(), progress);
        }
        this.restHelper.requireBrowseProjectById(project.getId());
        return Response.ok(progressMap).build();
    }

    // Adds a content entry to the bundle in the path and answers 201 with the entry the service
    // returns. The path id is set on the body first, so validation and the admin check both refer
    // to that bundle.
    @POST
    @Path("{bundleId}/components")
    public Response addComponent(@PathParam("bundleId") int bundleId, BundleContentImp content) {
        this.restHelper.checkLicense();
        Errors errs;
        content.setBundleId(bundleId);
        // Validation, lookup, check and insert share the instance lock used by the other mutating
        // handlers.
        synchronized (this) {
            errs = this.bundleService.validateBundleContent(content);
            if (errs.size() > 0)
                return Response.status(Response.Status.BAD_REQUEST).entity(errs).build();
            Bundle b = this.bundleService.getBundle(content.getBundleId());
            this.restHelper.requireAdminProjectById(b.getProjectId());
            content = this.bundleService.addContentToBundle(content);
        }
        return Response.status(Response.Status.CREATED).entity(content).build();
    }

    // Removes one content entry. The entry is loaded to find its bundle, and the bundle is loaded
    // to find the project that needs admin rights.
    @DELETE
    @Path("/components/{id}")
    public Response deleteComponent(@PathParam("id") int id) {
        this.restHelper.checkLicense();
        BundleContent content = this.bundleService.getBundleContent(id);
        Bundle b = this.bundleService.getBundle(content.getBundleId());
        this.restHelper.requireAdminProjectById(b.getProjectId());
        this.bundleService.removeContentFromBundle(id);
        return Response.status(Response.Status.OK).build();
    }

    // Updates a content entry by path id. Admin rights are checked on both the bundle that holds
    // the entry now and the bundle named in the body, so moving an entry between bundles requires
    // admin on both projects.
    @PUT
    @Path("/components/{id}")
    public Response updateComponent(BundleContentImp content, @PathParam("id") int id) {
        this.restHelper.checkLicense();
        synchronized (this) {
            Errors errs = this.bundleService.validateBundleContent(content);
            if (errs.size() > 0)
                return Response.status(Response.Status.BAD_REQUEST).entity(errs).build();
            // The path id overrides any id in the body, so the stored entry being checked is the
            // one that gets updated.
            content.setId(id);
            BundleContent existing = this.bundleService.getBundleContent(id);
            Bundle current = this.bundleService.getBundle(existing.getBundleId());
            this.restHelper.requireAdminProjectById(current.getProjectId());
            Bundle b = this.bundleService.getBundle(content.getBundleId());
            this.restHelper.requireAdminProjectById(b.getProjectId());
            this.bundleService.updateBundleContent(content);
        }
        return Response.status(Response.Status.OK).entity(content).build();
    }
}
