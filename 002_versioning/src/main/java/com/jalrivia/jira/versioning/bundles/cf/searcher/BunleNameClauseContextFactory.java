/*
 * Gives every clause on the bundle field the global clause context.
 */
package com.jalrivia.jira.versioning.bundles.cf.searcher;

import com.atlassian.jira.jql.context.ClauseContext;
import com.atlassian.jira.jql.context.ClauseContextFactory;
import com.atlassian.jira.jql.context.ClauseContextImpl;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.query.clause.TerminalClause;

public class BunleNameClauseContextFactory implements ClauseContextFactory
{
    @Override
    public ClauseContext getClauseContext(final ApplicationUser searcher, final TerminalClause terminalClause)
    {
        // The searcher and the clause are ignored, so a clause on this field never narrows a
        // query's projects or issue types.
        return ClauseContextImpl.createGlobalClauseContext();
    }
}
