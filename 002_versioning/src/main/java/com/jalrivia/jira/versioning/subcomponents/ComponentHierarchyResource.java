/*
 * REST endpoints under componentHierarchy that read and change a project's component hierarchy
 * through SubcomponentsService, with RESTHelper guarding each call. Reads resolve the project,
 * require browse permission and return the hierarchy, optionally with issue counts per JQL query.
 * Writes first check the license, then require project admin rights before the service changes the
 * hierarchy. Service results come back as Optional, and an empty one becomes a 404 or 400 response
 * rather than an exception.
 */
package com.jalrivia.jira.versioning.subcomponents;

import com.atlassian.jira.bc.EntityNotFoundException;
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
import javax.ws.rs.core.Response;

import lombok.SneakyThrows;

import static javax.ws.rs.core.MediaType.APPLICATION_JSON;

@Path("componentHierarchy")
@Produces({APPLICATION_JSON})
@Consumes({APPLICATION_JSON})
public class ComponentHierarchyResource {

    private final RESTHelper restHelper;
    private final SubcomponentsService subcomponentsService;
    private final ProjectManager projectManager;

    public ComponentHierarchyResource(RESTHelper restHelper, SubcomponentsService subcomponentsService, ProjectManager projectManager) {
        this.restHelper = restHelper;
        this.subcomponentsService = subcomponentsService;
        this.projectManager = projectManager;
    }

    // Returns one project's hierarchy with every component under a common parent (the true
    // argument below). If the service finds none, it returns an empty ComponentHierarchy, so
    // callers get 200 rather than 404. @SneakyThrows lets checked exceptions from the calls below
    // propagate without a throws clause.
    @GET
    @AnonymousAllowed
    @Path("/{projectId}/search")
    @SneakyThrows
    public Response search(
            @PathParam("projectId") long projectId,
            @QueryParam("query") List<String> queries
    ) {
        // An unknown id fails with NotFoundException before any permission check, since that check
        // needs the project key.
        Project project = projectManager.getProjectObj(projectId);
        if (project == null)
            throw new NotFoundException("No project with id=" + projectId);
        restHelper.requireBrowseProject(project.getKey());

        ComponentHierarchy output = subcomponentsService
                .getComponentHierarchy(project.getKey(), true)
                .orElse(new ComponentHierarchy());

        // Each query string adds its counts into the same output object in turn. With no query
        // parameters the list is empty and the hierarchy is returned without counts.
        if (queries.size() > 0) {
            for (String query : queries) {
                subcomponentsService.addIssueCounts(project.getId(), output, query);
            }
        }

        return Response.ok(output).build();
    }

    // Looks up the hierarchy by key or by id; a projectId of -1 means none was given. If the id
    // matches no project, the projectKey parameter is used unchanged, so a bad id with a good key
    // still works.
    @GET
    @AnonymousAllowed
    public Response getComponentHierarchy(
            @DefaultValue("") @QueryParam("projectKey") String projectKey,
            @DefaultValue("-1") @QueryParam("projectId") long projectId,
            @DefaultValue("false") @QueryParam("allComponentsAreChildren") boolean allComponentsAreChildren
    ) {
        if (projectId != -1) {
            Project project = projectManager.getProjectObj(projectId);
            if (project != null)
                projectKey = project.getKey();
        }

        restHelper.requireBrowseProject(projectKey);
        Optional<ComponentHierarchy> rootSubcomponent = subcomponentsService.getComponentHierarchy(projectKey, allComponentsAreChildren);
        // A found hierarchy is wrapped in a one-element array, so the response body is a JSON
        // array even though there is at most one root.
        return (rootSubcomponent.isPresent()) ? Response.ok(new ComponentHierarchy[]{rootSubcomponent.get()}).build() : Response.status(Response.Status.NOT_FOUND).build();
    }

    // Inserts componentId, real or virtual as isVirtual says, under the parent and after
    // afterComponentId. An afterComponentId of -1 is the default when no sibling is given.
    @POST
    public Response addComponentToHierarchy(
            @DefaultValue("") @QueryParam("projectKey") String projectKey,
            @QueryParam("parentComponentId") long parentComponentId,
            @QueryParam("isParentVirtual") boolean isParentVirtual,
            @QueryParam("componentId") long componentId,
            @QueryParam("isVirtual") boolean isVirtual,
            @QueryParam("afterComponentId") @DefaultValue("-1") long afterComponentId,
            @QueryParam("isAfterComponentVirtual") @DefaultValue("false") boolean isAfterComponentVirtual
    ) {
        try {
            // The license is checked before admin rights, so an unlicensed call fails there
            // whatever the caller's rights.
            restHelper.checkLicense();
            restHelper.requireAdminProject(projectKey);

            Optional<ComponentHierarchy> newSubcomponent = subcomponentsService.addComponentToHierarchy(projectKey, parentComponentId, isParentVirtual, componentId, isVirtual, afterComponentId, isAfterComponentVirtual);
            return newSubcomponent.isPresent() ? Response.ok(newSubcomponent.get()).build() : Response.status(Response.Status.NOT_FOUND).entity(Errors.from("Can't find subcomponent")).build();
        } catch (IllegalArgumentException | EntityNotFoundException ex) {
            // Argument and lookup failures from the service become 400 with the raw message as
            // body, while an empty result becomes 404.
            return Response.status(Response.Status.BAD_REQUEST).entity(ex.getMessage()).build();
        }
    }

    // Deletes one hierarchy link by its id.
    @DELETE
    public Response deleteLink(
            @DefaultValue("-1") @QueryParam("linkId") int linkId
    ) {
        restHelper.checkLicense();

        // The link must be looked up first because the admin check needs the project that owns it.
        // An unknown linkId, including the default -1, gives 404.
        Optional<Subcomponent> subcomponent = subcomponentsService.getSubcomponentWithLinkId(linkId);
        if (subcomponent.isPresent()) {
            restHelper.requireAdminProjectById(subcomponent.get().getProjectId());
            Optional<ComponentHierarchy> hierarchy = subcomponentsService.deleteLink(linkId);
            // The body is the hierarchy the link belonged to, read after removal; an empty result
            // becomes 400.
            return hierarchy.isPresent() ? Response.ok(hierarchy.get()).build() : Response.status(Response.Status.BAD_REQUEST).entity(Errors.from("Can't delete:" + linkId)).build();
        }

        return Response.status(Response.Status.NOT_FOUND).build();
    }
}
