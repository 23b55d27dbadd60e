// Stand-in for the Jira API: declares only the members this plug-in calls (see README, "Stand-ins").
package com.atlassian.jira.jql.builder;

import java.util.*;

public interface JqlClauseBuilder {
    com.atlassian.jira.jql.builder.JqlClauseBuilder addCondition(String a0, com.atlassian.query.operator.Operator a1, com.atlassian.query.operand.Operand a2);
    com.atlassian.jira.jql.builder.ConditionBuilder affectedVersion();
    com.atlassian.jira.jql.builder.JqlClauseBuilder affectedVersion(String a0);
    com.atlassian.jira.jql.builder.JqlClauseBuilder affectedVersionIsEmpty();
    com.atlassian.jira.jql.builder.JqlClauseBuilder and();
    com.atlassian.query.Query buildQuery();
    com.atlassian.jira.jql.builder.ConditionBuilder component();
    com.atlassian.jira.jql.builder.JqlClauseBuilder component(Long... a0);
    com.atlassian.jira.jql.builder.ConditionBuilder customField(Long a0);
    com.atlassian.jira.jql.builder.JqlClauseBuilder endsub();
    com.atlassian.jira.jql.builder.JqlClauseBuilder fixVersion(Long a0);
    com.atlassian.jira.jql.builder.JqlClauseBuilder fixVersion(String a0);
    com.atlassian.jira.jql.builder.JqlClauseBuilder fixVersionIsEmpty();
    com.atlassian.jira.jql.builder.JqlClauseBuilder not();
    com.atlassian.jira.jql.builder.JqlClauseBuilder or();
    com.atlassian.jira.jql.builder.JqlClauseBuilder project(String... a0);
    com.atlassian.jira.jql.builder.JqlClauseBuilder statusCategory(String... a0);
    com.atlassian.jira.jql.builder.JqlClauseBuilder sub();
    com.atlassian.jira.jql.builder.JqlClauseBuilder unresolved();
}
