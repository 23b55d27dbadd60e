// Stand-in for the Jira API: declares only the members this plug-in calls (see README, "Stand-ins").
package com.atlassian.jira.jql.context;

import java.util.*;

public class ClauseContextImpl implements com.atlassian.jira.jql.context.ClauseContext {
    public static com.atlassian.jira.jql.context.ClauseContext createGlobalClauseContext() { return null; }
}
