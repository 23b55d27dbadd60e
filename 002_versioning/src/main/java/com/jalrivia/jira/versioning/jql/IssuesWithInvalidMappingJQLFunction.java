/*
 * Implements a JQL function that takes one or more project keys or numeric ids and yields the ids
 * of issues whose fix or affected versions lack a valid mapping. validate reports each argument
 * that resolves to no project, or to one the user cannot browse. getValues resolves the arguments
 * again, searches those projects for issues with any version, and keeps each issue that
 * areVersionsMapped rejects. Issues with components need a component-version mapping for every
 * pair, while issues without components need each version to be some bundle's version.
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
import com.jalrivia.jira.versioning.CmpVersionMappingService;
import com.jalrivia.jira.versioning.JiraVersionCompatibilitySupport;
import com.jalrivia.jira.versioning.bundles.BundleService;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IssuesWithInvalidMappingJQLFunction extends AbstractJqlFunction {

    private static final Logger logger = LoggerFactory.getLogger(IssuesWithInvalidMappingJQLFunction.class);

    /**
     * Used both to resolve projects from arguments and to look up component-version mappings.
     */
    private final CmpVersionMappingService mappingService;

    private final BundleService bundleService;
    private final PermissionManager permissionManager;
    private final IssueManager issueManager;

    private final JiraVersionCompatibilitySupport compatibilitySupport;

    public IssuesWithInvalidMappingJQLFunction(CmpVersionMappingService mappingService,
                                               BundleService bundleService, PermissionManager permissionManager,
                                               IssueManager issueManager,
                                               JiraVersionCompatibilitySupport compatibilitySupport) {
        this.mappingService = mappingService;
        this.bundleService = bundleService;
        this.permissionManager = permissionManager;
        this.issueManager = issueManager;
        this.compatibilitySupport = compatibilitySupport;
    }

    @Nonnull
    @Override
    public MessageSet validate(ApplicationUser applicationUser, @Nonnull FunctionOperand functionOperand,
                               @Nonnull TerminalClause terminalClause) {
        MessageSet messages = new MessageSetImpl();
        List<String> projects = functionOperand.getArgs();
        // An empty argument list only adds an error here; the loop below then does nothing.
        if (projects.size() == 0) {
            messages.addErrorMessage(getI18n().getText("com.jalrivia.jira.versioning.project-key-expected"));
        }
        for (String projectKey : projects) {
            Project project = findProject(projectKey);
            if (project == null) {
                // Unknown projects and projects the user cannot browse get the same message, so
                // the two cases cannot be told apart from the result.
                messages.addErrorMessage(getI18n().getText("error.unknown-project.label", projectKey));
            } else if (!permissionManager.hasPermission(ProjectPermissions.BROWSE_PROJECTS, project, applicationUser)) {
                messages.addErrorMessage(getI18n().getText("error.unknown-project.label", projectKey));
            }
        }
        return messages;
    }

    /**
     * Tries the argument as a project key first and only then as a numeric id, so "10000" still
     * resolves by id when no project has that key. A non-numeric argument that is not a key yields
     * null, as does an id with no project.
     */
    private Project findProject(final String projectKey) {
        Project project = mappingService.getProject(projectKey);
        if (project == null) {
            try {
                long id = Long.parseLong(projectKey);
                project = mappingService.getProject(id);
            } catch (NumberFormatException nfe) {
                return null;
            }
        }
        return project;
    }

    @Nonnull
    @Override
    public List<QueryLiteral> getValues(@Nonnull QueryCreationContext queryCreationContext,
                                        @Nonnull FunctionOperand functionOperand, @Nonnull TerminalClause terminalClause) {
        return findIssuesWithInvalidMapping(queryCreationContext, functionOperand);
    }

    private List<QueryLiteral> findIssuesWithInvalidMapping(QueryCreationContext queryCreationContext,
                                                            FunctionOperand functionOperand) {
        final List<QueryLiteral> literals = new LinkedList<>();
        JqlQueryBuilder builder = JqlQueryBuilder.newBuilder();
        try {
            List<String> projectKeys = new LinkedList<>();
            for (String projectKey : functionOperand.getArgs()) {
                Project project = findProject(projectKey);
                if (project == null) {
                    // A single unresolved argument makes the whole function match nothing, not
                    // just skip that project.
                    return literals;
                }
                projectKeys.add(project.getKey());
            }

            // Builds "project in (keys) and (affectedVersion is not empty or fixVersion is not
            // empty)"; issues with no versions at all are never checked and never match.
            Query query =
                    builder.where().project(projectKeys.toArray(new String[0])).and().sub().not().affectedVersionIsEmpty().or().not()
                            .fixVersionIsEmpty().endsub().buildQuery();

            // Runs as the querying user with no paging limit, so only issues that user can see are
            // checked, and every match is loaded before filtering.
            List<Issue> issues = compatibilitySupport.searchIssues(queryCreationContext.getApplicationUser(), query,
                    PagerFilter.getUnlimitedFilter());
            for (Issue issue : issues) {
                final Collection<ProjectComponent> components = issue.getComponents();
                boolean hasCorrectMapping = areVersionsMapped(issue.getFixVersions(), components, issue.getKey());
                if (hasCorrectMapping) {
                    // Affected versions are checked only when the fix versions passed, so one
                    // failing list is enough to mark the issue.
                    hasCorrectMapping =
                            areVersionsMapped(issue.getAffectedVersions(), components, issue.getKey());
                }
                if (!hasCorrectMapping) {
                    // Each literal carries the issue id, which fits the ISSUE data type this
                    // function declares.
                    literals.add(new QueryLiteral(functionOperand, issue.getId()));
                }
            }
        } catch (SearchException e) {
            // getValues cannot declare SearchException, so the search failure is rethrown
            // unchecked.
            throw new RuntimeException(e);
        }

        return literals;
    }

    /**
     * Returns true when versions is empty. For example, with components A and B and fix version
     * 1.0, a missing mapping for B and 1.0 returns false at once.
     */
    private boolean areVersionsMapped(Collection<Version> versions, Collection<ProjectComponent> components,
                                      String issueKey) {
        for (Version v : versions) {
            if (components == null || components.size() == 0) {
                // With no components, the issue is fetched again by key to get its project, and
                // the project's bundles are loaded for each version.
                MutableIssue mutableIssue = issueManager.getIssueByCurrentKey(issueKey);
                List<BundleImp> allBundles = bundleService.getAllBundles(mutableIssue.getProjectId());
                boolean found = false;
                for (BundleImp b : allBundles) {
                    // Bundles may have no version id, so null is checked first; the loop keeps
                    // scanning after a match.
                    if (b.getVersionId() != null && b.getVersionId().equals(v.getId())) {
                        found = true;
                    }
                }
                if (!found) {
                    return false;
                }
            } else {
                for (ProjectComponent c : components) {
                    if (mappingService.getMapping(c.getId(), v.getId()) == null) {
                        return false;
                    }
                }
            }
        }

        return true;
    }

    @Override
    public int getMinimumNumberOfExpectedArguments() {
        // At least one project argument is required.
        return 1;
    }

    @Nonnull
    @Override
    public JiraDataType getDataType() {
        return JiraDataTypes.ISSUE;
    }

}
