/*
 * Implements a JQL function that turns a bundle, given by numeric id or by name, into the ids of
 * the components that bundle contains, so a query can match issues by component. validate only
 * checks that a non-blank first argument exists. getValues resolves the argument through
 * getBundles, skips each bundle whose project cannot be found or that the logged-in user may
 * neither administer nor browse, and emits one component literal per bundle content entry.
 */
package com.jalrivia.jira.versioning.bundles;

import com.atlassian.jira.JiraDataType;
import com.atlassian.jira.JiraDataTypes;
import com.atlassian.jira.jql.operand.QueryLiteral;
import com.atlassian.jira.jql.query.QueryCreationContext;
import com.atlassian.jira.plugin.jql.function.AbstractJqlFunction;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.MessageSet;
import com.atlassian.jira.util.MessageSetImpl;
import com.atlassian.query.clause.TerminalClause;
import com.atlassian.query.operand.FunctionOperand;
import com.jalrivia.jira.versioning.Bundle;
import com.jalrivia.jira.versioning.BundleContentImp;
import com.jalrivia.jira.versioning.NotFoundException;
import com.jalrivia.jira.versioning.util.RESTHelper;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import javax.annotation.Nonnull;

public class ComponentOfBundleJQLFunction extends AbstractJqlFunction {

    private final BundleService bundleService;

    private final ProjectManager projectManager;
    private final JiraAuthenticationContext authenticationContext;
    private final RESTHelper restHelper;

    public ComponentOfBundleJQLFunction(BundleService bundleService,
                                        ProjectManager projectManager,
                                        JiraAuthenticationContext authenticationContext, RESTHelper restHelper) {
        this.bundleService = bundleService;
        this.projectManager = projectManager;
        this.authenticationContext = authenticationContext;
        this.restHelper = restHelper;
    }

    @Nonnull
    @Override
    public MessageSet validate(ApplicationUser user, @Nonnull FunctionOperand functionOperand, @Nonnull TerminalClause terminalClause) {
        final MessageSet messages = new MessageSetImpl();
        final List<String> args = functionOperand.getArgs();
        // Rejects both a missing argument and one that is only whitespace, e.g.
        // componentOfBundle(" ") yields the error message.
        if (args.isEmpty() || args.get(0).trim().length() == 0)
        {
            messages.addErrorMessage(getI18n().getText("com.jalrivia.jira.subcomponents.componentOfBundle-jql-function-expects-a-bundle-name"));
        }
        return messages;
    }

    @Nonnull
    @Override
    public List<QueryLiteral> getValues(@Nonnull QueryCreationContext queryCreationContext, @Nonnull FunctionOperand functionOperand, @Nonnull TerminalClause terminalClause) {
        final List<String> args = functionOperand.getArgs();
        // Returns no values instead of failing when there are no arguments, so the later
        // args.get(0) is never reached with an empty list.
        if (args.isEmpty())
            return Collections.emptyList();

        // Only the first argument is used; any further arguments are ignored.
        final Bundle[] bundles = getBundles(args);
        final List<QueryLiteral> literals = new LinkedList<>();

        for (Bundle bundle : bundles) {
            final Long projectId = bundle.getProjectId();
            Project projectObj = projectManager.getProjectObj(projectId);
            // A bundle whose project id no longer resolves to a project adds nothing to the
            // result.
            if (projectObj != null) {

                // Permission is checked per bundle against the user from the authentication
                // context, not the query creation context.
                final boolean hasPermission = restHelper.hasPermissionToAdministerOrBrowseProject(projectObj, authenticationContext.getLoggedInUser());
                if (hasPermission) {
                    final List<BundleContentImp> componentsOfBundle = bundleService.getComponentsOfBundle(bundle.getID());

                    for (BundleContentImp bundleContentImp : componentsOfBundle) {
                        // When several bundles share a name, each bundle's components are appended
                        // in turn, so the same component id can appear more than once.
                        literals.add(
                                new QueryLiteral(functionOperand, bundleContentImp.getComponentId())
                        );
                    }
                }
            }

        }

        return literals;
    }

    private Bundle[] getBundles(List<String> args) {
        final String firstArgument = args.get(0);
        try {
            // The argument is tried as an id first: for "42", bundle 42 is used if it exists; if
            // parsing fails or no such bundle exists, the name lookup runs, so a bundle named "42"
            // is found only when there is no bundle with id 42.
            int bundleId = Integer.parseInt(firstArgument, 10);
            Bundle bundle= bundleService.getBundle(bundleId);

            return new Bundle[] { bundle };
        } catch (NumberFormatException|NotFoundException e) {
            return bundleService.getBundlesWithName(firstArgument);
        }
    }

    @Override
    public int getMinimumNumberOfExpectedArguments() {
        return 1;
    }

    @Nonnull
    @Override
    public JiraDataType getDataType() {
        // Declaring COMPONENT lets the function stand where component values are expected, e.g.
        // "component in componentOfBundle(...)".
        return JiraDataTypes.COMPONENT;
    }
}
