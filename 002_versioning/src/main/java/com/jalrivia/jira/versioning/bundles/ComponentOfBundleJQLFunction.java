/*
 * Implements a JQL function that turns a bundle id or name into the ids of the components that
 * bundle contains. validate only requires a non-blank first argument. At query time the argument
 * is tried as an id and then as a name. Bundles in projects the logged-in user cannot manage are
 * skipped, and each remaining bundle contributes one component literal per content entry. Because
 * the data type is COMPONENT, the literals match component clauses.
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
    private final JiraAuthenticationContext authContext;
    private final RESTHelper restHelper;

    public ComponentOfBundleJQLFunction(BundleService bundleService, ProjectManager projectManager,
                                        JiraAuthenticationContext authContext, RESTHelper restHelper) {
        this.bundleService = bundleService;
        this.projectManager = projectManager;
        this.authContext = authContext;
        this.restHelper = restHelper;
    }

    @Nonnull
    public MessageSet validate(ApplicationUser applicationUser, @Nonnull FunctionOperand functionOperand, @Nonnull TerminalClause terminalClause) {
        MessageSet messages = new MessageSetImpl();
        List<String> args = functionOperand.getArgs();
        // A missing or whitespace-only first argument produces the i18n error; any extra arguments
        // are not checked.
        if (args.isEmpty() || args.get(0).trim().length() == 0)
            messages.addErrorMessage(getI18n().getText("com.jalrivia.jira.subcomponents.componentOfBundle-jql-function-expects-a-bundle-name"));
        return messages;
    }

    @Nonnull
    public List<QueryLiteral> getValues(@Nonnull QueryCreationContext context, @Nonnull FunctionOperand operand, @Nonnull TerminalClause terminalClause) {
        List<String> args = operand.getArgs();
        if (args.isEmpty())
            return Collections.emptyList();
        Bundle[] bundles = findBundles(args);
        List<QueryLiteral> result = new LinkedList<>();
        for (Bundle b : bundles) {
            Long projectId = b.getProjectId();
            Project p = this.projectManager.getProjectObj(projectId);
            // Bundles whose project is missing, or which the logged-in user cannot manage, are
            // skipped silently instead of failing the query.
            if (p == null || !this.restHelper.canManageProject(p, this.authContext.getLoggedInUser()))
                continue;
            for (BundleContentImp content : this.bundleService.getComponentsOfBundle(b.getID())) {
                QueryLiteral literal = new QueryLiteral(operand, content.getComponentId());
                result.add(literal);
            }
        }
        return result;
    }

    // The argument is treated as a bundle id first, then as a bundle name.
    private Bundle[] findBundles(List<String> args) {
        // Example: "42" parses, and if bundle 42 exists only that bundle is returned. If it does
        // not exist, the NotFoundException sends the lookup to a name search for "42". A value
        // such as "abc" fails to parse and goes straight to the name search.
        String nameOrId = args.get(0);
        try {
            int bundleId = Integer.parseInt(nameOrId, 10);
            Bundle b = this.bundleService.getBundle(bundleId);
            return new Bundle[]{b};
        } catch (NumberFormatException | NotFoundException e) {
            return this.bundleService.getBundlesWithName(nameOrId);
        }
    }

    /**
     * Consistent with validate and findBundles, which both need the first argument.
     */
    public int getMinimumNumberOfExpectedArguments() {
        return 1;
    }

    @Nonnull
    public JiraDataType getDataType() {
        return JiraDataTypes.COMPONENT;
    }
}
