/*
 * Serves release notes as JSON over REST, for either a whole bundle or a single component/version
 * mapping. Each request loads its bundle or mapping and resolves the owning project. If the
 * current user may not browse that project, it answers 401 with an error body. Notes are built
 * from unlimited JQL searches run as the logged-in user for issues with a given fix version. Each
 * hit with a non-null issue type becomes an issue entry. NotFoundException maps to 404 and
 * SearchException to 400.
 */
package com.jalrivia.jira.versioning.releasenotes;

import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.bc.project.component.ProjectComponentManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.jql.builder.JqlClauseBuilder;
import com.atlassian.jira.jql.builder.JqlQueryBuilder;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.project.version.VersionManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.web.bean.PagerFilter;
import com.atlassian.query.Query;
import com.jalrivia.jira.versioning.Bundle;
import com.jalrivia.jira.versioning.BundleContentImp;
import com.jalrivia.jira.versioning.CmpVersionMapping;
import com.jalrivia.jira.versioning.CmpVersionMappingService;
import com.jalrivia.jira.versioning.Errors;
import com.jalrivia.jira.versioning.JiraVersionCompatibilitySupport;
import com.jalrivia.jira.versioning.NotFoundException;
import com.jalrivia.jira.versioning.bundles.BundleResource;
import com.jalrivia.jira.versioning.bundles.BundleService;
import com.jalrivia.jira.versioning.util.RESTHelper;

import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/releasenotes")
@Produces(MediaType.APPLICATION_JSON)
@Consumes({ MediaType.APPLICATION_JSON})
public class ReleaseNotesResource {
    private static final Logger log = LoggerFactory.getLogger(BundleResource.class);

    private final ProjectComponentManager projectComponentManager;

    private final VersionManager versionManager;

    private final RESTHelper restHelper;

    private final CmpVersionMappingService cmpVersionMappingService;

    private final BundleService bundleService;

    private final ProjectManager projectManager;

    private final JiraAuthenticationContext authenticationContext;

    private final JiraVersionCompatibilitySupport jiraVersionCompatibilitySupport;

    public ReleaseNotesResource(ProjectComponentManager projectComponentManager, VersionManager versionManager,
                                RESTHelper restHelper, CmpVersionMappingService cmpVersionMappingService,
                                BundleService bundleService, ProjectManager projectManager,
                                JiraAuthenticationContext authenticationContext,
                                JiraVersionCompatibilitySupport versionCompatibilitySupport
    ) {
        this.projectComponentManager = projectComponentManager;
        this.versionManager = versionManager;
        this.restHelper = restHelper;
        this.cmpVersionMappingService = cmpVersionMappingService;
        this.bundleService = bundleService;
        this.projectManager = projectManager;
        this.authenticationContext = authenticationContext;
        this.jiraVersionCompatibilitySupport = versionCompatibilitySupport;
    }

    // Returns a JSON array. It holds one entry for the bundle's own version, if that version
    // resolves, plus one entry per content row whose component and version both resolve. Because
    // the result is a HashSet, the order of array elements does not follow insertion order.
    @GET
    @Path("/bundle/{bundleId}")
    public Response getReleaseNotesForBundle(@PathParam("bundleId") int bundleId) {
        try {
            Set<ComponentVersionForReleaseNote> result = new HashSet<>();
            Bundle bundle = bundleService.getBundle(bundleId);
            Project project = projectManager.getProjectObj(bundle.getProjectId());
            // The permission check runs before any search, so an unauthorized caller triggers no
            // JQL queries.
            if (!restHelper.hasPermissionToBrowseProject(project)){
                return Response.status(Response.Status.UNAUTHORIZED).entity(Errors.from("You don't have permission to browse project")).build();
            }
            // Both helpers add to the same set: first the bundle's own version, then its component
            // contents.
            createReleaseNotesForBundleItself(bundle, result);
            createReleaseNotesForContentOfBundle(bundleId, result);

            return Response.ok(result).build();
        } catch (NotFoundException ex) {
            return Response.status(Response.Status.NOT_FOUND).entity(Errors.from(ex.getMessage())).build();
        } catch  (SearchException se) {
            return Response.status(Response.Status.BAD_REQUEST).entity(Errors.from(se.getMessage())).build();
        }
    }

    @GET
    @Path("/mapping/{mappingId}")
    public Response getReleaseNotesForComponentVersion(@PathParam("mappingId") int mappingId) {
        try {
            CmpVersionMapping mapping = cmpVersionMappingService.getMapping(mappingId);
            Project project = projectManager.getProjectObj(mapping.getProjectId());
            if (!restHelper.hasPermissionToBrowseProject(project)){
                return Response.status(Response.Status.UNAUTHORIZED).entity(Errors.from("You don't have permission to browse project")).build();
            }


            Optional<ComponentVersionForReleaseNote> componentVersionForReleaseNote = getComponentVersionReleaseNotes(mapping.getComponentId(), mapping.getVersionId());

            // An empty Optional means the mapped component or version no longer resolves. Throwing
            // here routes that case to the 404 handler below; for example, mapping 7 yields
            // "Specified component version is not valid:7".
            if (!componentVersionForReleaseNote.isPresent()) {
                throw new NotFoundException("Specified component version is not valid:" + mappingId);
            }

            return Response.ok(componentVersionForReleaseNote.get()).build();
        } catch (NotFoundException ex) {
            return Response.status(Response.Status.NOT_FOUND).entity(Errors.from(ex.getMessage())).build();
        } catch  (SearchException se) {
            return Response.status(Response.Status.BAD_REQUEST).entity(Errors.from(se.getMessage())).build();
        }
    }

    // Adds an entry only when the bundle has a positive version id. A null, zero or negative id
    // adds nothing. A version id that no longer resolves logs a warning and also adds nothing. The
    // entry reuses the bundle's id and name in its component fields.
    private void createReleaseNotesForBundleItself(Bundle bundle, Set<ComponentVersionForReleaseNote> result) throws SearchException {
        Long versionId = bundle.getVersionId();
        if (versionId!=null && versionId >0) {
            Version version = versionManager.getVersion(versionId);
            if  (version ==null) {
                log.warn("Can't find version: " + versionId);
                return;
            }
           ComponentVersionForReleaseNote componentVersionForReleaseNote = new ComponentVersionForReleaseNote(bundle.getID(), bundle.getBundleName(), versionId, version.getName());
            JqlClauseBuilder clauseBuilder = JqlQueryBuilder.newClauseBuilder();
            // issues fixed in the bundle's own version that have no component
            Query query = clauseBuilder.component().isEmpty().and().fixVersion(versionId).buildQuery();
            // The unlimited pager filter returns every match in one list rather than a single
            // page.
            List<Issue> issues = jiraVersionCompatibilitySupport.search(authenticationContext.getLoggedInUser(), query, PagerFilter.getUnlimitedFilter());
            addIssuesToComponentVersionReleaseNotes(componentVersionForReleaseNote, issues);
            result.add(componentVersionForReleaseNote);
        }
    }

    // Each content row of the bundle is looked up independently. Rows whose component or version
    // cannot be found produce an empty Optional and are silently left out of the result, apart
    // from the warning the lookup logs.
    private void createReleaseNotesForContentOfBundle(@PathParam("bundleId") int bundleId, Set<ComponentVersionForReleaseNote> result) throws SearchException {
        List<BundleContentImp> componentsOfBundle = bundleService.getComponentsOfBundle(bundleId);

        for (BundleContentImp bundleContent : componentsOfBundle) {
            Long componentId = bundleContent.getComponentId();
            Long versionId = bundleContent.getVersionId();
            Optional<ComponentVersionForReleaseNote> componentVersionForReleaseNote = getComponentVersionReleaseNotes(componentId, versionId);
            componentVersionForReleaseNote.ifPresent(result::add);
        }
    }

    // Both lookups run before the null check, so a missing component and a missing version are
    // reported by the same warning. The entry is filled with the issues found by the
    // component-and-fix-version search.
    private Optional<ComponentVersionForReleaseNote> getComponentVersionReleaseNotes(Long componentId, Long versionId) throws SearchException {
        ProjectComponent projectComponent = projectComponentManager.getProjectComponent(componentId);
        Version version = versionManager.getVersion(versionId);

        // Either lookup returning null ends the method with an empty Optional and runs no search.
        if  (projectComponent ==null || version ==null) {
            log.warn("Can't find component:" +  componentId + " or version: " + versionId);
            return Optional.empty();
        }

        ComponentVersionForReleaseNote componentVersionForReleaseNote = new ComponentVersionForReleaseNote(componentId, projectComponent.getName(), versionId, version.getName());
        List<Issue> issues = getSearchResult(componentId, versionId);
        addIssuesToComponentVersionReleaseNotes(componentVersionForReleaseNote, issues);
        return Optional.of(componentVersionForReleaseNote);
    }

    private List<Issue> getSearchResult(Long componentId, Long versionId) throws SearchException {
        JqlClauseBuilder clauseBuilder = JqlQueryBuilder.newClauseBuilder();
        // Equivalent to the JQL "component = componentId AND fixVersion = versionId". Only issues
        // carrying both match.
        Query query = clauseBuilder.component(componentId).and().fixVersion(versionId).buildQuery();
        return jiraVersionCompatibilitySupport.search(authenticationContext.getLoggedInUser(), query, PagerFilter.getUnlimitedFilter());
    }


    // Converts issues in search order. Any issue whose type is null is logged and skipped, so an
    // entry can list fewer issues than the search returned. For example, 5 hits with one typeless
    // issue give 4 entries.
    private void addIssuesToComponentVersionReleaseNotes(ComponentVersionForReleaseNote componentVersionForReleaseNote, List<Issue> issues) {
        for (Issue issue : issues) {
            IssueType issueType = issue.getIssueType();

            if  (issueType!=null) {
                IssueTypeForReleaseNote issueTypeForReleaseNote = new IssueTypeForReleaseNote(issueType.getId(), issueType.getName());
                IssueForReleaseNote issueForReleaseNote  = new IssueForReleaseNote(issueTypeForReleaseNote, issue.getKey(), issue.getSummary());
                componentVersionForReleaseNote.addIssue(issueForReleaseNote);
            } else {
                log.warn("Skipping issue with null issue type:" + issue.getKey());
            }

        }
    }

}
