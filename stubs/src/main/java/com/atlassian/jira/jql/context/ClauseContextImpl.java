// Stand-in for the Jira API: declares only the members this plug-in calls (see README, "Stand-ins").
package com.atlassian.jira.jql.context;

public class ClauseContextImpl implements ClauseContext {
    private static final ClauseContext GLOBAL = new ClauseContextImpl();
    public static ClauseContext createGlobalClauseContext() { return GLOBAL; }
}
