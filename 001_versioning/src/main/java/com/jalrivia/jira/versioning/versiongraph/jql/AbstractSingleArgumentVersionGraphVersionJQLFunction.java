/*
 * Shared base for JQL functions that take one version argument plus an optional "semantic" flag.
 * validate checks the argument count, the flag and that the version resolves. getValues resolves
 * the argument to versions within the query's projects, asks the subclass for the related versions
 * of each, and emits every related version id as a query literal. Subclasses supply only
 * getVersionsToInclude.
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

    public AbstractSingleArgumentVersionGraphVersionJQLFunction(VersionManager versionManager, VersionContainsVersionServiceImp versionContainsVersionService)
    {
        super(versionManager, versionContainsVersionService);
    }

    @Nonnull
    @Override
    public MessageSet validate(final ApplicationUser user, @Nonnull final FunctionOperand functionOperand, @Nonnull final TerminalClause terminalClause)
    {
        MessageSet messages = new MessageSetImpl();
        final List<String> args = functionOperand.getArgs();

        // The count check returns early, so args.get(0) below cannot go out of range. A bad flag
        // only adds an error, so the version is still checked: ("1.0", "foo") with an unknown 1.0
        // reports both errors.
        if (!(args.size() == 1 || args.size() == 2))
        {
            messages.addErrorMessage(getI18n().getText("com.jalrivia.jira.version-graph.function-expects-one-version", functionOperand.getName()));
            return messages;
        }
        if (args.size() == 2 && !"semantic".equalsIgnoreCase(args.get(1)))
        {
            messages.addErrorMessage(getI18n().getText("com.jalrivia.jira.version-graph.second-argument-can-only-be-semantic"));
        }
        verifyVersionExist(messages, args.get(0));

        return messages;
    }

    @Nonnull
    @Override
    public List<QueryLiteral> getValues(@Nonnull final QueryCreationContext queryCreationContext, @Nonnull final FunctionOperand functionOperand, @Nonnull final TerminalClause terminalClause)
    {
        final List<String> args = functionOperand.getArgs();
        // A name can match versions in several projects. The query's determined projects narrow
        // the matches, and each match that remains adds its own related versions.
        final Set<Version> versions = getVersions(queryCreationContext.getDeterminedProjects(), args.get(0));
        // Compared case-insensitively, so "SEMANTIC" also forces semantic ordering.
        final boolean isSemanticVersionForced = args.size() > 1 && "semantic".equalsIgnoreCase(args.get(1));

        final List<QueryLiteral> literals = new LinkedList<>();
        for( Version version : versions)
        {
            // Versions without an id are skipped, since the subclass lookup needs one.
            if (version != null && version.getId() != null)
            {
                try
                {
                    final Set<BasicVersion> versionsToInclude = getVersionsToInclude(version.getId(), isSemanticVersionForced);
                    for (BasicVersion basicVersion : versionsToInclude)
                    {
                        literals.add(new QueryLiteral(functionOperand, basicVersion.getVersionId()));
                    }
                }
                catch (NotFoundException ignored) {}
            }
        }

        return literals;
    }

    /**
     * Returns the versions whose ids become literals for versionId. In the subclasses shown, true
     * makes them use semantic ordering instead of the graph.
     */
    protected abstract Set<BasicVersion> getVersionsToInclude(long versionId,boolean isSemanticVersionForced) throws NotFoundException;
}
