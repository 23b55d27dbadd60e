/*
 * A JQL function that takes one project name and expands it to the ids of the real projects in
 * that project's subproject hierarchy. validate checks the argument count and resolves the name
 * through SubprojectsService. It gives the same not-found error for unknown names and for real
 * projects the user may not see. getValues resolves the name again, fetches the hierarchy below it
 * and walks it depth-first. It emits a query literal for each permitted real project; virtual
 * nodes are skipped, but their children are still visited.
 */
package com.jalrivia.jira.versioning.subprojects;

import com.atlassian.jira.JiraDataType;
import com.atlassian.jira.JiraDataTypes;
import com.atlassian.jira.jql.operand.QueryLiteral;
import com.atlassian.jira.jql.query.QueryCreationContext;
import com.atlassian.jira.plugin.jql.function.AbstractJqlFunction;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.MessageSet;
import com.atlassian.jira.util.MessageSetImpl;
import com.atlassian.query.clause.TerminalClause;
import com.atlassian.query.operand.FunctionOperand;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

public class SubprojectsOfJQLFunction extends AbstractJqlFunction {

    private final SubprojectsService subprojectsService;
    private final ProjectManager projectManager;


    public SubprojectsOfJQLFunction(SubprojectsService ss, ProjectManager pm) {
        subprojectsService = ss;
        projectManager = pm;
    }

    @Nonnull
    @Override
    public MessageSet validate(ApplicationUser user, @Nonnull FunctionOperand operand, @Nonnull TerminalClause clause) {
        MessageSet messages = new MessageSetImpl();
        List<String> args = operand.getArgs();
        // Zero arguments and several arguments both fail here, before any lookup is made.
        if (args.size() != 1) {
            messages.addErrorMessage(getI18n().getText("com.jalrivia.jira.subprojects-jql-function-expects-one-project-name"));
            return messages;
        } else {
            String projectName = args.get(0);
            // Null means the name matched neither a virtual nor a real project.
            Long projectId = subprojectsService.convertToVirtualOrRealProjectId(projectName);
            if (projectId == null) {
                addProjectNotFoundError(messages, projectName);
            } else if (projectId >= 10000L && !subprojectsService.hasPermissionForProject(projectManager.getProjectObj(projectId))) {
                // ids from 10000 up are real Jira projects; lower ids are virtual projects
                addProjectNotFoundError(messages, projectName);
            }
        }
        return messages;
    }

    /**
     * The not-found text is used for permission failures too, so the message does not show whether
     * a hidden project exists.
     */
    private void addProjectNotFoundError(MessageSet messages, String projectName) {
        messages.addErrorMessage(getI18n().getText("com.jalrivia.jira.project-does-not-exist", projectName));
    }

    @Nonnull
    @Override
    public List<QueryLiteral> getValues(@Nonnull QueryCreationContext queryCreationContext, @Nonnull FunctionOperand operand, @Nonnull TerminalClause terminalClause) {
        // Reads the first argument without checking the count; relies on validate having accepted
        // exactly one argument.
        String projectName = operand.getArgs().get(0);
        Long projectId = subprojectsService.convertToVirtualOrRealProjectId(projectName);
        ProjectHierarchy subprojectHierarchy = subprojectsService.getSubprojectHierarchyOf(projectId);
        List<QueryLiteral> out = new ArrayList<>();
        collectAccessibleProjects(operand, subprojectHierarchy, out);
        return out;
    }

    /**
     * Pre-order walk: a node's id goes in before its descendants' ids. For a visible chain A > B >
     * C the result is A, B, C.
     */
    private void collectAccessibleProjects(@Nonnull FunctionOperand operand, ProjectHierarchy ph, List<QueryLiteral> out) {
        // only real projects (id 10000 and up) can appear in query results
        if (ph.getProjectId() >= 10000L) {
            Project project = projectManager.getProjectObj(ph.getProjectId());
            if (subprojectsService.hasPermissionForProject(project)) {
                out.add(new QueryLiteral(operand, ph.getProjectId()));
            }
        }
        // Children are visited even when the parent is virtual or not permitted, so a hidden
        // parent does not hide visible subprojects.
        for (ProjectHierarchy subProject : ph.getChildren()) {
            collectAccessibleProjects(operand, subProject, out);
        }
    }

    @Override
    public int getMinimumNumberOfExpectedArguments() {
        return 1;
    }

    @Nonnull
    @Override
    public JiraDataType getDataType() {
        // Declares project ids as the value type, so Jira accepts the function in project clauses.
        return JiraDataTypes.PROJECT;
    }
}
