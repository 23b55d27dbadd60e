/*
 * Provides a JQL function that takes one project key, name or id and expands it into the project
 * ids of that project's subproject hierarchy. validate rejects a wrong argument count and any
 * project that is unknown or not permitted, and getValues resolves the argument the same way,
 * fetches the hierarchy and walks it depth-first. Only ids of 10000 or more are looked up as Jira
 * projects and emitted, and only when the user has permission; lower ids are still walked for
 * their children.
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

public class SubprojectsOfJQLFunction extends AbstractJqlFunction
{
    private final SubprojectsService subprojectsService;
    private final ProjectManager projectManager;

    public SubprojectsOfJQLFunction(SubprojectsService subprojectsService, ProjectManager projectManager)
    {
        this.subprojectsService = subprojectsService;
        this.projectManager = projectManager;
    }

    @Nonnull
    @Override
    public MessageSet validate(ApplicationUser applicationUser, @Nonnull FunctionOperand functionOperand, @Nonnull TerminalClause terminalClause)
    {
        MessageSet messages = new MessageSetImpl();
        List<String> args = functionOperand.getArgs();
        // Zero arguments and two or more arguments both produce the same single error.
        if (args.size()!=1)
        {
            messages.addErrorMessage( getI18n().getText("com.jalrivia.jira.subprojects-jql-function-expects-one-project-name") );
        }
        else 
        {
            String projectKeyOrNameOrId = args.get(0);
            // A null result means the argument matched no virtual or real project.
            Long projectId = subprojectsService.convertToVirtualOrRealProjectId(projectKeyOrNameOrId);
            if (projectId == null)
            {
                addProjectDoesNotExistMessage(messages,projectKeyOrNameOrId);
            }
            else if (projectId>=10000 && !subprojectsService.hasPermissionForProject(projectManager.getProjectObj(projectId)))
            {
                addProjectDoesNotExistMessage(messages,projectKeyOrNameOrId);
            }
        }


        return messages;
    }

    private void addProjectDoesNotExistMessage(MessageSet messages, String projectKeyOrNameOrId)
    {
        messages.addErrorMessage( getI18n().getText("com.jalrivia.jira.project-does-not-exist",projectKeyOrNameOrId) );
    }

    @Nonnull
    @Override
    public List<QueryLiteral> getValues(@Nonnull QueryCreationContext queryCreationContext, @Nonnull FunctionOperand functionOperand, @Nonnull TerminalClause terminalClause)
    {
        List<String> args = functionOperand.getArgs();
        // Only the first argument is used, since validate accepts exactly one.
        String projectNameOrId = args.get(0);

        Long projectId = subprojectsService.convertToVirtualOrRealProjectId(projectNameOrId);
        ProjectHierarchy projectHierarchy = subprojectsService.getSubprojectHierarchyOf(projectId);

        List<QueryLiteral> result = new ArrayList<>();
        addProjectLiterals(functionOperand, projectHierarchy,result);
        return result;
    }

    private void addProjectLiterals(@Nonnull FunctionOperand functionOperand, ProjectHierarchy projectHierarchy, List<QueryLiteral> result)
    {
        // Take a root with id 5 and children 10100 and 10200, where the user may access only
        // 10100: the root is skipped, and the result is the single literal 10100.
        if (projectHierarchy.getProjectId()>=10000)
        {
            Project project = projectManager.getProjectObj(projectHierarchy.getProjectId());
            if (subprojectsService.hasPermissionForProject(project)) {
                QueryLiteral queryLiteral = new QueryLiteral(functionOperand, projectHierarchy.getProjectId());
                result.add(queryLiteral);
            }
        }
        // Children are visited in TreeSet order, so literals come out in preorder, sorted by each
        // node's order field.
        for (ProjectHierarchy child : projectHierarchy.getChildren())
        {
            addProjectLiterals(functionOperand,child,result);
        }
    }


    @Override
    public int getMinimumNumberOfExpectedArguments()
    {
        // The framework is told to expect at least one argument, and validate also rejects more
        // than one.
        return 1;
    }

    @Nonnull
    @Override
    public JiraDataType getDataType()
    {
        // The values are typed as projects, so the function's results are matched as project ids.
        return JiraDataTypes.PROJECT;
    }

}
