/*
 * JQL function that selects the versions lying between two given versions, with an optional third
 * "semantic" argument. The start argument resolves to versions across the query's projects. For
 * each start version, the end argument is resolved inside that version's project. The service then
 * computes the versions between the two, from the containment graph when the project uses it and
 * semantic is not forced, or from semantic ordering otherwise. Each resulting version id becomes a
 * query literal.
 */
package com.jalrivia.jira.versioning.versiongraph.jql;

import com.atlassian.jira.jql.operand.QueryLiteral;
import com.atlassian.jira.jql.query.QueryCreationContext;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.project.version.VersionManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.MessageSet;
import com.atlassian.jira.util.MessageSetImpl;
import com.atlassian.query.clause.TerminalClause;
import com.atlassian.query.operand.FunctionOperand;
import com.jalrivia.jira.versioning.NotFoundException;
import com.jalrivia.jira.versioning.versiongraph.BasicVersion;
import com.jalrivia.jira.versioning.versiongraph.VersionContainsVersionServiceImp;

import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;

public class BetweenVersionsJQLFunction extends AbstractVersionGraphJQLFunction
{
    public BetweenVersionsJQLFunction(final VersionContainsVersionServiceImp versionContainsVersionService, final VersionManager versionManager)
    {
        super(versionManager, versionContainsVersionService);
    }

    @Nonnull
    @Override
    public MessageSet validate(final ApplicationUser user, @Nonnull final FunctionOperand functionOperand, @Nonnull final TerminalClause terminalClause)
    {
        MessageSet messages = new MessageSetImpl();
        final List<String> args = functionOperand.getArgs();
        // The count check comes before any index access. Both versions are then checked, so the
        // user sees every unknown version at once.
        if (!(args.size() == 2 || args.size()== 3))
        {
            messages.addErrorMessage(getI18n().getText("com.jalrivia.jira.version-graph.between-versions-function-expects-two-versions"));
            return messages;
        }
        verifyVersionExist(messages, args.get(0));
        verifyVersionExist(messages, args.get(1));
        if (args.size() == 3 && !"semantic".equalsIgnoreCase(args.get(2)))
        {
            messages.addErrorMessage(getI18n().getText("com.jalrivia.jira.version-graph.second-argument-can-only-be-semantic"));
        }
        return messages;
    }

    @Override
    public int getMinimumNumberOfExpectedArguments()
    {
        // Raises the base minimum of one argument to two.
        return 2;
    }

    @Nonnull
    @Override
    public List<QueryLiteral> getValues(@Nonnull final QueryCreationContext queryCreationContext, @Nonnull final FunctionOperand functionOperand, @Nonnull final TerminalClause terminalClause)
    {
        final List<String> args = functionOperand.getArgs();
        final Set<Version> startVersions = getStartVersions(queryCreationContext.getDeterminedProjects(), args);
        final String endVersionParam = args.get(1);
        // The optional third argument is compared case-insensitively.
        final boolean isSemanticVersionForced = args.size() > 2 && "semantic".equalsIgnoreCase(args.get(2));

        final List<QueryLiteral> literals = new LinkedList<>();
        for( Version startVersion : startVersions)
        {
            if (startVersion != null && startVersion.getId() != null)
            {
                // The end is resolved in the start version's project. A query over two projects
                // therefore pairs each project's 1.0 with that same project's 2.0 and never
                // crosses projects. The name is tried before the id.
                Version endVersion = getVersion(startVersion.getProjectId(), endVersionParam);
                if (endVersion != null && endVersion.getId() != null)
                {
                    try
                    {
                        Set<BasicVersion> versionsBetween;
                        // The graph is used only when semantic is not forced and the project has
                        // the graph in use. Otherwise semantic ordering applies, even when the
                        // flag was not given.
                        if (!isSemanticVersionForced && versionContainsVersionService.isVersionGraphInUse(startVersion.getProjectId()))
                        {
                            versionsBetween = versionContainsVersionService.getVersionsBetween(startVersion.getId(), endVersion.getId());
                        }
                        else
                        {
                            versionsBetween = versionContainsVersionService.getVersionsBetweenUsingSemanticVersioning(startVersion.getId(),endVersion.getId());
                        }
                        for (BasicVersion basicVersion : versionsBetween)
                        {
                            literals.add(new QueryLiteral(functionOperand, basicVersion.getVersionId()));
                        }
                    }
                    catch (NotFoundException ignored) {}
                }
            }
        }

        return literals;
    }

    /**
     * The first argument is resolved by id or name, filtered by the query's determined projects.
     */
    private Set<Version> getStartVersions(final Set<String> determinedProjects, final List<String> args)
    {
        final String versionParam = args.get(0);

        return getVersions(determinedProjects, versionParam);
    }

    private Set<Version> getEndVersions(final Set<String> determinedProjects, final List<String> args)
    {
        final String versionParam = args.get(1);

        return getVersions(determinedProjects, versionParam);
    }
}
