/*
 * Serves bundles as JSON under /bundles, passing storage, validation and progress calculation to
 * BundleServiceImp. Read endpoints allow anonymous access but filter results or check
 * browse-or-administer permission through RESTHelper. Write endpoints call checkLicense and
 * require administration of the project of the stored bundle. Several writes run their load, check
 * and update steps inside synchronized(this), which serializes callers that share this instance.
 * Date strings are parsed for the logged-in user, trying ISO 8601 first and then the date-picker
 * style.
 */
package com.jalrivia.jira.versioning.bundles;

import com.atlassian.jira.datetime.DateTimeFormatter;
import com.atlassian.jira.datetime.DateTimeStyle;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.project.version.VersionManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.plugins.rest.common.security.AnonymousAllowed;
import com.jalrivia.jira.versioning.Bundle;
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
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/bundles")
@Produces({MediaType.APPLICATION_JSON})
@Consumes({MediaType.APPLICATION_JSON})
public class BundleResource {
    private final static Logger log = LoggerFactory.getLogger(BundleResource.class);

    private final RESTHelper restHelper;
    private final BundleServiceImp bundleService;
    private final ProjectManager projectManager;
    private final ProjectIdResolver projectIdResolver;
    private final JiraAuthenticationContext authenticationContext;
    private final VersionManager versionManager;
    private final DateTimeFormatter dateTimeFormat;

    public BundleResource(RESTHelper restHelper,
                          ProjectIdResolver projectIdResolver,
                          BundleServiceImp bundleService,
                          ProjectManager projectManager,
                          JiraAuthenticationContext authenticationContext,
                          VersionManager versionManager,
                          DateTimeFormatter dateTimeFormat) {
        this.restHelper = restHelper;
        this.projectIdResolver = projectIdResolver;
        this.bundleService = bundleService;
        this.projectManager = projectManager;
        this.authenticationContext = authenticationContext;
        this.versionManager = versionManager;
        this.dateTimeFormat = dateTimeFormat;
    }

    @GET
    @AnonymousAllowed
    public Response getAllBundles(@QueryParam("projectKey") String projectKey,
                                  @DefaultValue("-1") @QueryParam("projectId") Long projectId) {
        log.debug("Get all bundles, projectKey={}, projectId={}, {}", projectKey, projectId);
        Project project = projectIdResolver.getProject(projectId, projectKey);
        ApplicationUser loggedInUser = authenticationContext.getLoggedInUser();
        // Checked once for the resolved project. When it holds, the loop skips the per-bundle
        // permission call.
        boolean hasGeneralPermission = project != null && restHelper.hasPermissionToAdministerOrBrowseProject(project, loggedInUser);
        List<BundleImp> allBundles = project != null ? bundleService.getAllBundles(project.getId()) : bundleService.getAllBundles();
        Iterator<BundleImp> bundleIterator = allBundles.iterator();
        while (bundleIterator.hasNext()) {
            BundleImp bundle = bundleIterator.next();
            // The variable is reused for each bundle's own project. A bundle whose project no
            // longer resolves is dropped even when the general permission holds.
            project = projectManager.getProjectObj(bundle.getProjectId());
            if (project == null || (!hasGeneralPermission && !restHelper.hasPermissionToAdministerOrBrowseProject(project, loggedInUser))) {
                // Removing through the iterator filters the service's list in place without a
                // ConcurrentModificationException.
                bundleIterator.remove();
            }
        }
        return Response.status(Response.Status.OK).entity(allBundles).build();
    }

    @GET
    @Path("/filtered")
    @AnonymousAllowed
    public Response getFilteredBundles(@QueryParam("projectKey") String projectKey,
                                       @DefaultValue("-1") @QueryParam("projectId") Long projectId,
                                       @DefaultValue("true") @QueryParam("released") boolean released,
                                       @DefaultValue("true") @QueryParam("unReleased") boolean unReleased,
                                       @DefaultValue("true") @QueryParam("archived") boolean archived) {
        // Going through getAllBundles keeps its permission filtering. A non-200 response is
        // returned unchanged.
        final Response allBundlesResponse = getAllBundles(projectKey, projectId);
        if (allBundlesResponse.getStatus() != 200) {
            return allBundlesResponse;
        }
        final List<BundleImp> allBundles = (List<BundleImp>) allBundlesResponse.getEntity();
        List<BundleImp> result = new ArrayList<>();
        for (BundleImp bundle : allBundles) {
            boolean visible;
            // With archived=false, archived bundles are dropped outright. Otherwise a bundle stays
            // when its release state matches a requested flag or when it is archived. For example,
            // an archived released bundle with released=false and archived=true stays through the
            // last term.
            if (bundle.isArchived() && !archived) {
                visible = false;
            } else {
                visible = (bundle.isReleased() && released) || (!bundle.isReleased() && unReleased) || (bundle.isArchived() && archived);
            }
            if (visible) {
                result.add(bundle);
            }
        }

        return Response.ok(result).build();
    }

    @POST
    @Path("/clone")
    public Response cloneBundle(@QueryParam("bundleId") int bundleId)
        throws NotFoundException {
        // The source bundle is loaded first so that administration rights on its project are
        // checked before the license and the clone.
        Bundle bundle = bundleService.getBundle(bundleId);
        restHelper.checkAdministratorOfProject(bundle.getProjectId());
        restHelper.checkLicense();
        BundleImp bundleImp = bundleService.cloneBundle(bundle);
        return Response.ok().entity(bundleImp).build();
    }

    @POST
    public Response addBundle(BundleImp bundle, @QueryParam("synchronizeToProjectVersion") @DefaultValue("false") boolean synchronizeToProjectVersion) {
        restHelper.checkLicense();
        Long versionId = bundle.getVersionId();
        Long projectId = bundle.getProjectId();
        // A missing or non-positive project id is looked up from the bundle's project key. If no
        // project has that key, the id stays as sent.
        if (projectId == null || projectId <= 0) {
            final Project project = projectManager.getProjectObjByKey(bundle.getProjectKey());
            if (project != null) {
                projectId = project.getId();
            }
        }
        // A positive version id overrides the project id and key, so the bundle lands in the
        // version's own project. An unknown version id gives 404 before any validation.
        if (versionId != null && versionId > 0) {
            Version atlasVersion = versionManager.getVersion(versionId);
            if (atlasVersion == null) {
                return Response.status(Response.Status.NOT_FOUND).entity(Errors.from("A version with id:" + versionId + " is not found")).build();
            }

            projectId = atlasVersion.getProjectId();
        }

        // Parses the date strings into Date fields before validation and saving.
        normalizeDates(bundle);

        Errors errors = bundleService.validateBundle(bundle);
        if (errors.size() > 0) {
            return Response.status(Response.Status.BAD_REQUEST).entity(errors).build();
        }
        // Rights are checked against the resolved project id, and that same id is written into the
        // bundle before it is saved.
        restHelper.checkAdministratorOfProject(projectId);
        bundle.setProjectId(projectId);
        BundleImp bundleToReturn = bundleService.addBundle(bundle, synchronizeToProjectVersion);
        return Response.status(Response.Status.CREATED).entity(bundleToReturn).build();
    }

    private void normalizeDates(BundleImp bundle) {
        final String releaseDateAsStr = bundle.getReleaseDateStr();
        final String startDateAsStr = bundle.getStartDateStr();
        // A null or blank string leaves the existing Date field untouched. Otherwise the trimmed
        // text is parsed.
        if (releaseDateAsStr != null && releaseDateAsStr.trim().length() > 0) {
            bundle.setReleaseDate(parseDate(releaseDateAsStr.trim()));
        }
        if (startDateAsStr != null && startDateAsStr.trim().length() > 0) {
            bundle.setStartDate(parseDate(startDateAsStr.trim()));
        }
    }

    @GET
    @Path("/{id}")
    @AnonymousAllowed
    public Response getBundle(@PathParam("id") int id) {
        // An unknown id maps to 404 with the exception message as the body. A permission failure
        // from RESTHelper is not caught here.
        try {
            Bundle bundle = bundleService.getBundle(id);
            restHelper.checkBrowseOrAdministerProjectPermission(bundle.getProjectId());
            BundleImp bundleImp = bundleService.toBundleImp(bundle);
            return Response.status(Response.Status.OK).entity(bundleImp).build();
        } catch (NotFoundException e) {
            return Response.status(Response.Status.NOT_FOUND).entity(e.getMessage()).build();
        }
    }

    @PUT
    @Path("/{id}/status")
    public Response updateReleaseStatus(@PathParam("id") int id,
                                        @QueryParam("released") boolean released,
                                        @QueryParam("startDate") String startDate,
                                        @QueryParam("releaseDate") String releaseDate,
                                        @QueryParam("synchronizeToProjectVersion") boolean synchronizeToProjectVersion) throws NotFoundException {
        restHelper.checkLicense();
        // The bundle is loaded only to check administration rights on its project. A missing
        // startDate or releaseDate parameter reaches releaseBundle as null.
        final Bundle bundle = bundleService.getBundle(id);
        restHelper.checkAdministratorOfProject(bundle.getProjectId());
        bundleService.releaseBundle(id, released, parseDate(startDate), parseDate(releaseDate), synchronizeToProjectVersion);
        // Reloaded after the release so that the response shows the stored state.
        BundleImp bundleImp = bundleService.toBundleImp(bundleService.getBundle(id));
        return Response.ok(bundleImp).build();
    }

    private Date parseDate(String releaseDate) {
        // Blank strings are not filtered here; normalizeDates does that for its callers.
        if (releaseDate == null) {
            return null;
        }
        Date date;
        try {
            date = getISODateFormatter().parse(releaseDate);
        } catch (Exception e) {
            // Any failure of the ISO parse falls back to the date-picker style. A failure there
            // propagates to the caller.
            date = getDatePickerDateFormatter().parse(releaseDate);
        }
        return date;
    }

    private DateTimeFormatter getISODateFormatter() {
        // Both formatters are built on each call from the logged-in user's settings, so parsing
        // follows whoever makes the request.
        return dateTimeFormat.forLoggedInUser().withStyle(DateTimeStyle.ISO_8601_DATE);
    }

    private DateTimeFormatter getDatePickerDateFormatter() {
        return dateTimeFormat.forLoggedInUser().withStyle(DateTimeStyle.DATE_PICKER);
    }

    @PUT
    @Path("/{id}")
    public Response updateBundle(BundleImp newBundle, @PathParam("id") int id, @QueryParam("synchronizeToProjectVersion") @DefaultValue("false") boolean synchronizeToProjectVersion) {
        try {
            restHelper.checkLicense();
            // The lock keeps the load, permission check, validation, update and reload of one
            // request from interleaving with other synchronized blocks on this instance.
            synchronized (this) {
                Bundle bundle = bundleService.getBundle(id);
                restHelper.checkAdministratorOfProject(bundle.getProjectId());
                // The id in the path overrides any id in the request body.
                newBundle.setId(id);
                normalizeDates(newBundle);
                Errors errors = bundleService.validateBundle(newBundle);
                if (errors.size() > 0) {
                    return Response.status(Response.Status.BAD_REQUEST).entity(errors).build();
                }
                bundleService.updateBundle(newBundle, synchronizeToProjectVersion);
                // Reloaded so the response carries the stored values rather than the request body.
                newBundle = bundleService.toBundleImp(bundleService.getBundle(id));
                return Response.status(Response.Status.OK).entity(newBundle).build();
            }
        } catch (NotFoundException e) {
            // Unlike getBundle, the 404 body here is an Errors object instead of a bare message.
            return Response.status(Response.Status.NOT_FOUND).entity(Errors.from(e.getMessage())).build();
        }
    }

    @DELETE
    @Path("/{id}")
    public Response deleteBundle(@PathParam("id") int id) {
        try {
            restHelper.checkLicense();
            synchronized (this) {
                Bundle bundle = bundleService.getBundle(id);
                restHelper.checkAdministratorOfProject(bundle.getProjectId());
                // An unknown id raises NotFoundException inside the lock, which the catch turns
                // into 404. Success returns 200 with no body.
                bundleService.deleteBundle(id);
            }

            return Response.status(Response.Status.OK).build();
        } catch (NotFoundException e) {
            return Response.status(Response.Status.NOT_FOUND).entity(Errors.from(e.getMessage())).build();
        }
    }

    @GET
    @Path("{bundleId}/components")
    @AnonymousAllowed
    public Response getComponentsOfBundle(@PathParam("bundleId") int bundleId) throws NotFoundException {
        List<BundleContentImp> componentsOfBundle = getBundleContentImps(bundleId);

        return Response.status(Response.Status.OK).entity(componentsOfBundle).build();
    }

    // Shared by the components and progress endpoints. An unknown bundle raises NotFoundException
    // before the permission check.
    private List<BundleContentImp> getBundleContentImps(int bundleId) throws NotFoundException {
        final Bundle bundle = bundleService.getBundle(bundleId);
        restHelper.checkBrowseOrAdministerProjectPermission(bundle.getProjectId());
        return bundleService.getComponentsOfBundle(bundleId);
    }

    @GET
    @Path("/components")
    @AnonymousAllowed
    @Deprecated
    public Response getComponentsOfBundleImp(@QueryParam("bundleId") int bundleId) throws NotFoundException {
        // Older query-parameter route that just calls the path-based endpoint.
        return getComponentsOfBundle(bundleId);
    }

    @GET
    @Path("{bundleId}/progress/components")
    @AnonymousAllowed
    public Response getProgressOfComponents(@PathParam("bundleId") int bundleId) throws NotFoundException, SearchException {
        final List<BundleContentImp> componentsOfBundle = getBundleContentImps(bundleId);

        // Keyed by bundle content entry id. Each value is the progress of that entry's component
        // and version pair.
        Map<Integer, ReleaseProgress> result = new HashMap<>();
        for (BundleContentImp bundleContent : componentsOfBundle) {
            ReleaseProgress progress = bundleService.getComponentVersionReleaseProgress(bundleContent.getComponentId(), bundleContent.getVersionId());
            result.put(bundleContent.getId(), progress);
        }
        return Response.ok(result).build();
    }

    @GET
    @Path("progress")
    @AnonymousAllowed
    public Response getReleaseProgress(@QueryParam("projectKey") String projectKey, @QueryParam("projectId") long projectId) throws NotFoundException, SearchException {
        Project project = projectIdResolver.getProject(projectId, projectKey);
        if (project == null) {
            // Unlike getAllBundles, an unresolved project gives no fallback to all projects.
            throw new NotFoundException("No project with id:" + projectId + " or key: " + projectKey);
        }
        List<BundleImp> bundles = bundleService.getAllBundles(project.getId());
        // Keyed by bundle id, with one progress entry for each bundle of the project.
        Map<Integer, ReleaseProgress> result = new HashMap<>(bundles.size());
        for (BundleImp bundle : bundles) {
            final ReleaseProgress progress = bundleService.getReleaseProgress(bundle.getId());
            result.put(bundle.getId(), progress);
        }
        restHelper.checkBrowseOrAdministerProjectPermission(project.getId());
        return Response.ok(result).build();
    }

    @POST
    @Path("{bundleId}/components")
    public Response addComponentToBundle(@PathParam("bundleId") int bundleId, BundleContentImp newCV) throws NotFoundException {
        restHelper.checkLicense();
        // The path id is written into the body first, so validation and the bundle lookup both use
        // it.
        newCV.setBundleId(bundleId);

        synchronized (this) {
            Errors errors = bundleService.validateBundleContent(newCV);
            if (errors.size() > 0) {
                return Response.status(Response.Status.BAD_REQUEST).entity(errors).build();
            }
            // For a bundle id that passed validation but has no stored bundle, this throws
            // NotFoundException, and the entry is not added.
            Bundle bundle = bundleService.getBundle(newCV.getBundleId());
            restHelper.checkAdministratorOfProject(bundle.getProjectId());
            newCV = bundleService.addContentToBundle(newCV);
        }
        return Response.status(Response.Status.CREATED).entity(newCV).build();
    }

    @DELETE
    @Path("/components/{id}")
    public Response removeComponentFromBundle(@PathParam("id") int id) throws NotFoundException {
        restHelper.checkLicense();
        // The owning bundle is found through the stored content entry, so rights are checked on
        // that entry's project. An unknown entry id raises NotFoundException.
        Bundle bundle = bundleService.getBundle(bundleService.getBundleContent(id).getBundleId());
        restHelper.checkAdministratorOfProject(bundle.getProjectId());
        bundleService.removeContentFromBundle(id);
        return Response.status(Response.Status.OK).build();
    }

    @PUT
    @Path("/components/{id}")
    public Response updateBundleContent(BundleContentImp newBundleContent, @PathParam("id") int id) throws NotFoundException {
        restHelper.checkLicense();

        synchronized (this) {

            // Validation sees the body before the path id is set on it.
            Errors errors = bundleService.validateBundleContent(newBundleContent);
            if (errors.size() > 0) {
                return Response.status(Response.Status.BAD_REQUEST).entity(errors).build();
            }

            newBundleContent.setId(id);
            // Ownership comes from the stored entry named by the path, not from the bundle id in
            // the body.
            Bundle bundle = bundleService.getBundle(bundleService.getBundleContent(id).getBundleId());
            restHelper.checkAdministratorOfProject(bundle.getProjectId());
            bundleService.updateBundleContent(newBundleContent);
        }
        // Returns the request body with its id set, not a reloaded record.
        return Response.status(Response.Status.OK).entity(newBundleContent).build();
    }
}
