// Stand-in for the Jira API: declares only the members this plug-in calls (see README, "Stand-ins").
package com.atlassian.jira.jql.builder;

import standin.search.ClauseBuilder;

public class JqlQueryBuilder {
    private final ClauseBuilder where = new ClauseBuilder();

    public JqlQueryBuilder() { }
    public static com.atlassian.jira.jql.builder.JqlQueryBuilder newBuilder() { return new JqlQueryBuilder(); }
    public static com.atlassian.jira.jql.builder.JqlClauseBuilder newClauseBuilder() { return new ClauseBuilder(); }
    public com.atlassian.jira.jql.builder.JqlClauseBuilder where() { return where; }
}
