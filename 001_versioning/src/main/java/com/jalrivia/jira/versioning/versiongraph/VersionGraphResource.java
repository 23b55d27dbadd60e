/*
 * REST endpoints under /versionGraph for containment links between versions. POST stores a link
 * through the service, reads it back by its two version ids, and returns it with both version
 * names filled in. The two DELETEs remove a link either by its own id or by the pair of version
 * ids. The GET endpoints resolve a project by id or key for the whole-graph views, or pass version
 * ids to the service to walk containment downward, upward, both ways, or between two versions; the
 * service's NotFoundException becomes 404 there.
 */
package com.jalrivia.jira.versioning.versiongraph;

import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.project.version.VersionManager;
import com.jalrivia.jira.versioning.Errors;
import com.jalrivia.jira.versioning.NotFoundException;
import com.jalrivia.jira.versioning.Version;
import com.jalrivia.jira.versioning.util.RESTHelper;

import java.util.List;
import java.util.Optional;
import java.util.Set;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path("/versionGraph")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class VersionGraphResource
{
    private final RESTHelper restHelper;

    private final VersionContainsVersionServiceImp versionContainsVersionService;

    private final ProjectManager projectManager;

    private final VersionManager versionManager;

    public VersionGraphResource(RESTHelper restHelper,VersionContainsVersionServiceImp versionContainsVersionService,
                                ProjectManager projectManager, VersionManager versionManager)
    {
        this.restHelper = restHelper;
        this.versionContainsVersionService=versionContainsVersionService;
        this.projectManager = projectManager;
        this.versionManager = versionManager;
    }

    @POST
    public Response addVersionContainsVersion(VersionContainsVersionImp versionContainsVersionImp)
    {
        try
        {
            versionContainsVersionService.add(versionContainsVersionImp);
            Optional<VersionContainsVersion> versionContainsVersionOp = versionContainsVersionService.getByIds(versionContainsVersionImp.getVersionId(), versionContainsVersionImp.getContainedVersionId());
            if (!versionContainsVersionOp.isPresent())
            {
                return Response.serverError().build();
            }
            VersionContainsVersion versionContainsVersionCreated = versionContainsVersionOp.get();
            versionContainsVersionImp.copyFrom(versionContainsVersionCreated);
            // Names are looked up after copyFrom, so they match the ids of the stored link.
            versionContainsVersionImp.setVersionName(versionManager.getVersion(versionContainsVersionImp.getVersionId()).getName());
            versionContainsVersionImp.setContainedVersionName(versionManager.getVersion(versionContainsVersionImp.getContainedVersionId()).getName());
            return restHelper.getCreatedResponse(versionContainsVersionImp, "versionGraph");
        }
        catch (NotFoundException | IllegalArgumentException e)
        {
            return Response.status(Response.Status.BAD_REQUEST).entity(
                    Errors.from(e.getMessage())).build();
        }
    }

    @DELETE
    @Path("{id}")
    public Response deleteVersionContainsVersion(@PathParam("id")int id)
    {
        // Answers 200 once remove returns; this method does not check whether the id existed.
        versionContainsVersionService.remove(id);
        return Response.ok().build();
    }

    @DELETE
    public Response deleteVersionContainsVersion(@QueryParam("versionId")long versionId,
                                                 @QueryParam("containedVersionId")long containedVersionId)
    {
        Optional<VersionContainsVersion> byIds = versionContainsVersionService.getByIds(versionId, containedVersionId);
        // When no link joins the two versions, nothing is removed and the answer is still 200, so
        // repeating the call has no further effect.
        byIds.ifPresent(versionContainsVersion -> versionContainsVersionService.remove(versionContainsVersion.getID()));
        return Response.ok().build();
    }

    @GET
    @Path("{projectIdOrKey}")
    public Response getVersionGraph(@PathParam("projectIdOrKey")String projectIdOrKey)
    {
        // A project that cannot be resolved gives 404; otherwise the graph is built from the
        // project's numeric id.
        Project projectObj = getProject(projectIdOrKey);
        if (projectObj == null)
        {
            return Response.status(Response.Status.NOT_FOUND).build();
        }
        List<VersionGraph> versionGraph = versionContainsVersionService.getVersionGraph(projectObj.getId());
        return Response.ok(versionGraph).build();
    }

    /**
     * Tries the argument as a project id first. Anything that Long.parseLong rejects, such as
     * "ABC", is looked up as a key instead. A numeric argument with no project behind that id
     * yields null, which callers turn into 404, and it is not retried as a key.
     */
    private Project getProject(String projectIdOrKey)
    {
        Project projectObj;
        try
        {
            projectObj = projectManager.getProjectObj(Long.parseLong(projectIdOrKey));
        }
        catch (NumberFormatException e)
        {
            projectObj = projectManager.getProjectObjByKey(projectIdOrKey);
        }
        return projectObj;
    }

    @GET
    @Path("/asList/{projectIdOrKey}")
    public Response getVersionGraphAsList(@PathParam("projectIdOrKey")String projectIdOrKey)
    {
        Project projectObj = getProject(projectIdOrKey);
        if (projectObj == null)
        {
            return Response.status(Response.Status.NOT_FOUND).build();
        }
        // Same project resolution as getVersionGraph, but the result is flat: one VersionGraphNode
        // per version, each with the versions it contains.
        List<VersionGraphNode> versionGraphNodeList = versionContainsVersionService.getVersionGraphNodeList(projectObj.getId());
        return Response.ok(versionGraphNodeList).build();
    }

    @GET
    @Path("/containedVersions/{versionId}")
    public Response getContainedVersion(@PathParam("versionId")long versionId)
    {
        try
        {
            Set<BasicVersion> versionsContainedRecursively = versionContainsVersionService.getVersionsContainedRecursively(versionId);
            return Response.ok(versionsContainedRecursively).build();
        }
        catch (NotFoundException e)
        {
            return Response.status(Response.Status.NOT_FOUND).build();
        }
    }

    @GET
    @Path("/containingVersions/{versionId}")
    public Response getContainingVersion(@PathParam("versionId")long versionId)
    {
        try
        {
            Set<BasicVersion> versionsContainingRecursively = versionContainsVersionService.getVersionsContainingRecursively(versionId);
            return Response.ok(versionsContainingRecursively).build();
        }
        catch (NotFoundException e)
        {
            return Response.status(Response.Status.NOT_FOUND).build();
        }
    }

    @GET
    @Path("/unApplicableVersions/{versionId}")
    public Response getUnApplicableVersions(@PathParam("versionId")long versionId)
    {
        try
        {
            Set<BasicVersion> versionsContainedRecursively = versionContainsVersionService.getVersionsContainedRecursively(versionId);
            Set<BasicVersion> versionsContainingRecursively = versionContainsVersionService.getVersionsContainingRecursively(versionId);
            // Unites the two directions by adding the containing set into the contained set.
            // Because both are sets, a version reached both ways appears once.
            versionsContainedRecursively.addAll(versionsContainingRecursively);
            return Response.ok(versionsContainedRecursively).build();
        }
        catch (NotFoundException e)
        {
            return Response.status(Response.Status.NOT_FOUND).build();
        }
    }

    @GET
    @Path("/versionsBetween")
    public Response getVersionsBetween(@QueryParam("startVersionId")long startVersionId, @QueryParam("endVersionId") long endVersionId)
    {
        try
        {
            Set<BasicVersion> versionsBetween = versionContainsVersionService.getVersionsBetween(startVersionId,endVersionId);
            return Response.ok(versionsBetween).build();
        }
        catch (NotFoundException e)
        {
            return Response.status(Response.Status.NOT_FOUND).build();
        }
    }

    @GET
    @Path("/applicableVersions/{componentId}")
    public Response getApplicableVersionsForComponent(@PathParam("componentId")long componentId)
    {
        // This lookup has no NotFoundException handler, so the service's result goes straight into
        // the 200 response.
        Set<Version> applicableVersions = versionContainsVersionService.getApplicableVersionsForComponent(componentId);
        return Response.ok(applicableVersions).build();
    }
}
