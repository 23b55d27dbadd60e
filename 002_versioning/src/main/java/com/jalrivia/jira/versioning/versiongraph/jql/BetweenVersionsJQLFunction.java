/*
 * JQL function that takes a start version, an end version and an optional "semantic" flag, and
 * yields the ids of the versions between them. Start versions are resolved within the query's
 * projects, and for each one the end version is looked up in that start version's project. The
 * service then walks either semantic ordering or the containment graph, depending on the flag and
 * on whether the project uses a version graph. A start version that fails to resolve or pair is
 * skipped, so the result merges whatever pairs succeed.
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

    public BetweenVersionsJQLFunction(VersionContainsVersionServiceImp versionService, VersionManager versionManager)
    {
        super(versionManager, versionService);
    }

    @Nonnull
    @Override
    public MessageSet validate(ApplicationUser applicationUser, @Nonnull FunctionOperand operand, @Nonnull TerminalClause terminalClause)
    {
        MessageSet messageSet = new MessageSetImpl();
        List<String> args = operand.getArgs();
        // Two or three arguments are accepted, and a wrong count returns at once. Both names are
        // validated without a project filter, even though getValues ties the end version to the
        // start version's project.
        if (args.size() != 2 && args.size() != 3)
        {
            messageSet.addErrorMessage(getI18n().getText("com.jalrivia.jira.version-graph.between-versions-function-expects-two-versions"));
            return messageSet;
        }
        checkVersionName(messageSet, args.get(0));
        checkVersionName(messageSet, args.get(1));
        // The optional flag is the third argument here and is compared case-insensitively.
        if (args.size() == 3 && !"semantic".equalsIgnoreCase(args.get(2)))
        {
            messageSet.addErrorMessage(getI18n().getText("com.jalrivia.jira.version-graph.second-argument-can-only-be-semantic"));
        }
        return messageSet;
    }

    @Nonnull
    @Override
    public List<QueryLiteral> getValues(@Nonnull QueryCreationContext queryCreationContext, @Nonnull FunctionOperand operand, @Nonnull TerminalClause terminalClause)
    {
        List<String> args = operand.getArgs();
        final Set<Version> startVersions = findStartVersions(queryCreationContext.getDeterminedProjects(), args);
        final String endVersionName = args.get(1);
        final boolean semantic = (args.size() > 2) && "semantic".equalsIgnoreCase(args.get(2));
        final List<QueryLiteral> result = new LinkedList<>();

        for (Version version : startVersions)
        {
            if (version == null)
            {
                continue;
            }
            if (version.getId() == null)
            {
                continue;
            }
            // The end version is resolved per start version. For example, a start "1.0" found in
            // projects A and B is paired with A's and B's own end versions, and if B has no
            // version of that name, B is skipped.
            Version endVersion = findVersion(version.getProjectId(), endVersionName);
            if (endVersion == null)
            {
                continue;
            }
            if (endVersion.getId() == null)
            {
                continue;
            }
            try
            {
                Set<BasicVersion> basicVersions;
                // Semantic ordering is used when requested or when the start version's project has
                // no version graph in use; otherwise the path through the graph is used.
                if (semantic || !versionService.isVersionGraphInUse(version.getProjectId()))
                {
                    basicVersions = versionService.getVersionsBetweenUsingSemanticVersioning(version.getId(), endVersion.getId());
                }
                else
                {
                    basicVersions = versionService.getVersionsBetween(version.getId(), endVersion.getId());
                }
                for (BasicVersion basicVersion : basicVersions)
                {
                    result.add(new QueryLiteral(operand, basicVersion.getVersionId()));
                }
            }
            catch (NotFoundException e)
            {
                // A pair the service cannot resolve contributes nothing, and the other start
                // versions still do.
                continue;
            }
        }
        return result;
    }

    private Set<Version> findStartVersions(Set<String> determinedProjects, List<String> args)
    {
        return findVersions(determinedProjects, args.get(0));
    }

    private Set<Version> findEndVersions(Set<String> determinedProjects, List<String> args)
    {
        return findVersions(determinedProjects, args.get(1));
    }

    @Override
    public int getMinimumNumberOfExpectedArguments()
    {
        // Raises the base minimum of one, because both a start and an end version are required.
        return 2;
    }
}
