/*
 * REST endpoints under subprojects for reading and editing the project hierarchy and its virtual
 * projects. Read endpoints allow anonymous callers and delegate directly to SubprojectsService;
 * hierarchy reads wrap the single root in a one-element array. Each write endpoint first requires
 * a global or system admin and raises 403 otherwise. It then checks the license and calls the
 * service. Validation, not-found and search exceptions become 400 responses with the exception
 * message as the error body.
 */
package com.jalrivia.jira.versioning.subprojects;

import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.plugins.rest.common.security.AnonymousAllowed;
import com.jalrivia.jira.versioning.Errors;
import com.jalrivia.jira.versioning.NotFoundException;
import com.jalrivia.jira.versioning.ValidationException;
import com.jalrivia.jira.versioning.util.RESTHelper;

import java.util.List;
import java.util.Optional;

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

@Path("subprojects")
@Produces(value = MediaType.APPLICATION_JSON)
@Consumes(value = MediaType.APPLICATION_JSON)
public class SubprojectsResource {

    private final SubprojectsService subprojectsService;
    private final RESTHelper restHelper;

    public SubprojectsResource(SubprojectsService ss, RESTHelper rh) {
        subprojectsService = ss;
        restHelper = rh;
    }


    @GET
    @AnonymousAllowed
    public Response getSubprojectHierarchy(@QueryParam("useDefaultHierarchy") @DefaultValue("false") boolean useDefaultHierarchy) {
        ProjectHierarchy hierarchy = subprojectsService.getSubprojectHierarchy(useDefaultHierarchy);
        // A one-element array, so clients get a JSON list of roots here as from the other
        // hierarchy endpoints.
        return Response.ok(new ProjectHierarchy[]{hierarchy}).build();
    }

    @GET
    @AnonymousAllowed
    @Path("{projectId}")
    public Response getSubprojectHierarchyOf(@PathParam("projectId") long projectId) {
        ProjectHierarchy hierarchy = subprojectsService.getSubprojectHierarchyOf(projectId);
        return Response.ok(new ProjectHierarchy[]{hierarchy}).build();
    }


    @GET
    @AnonymousAllowed
    @Path("{projectId}/search")
    public Response getSubprojectHierarchyWithIssueCounts(@PathParam("projectId") long projectId, @QueryParam("query") List<String> queries) {
        ProjectHierarchy hierarchy = subprojectsService.getSubprojectHierarchyOf(projectId);
        try {
            if (queries.size() > 0)
                for (String query : queries) {
                    subprojectsService.addIssueCounts(hierarchy, query);
                }
        } catch (SearchException e) {
            // A failing query ends the loop and returns 400 without adding extended info.
            return errorResponse(e);
        }
        subprojectsService.setExtendedProjectInfo(hierarchy);
        return Response.ok(new ProjectHierarchy[]{hierarchy}).build();
    }

    @POST
    public Response addSubproject(SubProjectAddInfo addInfo) {
        // Access is checked before the license, so a non-admin gets 403 whatever the license
        // state.
        checkUserAccess();
        restHelper.checkLicense();
        try {
            subprojectsService.addToSubprojectsHierarchy(addInfo);
        } catch (ValidationException e) {
            return errorResponse(e);
        }
        return Response.noContent().build();
    }

    @DELETE
    @Path("{projectId}")
    public Response removeSubproject(@PathParam("projectId") long projectId) {
        checkUserAccess();
        restHelper.checkLicense();
        // The subtree is read before removal, so the response can return what was taken out of the
        // hierarchy.
        ProjectHierarchy hierarchy = subprojectsService.getSubprojectHierarchyOf(projectId);
        subprojectsService.removeFromSubprojectsHierarchy(projectId);
        return Response.ok(hierarchy).build();
    }


    @GET
    @Path("virtualProject")
    @AnonymousAllowed
    public Response getVirtualProjects(@DefaultValue("true") @QueryParam("filterOutUsedInHierarchy") boolean filterOutUsedInHierarchy) {
        return Response.ok(subprojectsService.getVirtualProjectImps(filterOutUsedInHierarchy)).build();
    }

    @DELETE
    @Path("virtualProject/{virtualProjectId}")
    public Response deleteVirtualProject(@PathParam("virtualProjectId") int id) {
        checkUserAccess();
        restHelper.checkLicense();
        try {
            subprojectsService.deleteVirtualProjectById(id);
            return Response.ok().build();
        } catch (NotFoundException e) {
            // Unknown ids are reported as 400, not 404.
            return errorResponse(e);
        }
    }

    private void checkUserAccess() {
        if (!restHelper.isGlobalAdmin() && !restHelper.isSystemAdmin()) {
            throw new WebApplicationException(Response.Status.FORBIDDEN);
        }
    }

    @POST
    @Path("virtualProject")
    public Response addVirtualProject(VirtualProjectImp newProject) {
        checkUserAccess();
        restHelper.checkLicense();
        try {
            subprojectsService.addVirtualProject(newProject);
            // addVirtualProject returns nothing, so the stored project is looked up again by name
            // and its id is copied back into the request object.
            Optional<VirtualProject> addedProject = subprojectsService.getVirtualProjectByName(newProject.getName());
            if (addedProject.isPresent()) {
                newProject.copyFrom(addedProject.get());
                return restHelper.createdResponse(newProject, "subprojects");
            }
            // Reached only if the name just added cannot be found again.
            return Response.status(Response.Status.NOT_FOUND).build();
        } catch (ValidationException e) {
            return errorResponse(e);
        }
    }

    @PUT
    @Path("virtualProject/{id}")
    public Response renameVirtualProject(@PathParam("id") int id, VirtualProjectImp projectToRename) {
        checkUserAccess();
        restHelper.checkLicense();
        try {
            // Only the name in the body is used; the path id decides which project is renamed.
            subprojectsService.renameVirtualProject(id, projectToRename.getName());
            return Response.ok().build();
        } catch (ValidationException e) {
            return errorResponse(e);
        }
    }

    @GET
    @Path("realProjects")
    @AnonymousAllowed
    public Response getRealProjects(@DefaultValue("true") @QueryParam("filterOutUsedInHierarchy") boolean filterOutUsedInHierarchy) {
        return Response.ok(subprojectsService.getRealProjects(filterOutUsedInHierarchy)).build();
    }


    /**
     * All handled service errors share this 400 shape, whatever the exception type.
     */
    private Response errorResponse(Exception e) {
        return Response.status(Response.Status.BAD_REQUEST).entity(Errors.from(e.getMessage())).build();
    }

}
