// Stand-in for the Jira API: declares only the members this plug-in calls (see README, "Stand-ins").
package com.atlassian.jira.jql.query;

import java.util.*;

public interface ClauseQueryFactory {
    com.atlassian.jira.jql.query.QueryFactoryResult getQuery(com.atlassian.jira.jql.query.QueryCreationContext a0, com.atlassian.query.clause.TerminalClause a1);
}
