// Stand-in for the Jira API: declares only the members this plug-in calls (see README, "Stand-ins").
package com.atlassian.jira.jql.builder;

import java.util.*;

public class JqlQueryBuilder {
    public static com.atlassian.jira.jql.builder.JqlQueryBuilder newBuilder() { return null; }
    public static com.atlassian.jira.jql.builder.JqlClauseBuilder newClauseBuilder() { return null; }
    public com.atlassian.jira.jql.builder.JqlClauseBuilder where() { return null; }
}
