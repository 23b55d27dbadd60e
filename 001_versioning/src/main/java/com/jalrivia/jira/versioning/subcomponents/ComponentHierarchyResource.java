/*
 * Serves a project's component hierarchy as JSON over REST, and lets callers add or remove links
 * in that hierarchy. The read endpoints find the project, check browse or administer permission
 * through RESTHelper, then ask SubcomponentsService for the tree. Search also runs each query
 * string against that same tree. The write endpoints check the licence and project administration
 * first, then delegate to the service. An empty Optional from the service becomes a 404 or 400
 * response, and service exceptions on add become a 400 carrying the exception message.
 */
package com.jalrivia.jira.versioning.subcomponents;

import com.atlassian.jira.bc.EntityNotFoundException;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.plugins.rest.common.security.AnonymousAllowed;
import com.jalrivia.jira.versioning.Errors;
import com.jalrivia.jira.versioning.NotFoundException;
import com.jalrivia.jira.versioning.util.RESTHelper;

import java.util.List;
import java.util.Optional;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path("componentHierarchy")
@Produces({ MediaType.APPLICATION_JSON })
@Consumes({ MediaType.APPLICATION_JSON })
public class ComponentHierarchyResource {
    private final RESTHelper restHelper;
    private final SubcomponentsService subcomponentsService;
    private final ProjectManager projectManager;

    public ComponentHierarchyResource(RESTHelper restHelper, SubcomponentsService subcomponentsService, ProjectManager projectManager) {
        this.restHelper = restHelper;
        this.subcomponentsService = subcomponentsService;
        this.projectManager = projectManager;
    }

    @GET
    @AnonymousAllowed
    @Path("/{projectId}/search")
    public Response searchComponentHierarchyWithJQL(@PathParam("projectId") long projectId, @QueryParam("query") List<String> queryList)
            throws NotFoundException, SearchException {
        // An unknown project id fails with NotFoundException before any permission check, so the
        // browse check always gets a real key.
        Project projectObj = projectManager.getProjectObj(projectId);
        if (projectObj == null) {
            throw new NotFoundException("No project with id=" + projectId);
        }
        restHelper.checkBrowseOrAdministerProjectPermission(projectObj.getKey());

        // The search view always asks for the hierarchy with every component treated as a child,
        // whatever the plain GET endpoint's flag would be.
        Optional<ComponentHierarchy> componentHierarchyOp = subcomponentsService.getComponentHierarchy(projectObj.getKey(), true);
        // Unlike getComponentHierarchyOf, a project with no hierarchy still answers 200, with an
        // empty ComponentHierarchy rather than 404.
        ComponentHierarchy componentHierarchy = componentHierarchyOp.orElse(new ComponentHierarchy());
        if (queryList.size() > 0) {
            // Repeated parameters such as ?query=a&query=b call addIssueCounts twice, in request
            // order, on the same hierarchy object, so all results build up in the one response.
            for (String queryText : queryList) {
                subcomponentsService.addIssueCounts(projectObj.getId(), componentHierarchy, queryText);
            }
        }
        return Response.ok(componentHierarchy).build();
    }

    @GET
    @AnonymousAllowed
    public Response getComponentHierarchyOf(@DefaultValue("") @QueryParam("projectKey") String projectKey,
            @DefaultValue("-1") @QueryParam("projectId") long projectId,
            @DefaultValue("false") @QueryParam("allComponentsAreChildren") boolean allComponentsAreChildren) {
        // -1 is the "not given" default. A projectId that resolves replaces any projectKey passed.
        // An id that matches no project leaves projectKey as sent, which may be the empty default.
        if (projectId != -1) {
            Project projectObj = projectManager.getProjectObj(projectId);
            if (projectObj != null) {
                projectKey = projectObj.getKey();
            }
        }
        restHelper.checkBrowseOrAdministerProjectPermission(projectKey);

        Optional<ComponentHierarchy> root = subcomponentsService.getComponentHierarchy(projectKey, allComponentsAreChildren);
        if (root.isPresent()) {
            // The single root is wrapped in a one-element array, so this endpoint returns a JSON
            // list while the search endpoint returns a bare object.
            return Response.ok(new ComponentHierarchy[] { root.get() }).build();
        } else {
            return Response.status(Response.Status.NOT_FOUND).build();
        }
    }

    @POST
    public Response addComponentToHierarchy(@DefaultValue("") @QueryParam("projectKey") String projectKey,
                                            @QueryParam("parentComponentId") long parentComponentId,
                                            @QueryParam("isParentVirtual") boolean isParentVirtual,
                                            @QueryParam("componentId") long componentId,
                                            @QueryParam("isVirtual") boolean isVirtual,
                                            @QueryParam("afterComponentId") @DefaultValue("-1") long afterComponentId,
                                            @QueryParam("isAfterComponentVirtual") @DefaultValue("false") boolean isAfterComponentVirtual) {
        try {
            // The licence is checked before project administration, and both run before the
            // service changes anything.
            restHelper.checkLicense();
            restHelper.checkAdministratorOfProject(projectKey);
            Optional<ComponentHierarchy> subcomponent =
                    subcomponentsService.addComponentToHierarchy(projectKey, parentComponentId, isParentVirtual, componentId, isVirtual, afterComponentId,
                            isAfterComponentVirtual);
            if (subcomponent.isPresent()) {
                return Response.ok(subcomponent.get()).build();
            } else {
                return Response.status(Response.Status.NOT_FOUND).entity(Errors.from("Can't find subcomponent")).build();
            }
        } catch (IllegalArgumentException | EntityNotFoundException e) {
            // Only these two exception types are turned into a 400 here. The raw exception message
            // becomes the response body, not an Errors object.
            return Response.status(Response.Status.BAD_REQUEST).entity(e.getMessage()).build();
        }
    }

    @DELETE
    public Response deleteFromComponentHierarchy(@DefaultValue("-1") @QueryParam("linkId") int linkId) {
        // The licence is checked before the link lookup, so an unlicensed call fails even for a
        // link that does not exist.
        restHelper.checkLicense();
        // The link is fetched first because the project to check comes from the stored row. An
        // unknown linkId, including the -1 default, gives 404 with no admin check.
        Optional<Subcomponent> subcomponentWithLinkIdOpt = subcomponentsService.getSubcomponentWithLinkId(linkId);
        if (subcomponentWithLinkIdOpt.isPresent()) {
            restHelper.checkAdministratorOfProject(subcomponentWithLinkIdOpt.get().getProjectId());
            Optional<ComponentHierarchy> subcomponent = subcomponentsService.deleteLink(linkId);
            if (subcomponent.isPresent()) {
                return Response.ok(subcomponent.get()).build();
            } else {
                // A link that exists but that the service could not delete is reported as 400, not
                // 404.
                return Response.status(Response.Status.BAD_REQUEST).entity(Errors.from("Can't delete:" + linkId)).build();
            }
        } else {
            return Response.status(Response.Status.NOT_FOUND).build();
        }
    }
}
