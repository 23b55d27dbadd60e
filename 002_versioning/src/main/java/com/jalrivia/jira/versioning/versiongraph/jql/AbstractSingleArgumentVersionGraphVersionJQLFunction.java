/*
 * Base for JQL functions that take one version, given as an id or a name, plus an optional
 * "semantic" flag, and expand it into a set of version ids. validate checks the argument count,
 * the flag and that the version exists. getValues resolves the version within the query's
 * projects, passes each match's id to the subclass's getBasicVersions, and turns every returned
 * version id into a query literal.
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

public abstract class AbstractSingleArgumentVersionGraphVersionJQLFunction extends AbstractVersionGraphJQLFunction
{
    public AbstractSingleArgumentVersionGraphVersionJQLFunction(VersionManager versionManager, VersionContainsVersionServiceImp versionService)
    {
        super(versionManager, versionService);
    }

    @Nonnull
    @Override
    public MessageSet validate(ApplicationUser applicationUser, @Nonnull FunctionOperand operand, @Nonnull TerminalClause terminalClause)
    {
        MessageSet messageSet = new MessageSetImpl();
        List<String> args = operand.getArgs();
        // One or two arguments are accepted. Any other count stops at that single error, so
        // args.get(0) is only reached when at least one argument exists.
        if (args.size() != 1 && args.size() != 2)
        {
            messageSet.addErrorMessage(getI18n().getText("com.jalrivia.jira.version-graph.function-expects-one-version", operand.getName()));
            return messageSet;
        }
        // The flag is compared case-insensitively, so "Semantic" passes. A wrong flag is reported,
        // but the version name is still checked.
        if (args.size() == 2 && !"semantic".equalsIgnoreCase(args.get(1)))
        {
            messageSet.addErrorMessage(getI18n().getText("com.jalrivia.jira.version-graph.second-argument-can-only-be-semantic"));
        }
        checkVersionName(messageSet, args.get(0));
        return messageSet;
    }

    @Nonnull
    @Override
    public List<QueryLiteral> getValues(@Nonnull QueryCreationContext queryCreationContext, @Nonnull FunctionOperand operand, @Nonnull TerminalClause terminalClause)
    {
        List<String> args = operand.getArgs();
        // The name can match several versions, for example one per determined project, so the
        // results of all matches are merged. Because result is a list, a version reached from two
        // matches appears twice.
        Set<Version> versions = findVersions(queryCreationContext.getDeterminedProjects(), args.get(0));
        boolean semantic = (args.size() > 1) && "semantic".equalsIgnoreCase(args.get(1));
        List<QueryLiteral> result = new LinkedList<>();
        for (Version version : versions)
        {
            if (version != null && version.getId() != null)
            {
                try
                {
                    Set<BasicVersion> basicVersions = getBasicVersions(version.getId(), semantic);
                    for (BasicVersion basicVersion : basicVersions)
                    {
                        result.add(new QueryLiteral(operand, basicVersion.getVersionId()));
                    }
                }
                catch (NotFoundException e)
                {
                    // A version the service cannot find is skipped, so one failed match does not
                    // fail the whole clause.
                    continue;
                }
            }
        }
        return result;
    }

    /**
     * Subclasses receive the id of one resolved version and whether the semantic flag was given,
     * and return the versions the clause should match.
     */
    protected abstract Set<BasicVersion> getBasicVersions(long id, boolean semantic);
}
