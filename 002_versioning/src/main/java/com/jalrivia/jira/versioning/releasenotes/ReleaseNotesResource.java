/*
 * Serves release notes under /releasenotes as JSON, grouping issues by component and fix version.
 * The bundle endpoint combines a note for the bundle's own version, which lists issues without a
 * component, with one note per component-version pair in the bundle. The mapping endpoint returns
 * the note for one mapping. Both check that the caller can browse the project, and they map
 * NotFoundException to 404 and SearchException to 400. Searches run as the logged-in user with no
 * paging limit.
 */
package com.jalrivia.jira.versioning.releasenotes;

import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.bc.project.component.ProjectComponentManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.search.SearchException;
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
import javax.ws.rs.core.Response.Status;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path ( "/releasenotes" )
@Produces({MediaType.APPLICATION_JSON})
@Consumes({MediaType.APPLICATION_JSON})
public class ReleaseNotesResource {
	
	
	
	private static final Logger logger = LoggerFactory.getLogger(BundleResource.class);

	private final ProjectComponentManager projectComponentManager;
	private final VersionManager versionManager;
	private final RESTHelper restHelper;
	
	private final CmpVersionMappingService mappingService;

	private final BundleService bundleService;
	
	private final ProjectManager projectManager;

	private final JiraAuthenticationContext authenticationContext;

	private final JiraVersionCompatibilitySupport compatibilitySupport;

	public ReleaseNotesResource(ProjectComponentManager projectComponentManager, VersionManager versionManager,
			RESTHelper restHelper, CmpVersionMappingService mappingService,
			BundleService bundleService, ProjectManager projectManager, JiraAuthenticationContext authenticationContext,
			JiraVersionCompatibilitySupport compatibilitySupport) {
		super();
		this.projectComponentManager = projectComponentManager;
		this.versionManager = versionManager;
		this.restHelper = restHelper;
		this.mappingService = mappingService;
		this.bundleService = bundleService;
		this.projectManager = projectManager;
		this.authenticationContext = authenticationContext;
		this.compatibilitySupport = compatibilitySupport;
	}
	
	@GET
	@Path ( "/bundle/{bundleId}") 
	public Response getBundleReleaseNotes(@PathParam("bundleId") int bundleId) {
		try {
			// The note class does not override equals, so this set merges no notes by content, and
			// its JSON order follows hash iteration order rather than insertion order.
			Set<ComponentVersionForReleaseNote> releaseNotes = new HashSet<ComponentVersionForReleaseNote>();
            Bundle bundle = bundleService.getBundle(bundleId);
            Project project = projectManager.getProjectObj(bundle.getProjectId());
            if (!restHelper.canBrowseProject(project)) {
            	 // A caller who cannot browse the project gets 401 with a message and no notes.
            	 return Response.status(Status.UNAUTHORIZED).entity(Errors.from("You don't have permission to browse project")).build();
            }
            addBundleIssues(bundle, releaseNotes);
            addBundleComponentNotes(bundleId, releaseNotes);

			return Response.ok(releaseNotes).build();
		} catch (NotFoundException e) {
            return Response.status(Status.NOT_FOUND).entity(Errors.from(e.getMessage())).build();
		} catch (SearchException e) {
			return Response.status(Status.BAD_REQUEST).entity(Errors.from(e.getMessage())).build();
		}
	}

	@GET
	@Path ( "/mapping/{mappingId}")
	public Response getMappingReleaseNotes(@PathParam("mappingId") int mappingId) {
		try {
			CmpVersionMapping mapping = mappingService.getMapping(mappingId);
			// The mapping's own project drives the permission check, so a mapping in an
			// unbrowsable project returns 401.
			Project project = projectManager.getProjectObj(mapping.getProjectId());
            if (!restHelper.canBrowseProject(project)) {
            	 return Response.status(Status.UNAUTHORIZED).entity(Errors.from("You don't have permission to browse project")).build();
            }
            Optional<ComponentVersionForReleaseNote> result =
                    buildComponentVersionNote(mapping.getComponentId(), mapping.getVersionId());
            if (!result.isPresent()) {
				// A mapping whose component or version no longer exists becomes this exception,
				// which the catch below turns into 404.
				throw new NotFoundException("Specified component version is not valid:" + mappingId);
			}

			return Response.ok(result.get()).build();
		} catch (NotFoundException e) {
            return Response.status(Status.NOT_FOUND).entity(Errors.from(e.getMessage())).build();
		} catch (SearchException e) {
			return Response.status(Status.BAD_REQUEST).entity(Errors.from(e.getMessage())).build();
		}
	}

	// Adds a note only when the bundle has a positive version id; a version id that resolves to no
	// version logs a warning and adds nothing. The query "component is EMPTY and fixVersion = id"
	// leaves issues with components to the per-component notes.
	private void addBundleIssues(Bundle bundle, Set<ComponentVersionForReleaseNote> releaseNotes)
			throws SearchException {
		Long versionId = bundle.getVersionId();
		if (versionId != null && versionId > 0) {
			Version version = versionManager.getVersion(versionId);
			if (version == null) {
				logger.warn("Can't find version: " + versionId);
				return;
			}
			ComponentVersionForReleaseNote note = new ComponentVersionForReleaseNote(bundle
					.getID(), bundle.getBundleName(), versionId, version.getName());
			Query query = JqlQueryBuilder.newClauseBuilder().component().isEmpty().and()
					.fixVersion(versionId).buildQuery();
			addIssuesToNote(note,
					compatibilitySupport.searchIssues(authenticationContext.getLoggedInUser(),
							query, PagerFilter.getUnlimitedFilter()));
			releaseNotes.add(note);
		}
	}

	private void addBundleComponentNotes(@PathParam("bundleId") int bundleId,
										 Set<ComponentVersionForReleaseNote> releaseNotes) throws SearchException {
		// Each bundle content entry yields one note, and entries whose component or version is
		// gone are skipped after the warning logged in buildComponentVersionNote.
		List<BundleContentImp> content = bundleService.getComponentsOfBundle(bundleId);
		for (BundleContentImp c : content) {
			Optional<ComponentVersionForReleaseNote> note =
					buildComponentVersionNote(c.getComponentId(), c.getVersionId());
			if (note.isPresent()) {
				releaseNotes.add(note.get());
			}
		}
	}

	// Needs both the component and the version to exist, so it returns empty when either one is
	// gone. For example, component 5 with a deleted version 12 gives empty.
	private Optional<ComponentVersionForReleaseNote> buildComponentVersionNote(Long componentId, Long versionId)
			throws SearchException {
		ProjectComponent component = projectComponentManager.getProjectComponent(componentId);
		Version version = versionManager.getVersion(versionId);

		if (component != null && version != null) {
            ComponentVersionForReleaseNote note = new ComponentVersionForReleaseNote(componentId, component.getName(),
                    versionId, version.getName());
			List<Issue> issues = findComponentIssues(componentId, versionId);
            addIssuesToNote(note, issues);

            return Optional.of(note);
		}

        logger.warn("Can't find component:" + componentId + " or version: " + versionId);
		return Optional.empty();
	}

	private List<Issue> findComponentIssues(Long componentId, Long versionId) throws SearchException {
		// Matches only fix versions; issues that name the version only as an affected version are
		// not listed.
		Query query = JqlQueryBuilder.newClauseBuilder().component(componentId).and().fixVersion(versionId).buildQuery();
		return compatibilitySupport.searchIssues(authenticationContext.getLoggedInUser(),
				 query, PagerFilter.getUnlimitedFilter());
	}

	// Issues are added in search result order; those with no issue type are skipped with a
	// warning. The rest contribute their type id and name, key and summary.
	private void addIssuesToNote(ComponentVersionForReleaseNote note, List<Issue> issues) {
		for (Issue issue : issues) {
			IssueType issueType = issue.getIssueType();
		    if (issueType != null) {
				IssueTypeForReleaseNote i = new IssueTypeForReleaseNote(issueType.getId(), issueType.getName());
				note.addIssue(new IssueForReleaseNote(i, issue.getKey(), issue.getSummary()));
			} else {
				logger.warn("Skipping issue with null issue type:" + issue.getKey());
			}
		}
	}
}
