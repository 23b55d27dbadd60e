/*
 * Serves the subprojects REST API: reading the whole hierarchy or one subtree, adding issue counts
 * to a subtree, adding and removing hierarchy entries, and listing, creating, renaming and
 * deleting virtual projects. Read endpoints allow anonymous access; each write first requires Jira
 * administrator or system administrator rights and then a license check through RESTHelper. The
 * work itself is done by SubprojectsService, and the checked exceptions it throws become 400
 * responses with an Errors body. Hierarchy reads return a one-element array holding the root node.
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
@Produces({MediaType.APPLICATION_JSON})
@Consumes({MediaType.APPLICATION_JSON })
public class SubprojectsResource
{
    private final SubprojectsService subprojectsService;
    private final RESTHelper restHelper;

    public SubprojectsResource(SubprojectsService subprojectsService, RESTHelper restHelper)
    {
        this.subprojectsService = subprojectsService;
        this.restHelper = restHelper;
    }

    @GET
    @AnonymousAllowed
    public Response getSubprojectsHierarchy(@QueryParam("useDefaultHierarchy") @DefaultValue("false") boolean useDefaultHierarchy)
    {
        ProjectHierarchy subprojectHierarchy = subprojectsService.getSubprojectHierarchy(useDefaultHierarchy);
        // The root is wrapped in a one-element array, so clients always receive a list of roots.
        return Response.ok( new ProjectHierarchy[]{subprojectHierarchy} ).build();
    }

    @GET
    @AnonymousAllowed
    @Path("{projectId}")
    public Response getSubprojectsHierarchyOf(@PathParam("projectId") long projectId)
    {
        ProjectHierarchy subprojectHierarchy = subprojectsService.getSubprojectHierarchyOf(projectId);
        return Response.ok( new ProjectHierarchy[]{subprojectHierarchy} ).build();
    }

    @GET
    @AnonymousAllowed
    @Path("{projectId}/search")
    public Response searchSubprojectsHierarchyOf(@PathParam("projectId") long projectId, @QueryParam("query") List<String> queryList)
    {
        ProjectHierarchy subprojectHierarchy = subprojectsService.getSubprojectHierarchyOf(projectId);
        try
        {
            // Queries run in request order; the first SearchException ends the loop with a 400,
            // and the extended project info is then never set.
            if (queryList.size()>0)
            {
                for (String queryText : queryList)
                {
                    subprojectsService.addIssueCounts(subprojectHierarchy,queryText);
                }
            }
        }
        catch (SearchException e)
        {
            return exceptionToResponse(e);
        }
        // Extended info is added only after every issue-count query has succeeded.
        subprojectsService.setExtendedProjectInfo(subprojectHierarchy);
        return Response.ok( new ProjectHierarchy[]{subprojectHierarchy} ).build();
    }

    @POST
    public Response addToSubprojectsHierarchy(SubProjectAddInfo subProjectAddInfo)
    {
        // The admin check comes before the license check, and both run before any change is made.
        checkIsJiraAdminOrSystemAdmin();
        restHelper.checkLicense();

        try
        {
            subprojectsService.addToSubprojectsHierarchy(subProjectAddInfo);
        }
        catch (ValidationException e)
        {
            return exceptionToResponse(e);
        }

        return Response.noContent().build();
    }



    @DELETE
    @Path("{projectId}")
    public Response removeFromSubprojectsHierarchy(@PathParam("projectId") long projectId)
    {
        checkIsJiraAdminOrSystemAdmin();
        restHelper.checkLicense();

        // The subtree is read before removal so the response can return what was removed.
        ProjectHierarchy subprojectHierarchy = subprojectsService.getSubprojectHierarchyOf(projectId);
        subprojectsService.removeFromSubprojectsHierarchy(projectId);

        return Response.ok(subprojectHierarchy).build();
    }

    @GET
    @Path("virtualProject")
    @AnonymousAllowed
    public Response getVirtualProjects(@DefaultValue("true") @QueryParam("filterOutUsedInHierarchy") boolean filterOutUsedInHierarchy)
    {
        // filterOutUsedInHierarchy defaults to true when the parameter is absent.
        List<VirtualProjectImp> virtualProjects = subprojectsService.getVirtualProjectImps(filterOutUsedInHierarchy);
        return Response.ok(virtualProjects).build();
    }

    @DELETE
    @Path("virtualProject/{virtualProjectId}")
    public Response deleteVirtualProject(@PathParam("virtualProjectId") int virtualProjectId)
    {
        checkIsJiraAdminOrSystemAdmin();
        restHelper.checkLicense();

        try
        {
            subprojectsService.deleteVirtualProjectById(virtualProjectId);
            return Response.ok().build();
        }
        catch (NotFoundException e)
        {
            return exceptionToResponse(e);
        }
    }

    // Throwing WebApplicationException with FORBIDDEN ends the handler at once, and JAX-RS answers
    // 403.
    private void checkIsJiraAdminOrSystemAdmin()
    {
        if (!restHelper.isJiraAdministrator() && !restHelper.isJiraSystemAdministrator())
        {
            throw new WebApplicationException(Response.Status.FORBIDDEN);
        }
    }

    @POST
    @Path("virtualProject")
    public Response addVirtualProject(VirtualProjectImp vpImp)
    {
        checkIsJiraAdminOrSystemAdmin();
        restHelper.checkLicense();
        try
        {
            subprojectsService.addVirtualProject(vpImp);
            // After the add, the project is looked up again by name and its stored fields are
            // copied into the request object, which becomes the body of the created response; if
            // no project with that name is found, the caller gets a 404.
            Optional<VirtualProject> vpOp = subprojectsService.getVirtualProjectByName(vpImp.getName());
            if (vpOp.isPresent())
            {
                vpImp.copyFrom(vpOp.get());
                return restHelper.getCreatedResponse(vpImp,"subprojects");
            }
            return Response.status(Response.Status.NOT_FOUND).build();
        }
        catch (ValidationException e)
        {
            return exceptionToResponse(e);
        }
    }

    @PUT
    @Path("virtualProject/{id}")
    public Response renameVirtualProject(@PathParam("id") int virtualProjectId, VirtualProjectImp vpImp)
    {
        checkIsJiraAdminOrSystemAdmin();

        restHelper.checkLicense();

        try
        {
            // Only the name from the body is used; the path id chooses which virtual project is
            // renamed, and success returns an empty 200.
            subprojectsService.renameVirtualProject(virtualProjectId,vpImp.getName());
            return Response.ok().build();
        }
        catch (ValidationException e)
        {
            return exceptionToResponse(e);
        }
    }

    @GET
    @Path("realProjects")
    @AnonymousAllowed
    public Response getProjects(@DefaultValue("true") @QueryParam("filterOutUsedInHierarchy") boolean filterOutUsedInHierarchy)
    {
        List<RealProjectImp> realProjects = subprojectsService.getRealProjects(filterOutUsedInHierarchy);
        return Response.ok(realProjects).build();
    }

    // Every exception mapped here gives a 400, so a NotFoundException from deleteVirtualProject
    // also answers 400 rather than 404.
    private Response exceptionToResponse(Exception e)
    {
        return Response.status(Response.Status.BAD_REQUEST).entity( Errors.from(e.getMessage()) ).build();
    }


}
