/*
 * Serves a JSON REST resource under /versionGraph that records, removes and queries "contains"
 * links between Jira versions, and hands storage and graph walks to the version service. A POST
 * stores a link, reads it back by its version pair and returns it with both version names filled
 * in from VersionManager. Project-scoped reads accept a numeric project id or a project key, which
 * findProject resolves, and answer 404 when nothing matches. Version-scoped reads turn the
 * service's NotFoundException into 404.
 */
package com.jalrivia.jira.versioning.versiongraph;

import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.project.version.VersionManager;
import com.jalrivia.jira.versioning.Errors;
import com.jalrivia.jira.versioning.NotFoundException;
import com.jalrivia.jira.versioning.util.RESTHelper;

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
@Consumes({MediaType.APPLICATION_JSON})
public class VersionGraphResource
{
    private final RESTHelper restHelper;
    private final VersionContainsVersionServiceImp versionService;
    private final ProjectManager projectManager;
    private final VersionManager versionManager;

    public VersionGraphResource(RESTHelper restHelper, VersionContainsVersionServiceImp versionService, ProjectManager projectManager, VersionManager versionManager)
    {
        this.restHelper = restHelper;
        this.versionService = versionService;
        this.projectManager = projectManager;
        this.versionManager = versionManager;
    }

    @POST
    public Response addVersionContains(VersionContainsVersionImp imp)
    {
        try
        {
            // The link is read back by its version pair after adding, and imp is overwritten from
            // that stored record through copyFrom, so the response reflects what was stored. If
            // the record cannot be found, the response is a bare 500.
            versionService.add(imp);
            Optional<VersionContainsVersion> dbVC = versionService.findRecord(imp.getVersionId(), imp.getContainedVersionId());
            if (!dbVC.isPresent())
            {
                return Response.serverError().build();
            }
            imp.copyFrom(dbVC.get());
            // Names are looked up after copyFrom, so they come from the ids of the stored record
            // rather than from the request body.
            imp.setVersionName(versionManager.getVersion(imp.getVersionId()).getName());
            imp.setContainedVersionName(versionManager.getVersion(imp.getContainedVersionId()).getName());
            return restHelper.createdResponse(imp, "versionGraph");
        }
        catch (NotFoundException | IllegalArgumentException e)
        {
            // NotFoundException and IllegalArgumentException from the service both become 400,
            // with the exception message wrapped by Errors.from.
            return Response.status(Response.Status.BAD_REQUEST).entity(Errors.from(e.getMessage())).build();
        }
    }

    @DELETE
    @Path("/{id}")
    public Response removeVersionContainsById(@PathParam("id") int id)
    {
        // The response is 200 whatever remove does with an id that has no record, as long as
        // remove does not throw.
        versionService.remove(id);
        return Response.ok().build();
    }

    @DELETE
    public Response removeVersionContainsByPair(@QueryParam("versionId") long versionId, @QueryParam("containedVersionId") long containedVersionId)
    {
        // Deleting by pair is a lookup followed by a delete by the record's id. When no link joins
        // the two versions, nothing is removed and the answer is still 200.
        versionService.findRecord(versionId, containedVersionId).ifPresent(vc -> versionService.remove(vc.getID()));
        return Response.ok().build();
    }

    @GET
    @Path("/{projectIdOrKey}")
    public Response getVersionGraph(@PathParam("projectIdOrKey") String projectIdOrKey)
    {
        Project project = findProject(projectIdOrKey);
        if (project == null)
        {
            return notFound();
        }
        return Response.ok(versionService.getVersionGraph(project.getId())).build();
    }

    private Project findProject(String projectIdOrKey)
    {
        Project project;
        try
        {
            // A value that parses as a long is tried only as an id. For example, "10200" never
            // falls back to a key lookup even if no project has that id, while "ABC" throws
            // NumberFormatException and is looked up as a key.
            project = projectManager.getProjectObj(Long.parseLong(projectIdOrKey));
        }
        catch(NumberFormatException ex)
        {
            project = projectManager.getProjectObjByKey(projectIdOrKey);
        }
        return project;
    }

    private Response notFound()
    {
        return Response.status(Response.Status.NOT_FOUND).build();
    }

    @GET
    @Path("asList/{projectIdOrKey}")
    public Response getVersionGraphAsList(@PathParam("projectIdOrKey") String projectIdOrKey)
    {
        Project project = findProject(projectIdOrKey);
        if (project == null)
        {
            return notFound();
        }
        // Uses the same project resolution and 404 rule as getVersionGraph, but returns the
        // service's node list instead of the graph object.
        return Response.ok(versionService.buildVersionGraphNodes(project.getId())).build();
    }

    @GET
    @Path("containedVersions/{versionId}")
    public Response getContainedVersions(@PathParam("versionId") long versionId)
    {
        try
        {
            return Response.ok(versionService.getVersionsContainedRecursively(versionId)).build();
        } catch (NotFoundException e)
        {
            return notFound();
        }
    }

    @GET
    @Path("containingVersions/{versionId}")
    public Response getContainingVersions(@PathParam("versionId") long versionId)
    {
        try
        {
            return Response.ok(versionService.getVersionsContainingRecursively(versionId)).build();
        } catch (NotFoundException e)
        {
            return notFound();
        }
    }

    @GET
    @Path("unApplicableVersions/{versionId}")
    public Response getUnApplicableVersions(@PathParam("versionId") long versionId)
    {
        try
        {
            // Builds the union of everything below and above the version. The containing set is
            // merged into the set the first call returned, which must therefore be mutable, and
            // the Set's equals decides which versions count as duplicates.
            Set<BasicVersion> result = versionService.getVersionsContainedRecursively(versionId);
            result.addAll(versionService.getVersionsContainingRecursively(versionId));
            return Response.ok(result).build();
        } catch (NotFoundException e)
        {
            return notFound();
        }
    }

    @GET
    @Path("versionsBetween")
    public Response getVersionsBetween(@QueryParam("startVersionId") long startVersionId, @QueryParam("endVersionId") long endVersionId)
    {
        try
        {
            // Both ids go to the service in the order given, and a NotFoundException for either
            // one becomes 404.
            return Response.ok(versionService.getVersionsBetween(startVersionId, endVersionId)).build();
        } catch (NotFoundException e)
        {
            return notFound();
        }
    }

    @GET
    @Path("applicableVersions/{componentId}")
    public Response getApplicableVersions(@PathParam("componentId") long componentId)
    {
        return Response.ok(versionService.getVersionsForComponent(componentId)).build();
    }
}
