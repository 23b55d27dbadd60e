/*
 * Serves JSON REST calls under "virtualComponent" that list, create, rename and delete virtual
 * components for a project. Each handler checks the caller's project permission through
 * RESTHelper, hands the stored change to SubcomponentsService, and wraps each VirtualComponent the
 * service returns in a VirtualComponentImp before sending it. An IllegalArgumentException from the
 * service becomes a 400 response whose body is the exception message, and a component id that
 * matches nothing gives a 404.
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
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path("virtualComponent")
@Produces({MediaType.APPLICATION_JSON})
@Consumes({MediaType.APPLICATION_JSON })
public class VirtualComponentsResource
{
    private final SubcomponentsService subcomponentsService;

    private final RESTHelper restHelper;

    public VirtualComponentsResource(RESTHelper restHelper
        ,SubcomponentsService subcomponentsService)
    {
        this.restHelper = restHelper;
        this.subcomponentsService = subcomponentsService;
    }

    @GET
    @AnonymousAllowed
    public Response getVirtualComponentsOf(
        @DefaultValue("") @QueryParam("projectKey") String projectKey
        ,@DefaultValue("true") @QueryParam("filterUsedInHierarchy") boolean filterUsedInHierarchy
    )
    {
        // A missing projectKey arrives as the empty default, so an absent parameter and an empty
        // one both get this 400 before any permission check or service call.
        if ("".equals(projectKey))
            return Response.status(Response.Status.BAD_REQUEST).entity(Errors.from("You must pass projectKey query parameter")).build();

        // The permission check comes before any component is read, so the service query only runs
        // once the check has returned.
        restHelper.checkBrowseOrAdministerProjectPermission(projectKey);

        List<VirtualComponent> virtualComponentList = subcomponentsService.getVirtualComponentsOf(projectKey,filterUsedInHierarchy);
        // The list is sized to the service result and holds one VirtualComponentImp per component,
        // so the response is a list of wrappers in the service's order.
        List<VirtualComponentImp> result = new ArrayList<>(virtualComponentList.size());
        for (VirtualComponent virtualComponent : virtualComponentList)
        {
            result.add(new VirtualComponentImp(virtualComponent));
        }
        return Response.ok(result).build();
    }

    @POST
    public Response createVirtualComponent(
        @DefaultValue("") @QueryParam("name") String name
        ,@DefaultValue("") @QueryParam("projectKey") String projectKey
    )
    {
        try
        {
            // The admin check comes before creation; empty name or projectKey defaults are passed
            // on unchanged, and if the service rejects them with IllegalArgumentException the
            // caller gets a 400.
            restHelper.checkAdministratorOfProject(projectKey);
            VirtualComponent virtualComponent = subcomponentsService.createVirtualComponent(name,projectKey);
            return Response.ok( new VirtualComponentImp(virtualComponent) ).build();
        }
        catch (IllegalArgumentException e)
        {
            // The body here is the bare message string, not the Errors.from wrapper that the GET
            // handler uses for a missing projectKey.
            return Response.status(Response.Status.BAD_REQUEST).entity( e.getMessage() ).build();
        }
    }

    @DELETE
    @Path("/{componentId}")
    public Response deleteVirtualComponentWithPathParam(@PathParam("componentId") int componentId)
    {
        // The path-parameter form delegates to the query-parameter form, so both DELETE URLs share
        // one lookup, permission check and delete sequence.
        return deleteVirtualComponent(componentId);
    }

    @DELETE
    public Response deleteVirtualComponent(@DefaultValue("-1") @QueryParam("componentId") int componentId)
    {
        try
        {
            Optional<VirtualComponent> virtualComponentWithId = subcomponentsService.getVirtualComponentWithId(componentId);
            if (virtualComponentWithId.isPresent())
            {
                // Permission is checked against the project stored on the component itself, not
                // against any project the caller supplied.
                restHelper.checkAdministratorOfProject(virtualComponentWithId.get().getProjectId());

                // The wrapper is built before deletion so the 200 response can still show the
                // deleted component's data.
                VirtualComponentImp virtualComponentImp = new VirtualComponentImp(virtualComponentWithId.get());

                subcomponentsService.deleteVirtualComponent(componentId);

                return Response.ok(virtualComponentImp).build();
            }
            else
            {
                // Unknown ids get a 404 with no body, unlike the update handler, which adds an
                // Errors body.
                return Response.status(Response.Status.NOT_FOUND).build();
            }
        }
        catch (IllegalArgumentException e)
        {
            return Response.status(Response.Status.BAD_REQUEST).entity( e.getMessage() ).build();
        }

    }

    @PUT
    @Path("/{virtualComponentId}")
    public Response updateVirtualComponent(
        @DefaultValue("-1") @PathParam("virtualComponentId") int virtualComponentId,
        @DefaultValue("") @QueryParam("name") String name
    )
    {
        try {
            // If the id exists, the admin check against its current project runs before the
            // update; for an unknown id nothing is checked here and the Optional from the update
            // decides the response.
            subcomponentsService.getVirtualComponentWithId(virtualComponentId).ifPresent(virtualComponent -> restHelper.checkAdministratorOfProject(virtualComponent.getProjectId()));
            Optional<VirtualComponent> virtualComponentOpt
                = subcomponentsService.updateVirtualComponent(virtualComponentId, name);
            if (virtualComponentOpt.isPresent())
            {
                // This second check uses the project of the updated component and runs after
                // updateVirtualComponent has returned.
                restHelper.checkAdministratorOfProject(virtualComponentOpt.get().getProjectId());
                return Response.ok(new VirtualComponentImp(virtualComponentOpt.get())).build();
            }
            else
            {
                return Response.status(Response.Status.NOT_FOUND).entity(Errors.from("Can't find virtual component")).build();
            }
        }
        catch (IllegalArgumentException e)
        {
            return Response.status(Response.Status.BAD_REQUEST).entity( e.getMessage() ).build();
        }
    }





}
