/*
 * REST endpoints under virtualComponent that list, create, rename and delete a project's virtual
 * components through SubcomponentsService. Listing needs browse permission; the other operations
 * need project admin rights, checked through RESTHelper. Each result is copied into a
 * VirtualComponentImp for the JSON body. An IllegalArgumentException from the service becomes 400
 * with its message, and a missing component becomes 404.
 */
package com.jalrivia.jira.versioning.subcomponents;

import com.atlassian.plugins.rest.common.security.AnonymousAllowed;
import com.jalrivia.jira.versioning.Errors;
import com.jalrivia.jira.versioning.util.RESTHelper;

import java.util.ArrayList;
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
import javax.ws.rs.core.Response;

import static javax.ws.rs.core.MediaType.APPLICATION_JSON;

@Path("virtualComponent")
@Produces({APPLICATION_JSON})
@Consumes({APPLICATION_JSON})
public class VirtualComponentsResource {

    private final RESTHelper restHelper;
    private final SubcomponentsService subcomponentsService;

    public VirtualComponentsResource(RESTHelper restHelper, SubcomponentsService subcomponentsService) {
        this.restHelper = restHelper;
        this.subcomponentsService = subcomponentsService;
    }

    // filterUsedInHierarchy defaults to true and is passed straight to the service, which decides
    // what to leave out.
    @GET
    @AnonymousAllowed
    public Response getVirtualComponents(
            @DefaultValue("") @QueryParam("projectKey") String projectKey,
                        @DefaultValue("true") @QueryParam("filterUsedInHierarchy") boolean filterUsedInHierarchy
    ) {
        // An absent projectKey arrives as the empty-string default, so it is rejected before any
        // permission check.
        if ("".equals(projectKey)) {
            return Response.status(Response.Status.BAD_REQUEST).entity(Errors.from("You must pass projectKey query parameter")).build();
        }

        restHelper.requireBrowseProject(projectKey);

        List<VirtualComponent> components = subcomponentsService.getVirtualComponentsOf(projectKey, filterUsedInHierarchy);
        // Sized to the input list. Each VirtualComponent is wrapped in a VirtualComponentImp, so
        // the body holds that type.
        List<VirtualComponentImp> output = new ArrayList<>(components.size());
        for (VirtualComponent component : components) {
            output.add(new VirtualComponentImp(component));
        }

        return Response.ok(output).build();
    }

    @POST
    public Response createVirtualComponent(
            @DefaultValue("") @QueryParam("name") String name,
            @DefaultValue("") @QueryParam("projectKey") String projectKey
    ) {
        try {
            // Admin rights on the target project are required before the service creates anything.
            // A name or key the service rejects comes back as 400.
            restHelper.requireAdminProject(projectKey);

            VirtualComponent component = subcomponentsService.createVirtualComponent(name, projectKey);
            return Response.ok(new VirtualComponentImp(component)).build();
        } catch (IllegalArgumentException ex) {
            return Response.status(Response.Status.BAD_REQUEST).entity(ex.getMessage()).build();
        }
    }

    // Path-style alias that delegates to the query-parameter version, so both share the same
    // checks.
    @DELETE
    @Path("/{componentId}")
    public Response deleteVirtualComponentByPath(@PathParam("componentId") int componentId) {
        return deleteVirtualComponent(componentId);
    }

    @DELETE
    public Response deleteVirtualComponent(
            @DefaultValue("-1") @QueryParam("componentId") int componentId
    ) {
        try {
            // Looked up first because the admin check needs the owning project id. An unknown id,
            // including the default -1, gives 404.
            Optional<VirtualComponent> virtualComponent = subcomponentsService.getVirtualComponentWithId(componentId);
            if (virtualComponent.isPresent()) {
                restHelper.requireAdminProjectById(virtualComponent.get().getProjectId());
                // The response copy is made before deleting, so the body still describes the
                // component after it is gone.
                VirtualComponentImp vc = new VirtualComponentImp(virtualComponent.get());
                subcomponentsService.deleteVirtualComponent(componentId);
                return Response.ok(vc).build();
            }

            return Response.status(Response.Status.NOT_FOUND).build();
        } catch (IllegalArgumentException e) {
            return Response.status(Response.Status.BAD_REQUEST).entity(e.getMessage()).build();
        }
    }

    @PUT
    @Path("/{virtualComponentId}")
    public Response updateVirtualComponent(
            @DefaultValue("-1") @PathParam("virtualComponentId") int virtualComponentId,
            @DefaultValue("") @QueryParam("name") String name
    ) {
        try {
            // If the component exists, admin rights on its current project are checked before the
            // rename. An unknown id skips this check and goes on to the update, whose empty result
            // gives 404.
            subcomponentsService.getVirtualComponentWithId(virtualComponentId).ifPresent(vc -> restHelper.requireAdminProjectById(vc.getProjectId()));
            Optional<VirtualComponent> updatedVirtualComponent = subcomponentsService.updateVirtualComponent(virtualComponentId, name);
            if (updatedVirtualComponent.isPresent()) {
                // Admin rights are checked again, this time on the project of the returned
                // component.
                restHelper.requireAdminProjectById(updatedVirtualComponent.get().getProjectId());
                return Response.ok(new VirtualComponentImp(updatedVirtualComponent.get())).build();
            }

            return Response.status(Response.Status.NOT_FOUND).entity(Errors.from("Can't find virtual component")).build();
        } catch (IllegalArgumentException ex) {
            return Response.status(Response.Status.BAD_REQUEST).entity(ex.getMessage()).build();
        }
    }
}
