// Stand-in for the Jira API: declares only the members this plug-in calls (see README, "Stand-ins").
package com.atlassian.jira.jql.context;

import java.util.*;

public interface ClauseContextFactory {
    default com.atlassian.jira.jql.context.ClauseContext getClauseContext(com.atlassian.jira.user.ApplicationUser a0, com.atlassian.query.clause.TerminalClause a1) { return null; }
}
