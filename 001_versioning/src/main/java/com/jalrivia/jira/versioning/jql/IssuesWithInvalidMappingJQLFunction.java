/*
 * A JQL function that takes project keys or ids and returns the ids of issues whose versions break
 * the component-to-version mapping. The validate method checks that each argument names a project
 * the user may browse. The getValues method searches those projects for issues that have a fix or
 * affects version. It then tests each issue's versions against the mapping service, or against the
 * project's bundles when the issue has no components.
 */
package com.jalrivia.jira.versioning.jql;

import com.atlassian.jira.JiraDataType;
import com.atlassian.jira.JiraDataTypes;
import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.jql.builder.JqlQueryBuilder;
import com.atlassian.jira.jql.operand.QueryLiteral;
import com.atlassian.jira.jql.query.QueryCreationContext;
import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.plugin.jql.function.AbstractJqlFunction;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.MessageSet;
import com.atlassian.jira.util.MessageSetImpl;
import com.atlassian.jira.web.bean.PagerFilter;
import com.atlassian.query.Query;
import com.atlassian.query.clause.TerminalClause;
import com.atlassian.query.operand.FunctionOperand;
import com.jalrivia.jira.versioning.BundleImp;
import com.jalrivia.jira.versioning.CmpVersionMapping;
import com.jalrivia.jira.versioning.CmpVersionMappingService;
import com.jalrivia.jira.versioning.JiraVersionCompatibilitySupport;
import com.jalrivia.jira.versioning.bundles.BundleService;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * JQL Function for getting all issues accross a specified project that are not conforming to the version/component mapping
 */
public class IssuesWithInvalidMappingJQLFunction extends AbstractJqlFunction {
    private static final Logger log = LoggerFactory.getLogger(IssuesWithInvalidMappingJQLFunction.class);

    private final CmpVersionMappingService cmpVersionMappingService;
    private final BundleService bundleService;
    private final PermissionManager permissionManager;
    private final IssueManager issueManager;
    private final JiraVersionCompatibilitySupport jiraVersionCompatibilitySupport;



    /**
     * All collaborators are injected. The mapping and bundle services decide validity, and the
     * compatibility support runs the search.
     */
    public IssuesWithInvalidMappingJQLFunction(final CmpVersionMappingService cmpVersionMappingService, final BundleService bundleService, final PermissionManager permissionManager, final IssueManager issueManager, final JiraVersionCompatibilitySupport jiraVersionCompatibilitySupport) {
        this.cmpVersionMappingService = cmpVersionMappingService;
        this.bundleService = bundleService;
        this.permissionManager = permissionManager;
        this.issueManager = issueManager;
        this.jiraVersionCompatibilitySupport = jiraVersionCompatibilitySupport;
    }

    @Nonnull
    @Override
    public MessageSet validate(final ApplicationUser user, @Nonnull final FunctionOperand operand, @Nonnull final TerminalClause terminalClause) {
        final MessageSet messageSet = new MessageSetImpl();
        final List<String> args = operand.getArgs();
        // An empty argument list is reported, though the loop below then adds nothing.
        if (args.size() == 0) {
            messageSet.addErrorMessage(getI18n().getText("com.jalrivia.jira.versioning.project-key-expected"));
        }

        for (final String projectKeyOrId : args) {
            final Project project = getProject(projectKeyOrId);
            if (project == null) {
                messageSet.addErrorMessage(getI18n().getText("error.unknown-project.label", projectKeyOrId));
            }
            else {
                // A project the user cannot browse gets the same unknown-project message as a
                // missing one, so the two cases look alike to the caller.
                boolean hasPermission = permissionManager.hasPermission(ProjectPermissions.BROWSE_PROJECTS, project, user);
                if (!hasPermission) {
                    messageSet.addErrorMessage(getI18n().getText("error.unknown-project.label", projectKeyOrId));
                }
            }
        }
        return messageSet;
    }

    /**
     * Get the project according to either the given id or project key.
     *
     * @param projectKeyOrId a project key or id
     * @return the project, or null if none was found.
     */
    private Project getProject(final String projectKeyOrId) {
        // The argument is tried as a project key first. Only if that fails is it parsed as a
        // numeric id, and a non-numeric argument that matches no key gives null.
        Project project = cmpVersionMappingService.getProject(projectKeyOrId);
        if (project == null) {
            try {
                final long projectId = Long.parseLong(projectKeyOrId);
                project = cmpVersionMappingService.getProject(projectId);
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return project;
    }

    @Nonnull
    @Override
    public List<QueryLiteral> getValues(@Nonnull final QueryCreationContext queryCreationContext, @Nonnull final FunctionOperand operand, @Nonnull final TerminalClause terminalClause) {
        return getValuesImp(queryCreationContext, operand);
    }

    /**
     * If any argument fails to resolve to a project, an empty list is returned at once, even when
     * other arguments were valid.
     */
    private List<QueryLiteral> getValuesImp(final QueryCreationContext queryCreationContext, final FunctionOperand operand) {
        final List<QueryLiteral> literals = new LinkedList<QueryLiteral>();
        final JqlQueryBuilder clauseBuilder = JqlQueryBuilder.newBuilder();
        try {
            final List<String> projectKeys = new LinkedList<String>();
            for (final String projectKeyOrId : operand.getArgs()) {
                final Project project = getProject(projectKeyOrId);
                if (project == null) {
                    return literals;
                }
                projectKeys.add(project.getKey());
            }
            // Selects issues in the given projects that have at least one affects version or fix
            // version. Issues with neither are never examined.
            final Query query = clauseBuilder.where().project(projectKeys.toArray(new String[0])).and().sub().not().affectedVersionIsEmpty().or().not().fixVersionIsEmpty().endsub().buildQuery();
            // The unlimited pager loads every matching issue in one call, so the cost grows with
            // the number of issues in the projects.
            final List<Issue> issues = jiraVersionCompatibilitySupport.search(queryCreationContext.getApplicationUser(), query, PagerFilter.getUnlimitedFilter());
            for (final Issue issue :issues) {
                final Collection<ProjectComponent> components = issue.getComponents();
                final Collection<Version> fixVersions = issue.getFixVersions();
                // Fix versions are checked first, and affects versions only if the fix versions
                // pass. A single failing version marks the issue.
                boolean issueHasCorrectVersion = issueHasCorrectVersion(fixVersions, components, issue.getKey());
                if (issueHasCorrectVersion) {
                    final Collection<Version> affectsVersions = issue.getAffectedVersions();
                    issueHasCorrectVersion = issueHasCorrectVersion(affectsVersions, components, issue.getKey());
                }
                if (!issueHasCorrectVersion) {
                    // The literal carries the issue id, matching the ISSUE data type declared
                    // below.
                    literals.add(new QueryLiteral(operand, issue.getId()));
                }
            }
        } catch (final SearchException e) {
            // SearchException is checked, so it is wrapped in an unchecked exception to fit the
            // getValues signature.
            throw new RuntimeException(e);
        }
        return literals;
    }

    /**
     * Returns true when every version is valid, and true for an empty version collection. A
     * version is valid in one of two ways. With components, every component must have a mapping to
     * it: components A and B with version 2.0, where only (A, 2.0) is mapped, gives false. Without
     * components, some bundle of the issue's project must point at that version's id.
     */
    private boolean issueHasCorrectVersion(final Collection<Version> versions, final Collection<ProjectComponent> components, final String issueKey) {
        for (final Version version : versions) {
            if (components == null || components.size() == 0) {
                // The issue is looked up again by key to get its project id, and this is repeated
                // for each version in the loop.
                final MutableIssue issue = issueManager.getIssueByCurrentKey(issueKey);
                final List<BundleImp> bundles = bundleService.getAllBundles(issue.getProjectId());
                boolean foundValidBundleVersion = false;
                for (final BundleImp bundle : bundles) {
                    // Bundles without a version id are skipped. The loop keeps going after a match
                    // but does not change the result.
                    if (bundle.getVersionId() != null && bundle.getVersionId().equals(version.getId())) {
                        foundValidBundleVersion = true;
                    }
                }
                if (!foundValidBundleVersion) {
                    return false;
                }
            } else {
                for (final ProjectComponent component : components) {
                    CmpVersionMapping mapping = cmpVersionMappingService.getMapping(component.getId(), version.getId());
                    if (mapping == null) {
                        return false;
                    }
                }
            }
        }

        return true;
    }

    /**
     * At least one project argument is required.
     */
    @Override
    public int getMinimumNumberOfExpectedArguments() {
        return 1;
    }

    @Nonnull
    @Override
    public JiraDataType getDataType() {
        return JiraDataTypes.ISSUE;
    }
}
