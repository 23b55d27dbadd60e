// Stand-in for the Jira API: declares only the members this plug-in calls (see README, "Stand-ins").
package com.atlassian.jira.issue.customfields.searchers;

import java.util.*;

public class SimpleCustomFieldContextValueGeneratingClauseHandler extends com.atlassian.jira.issue.customfields.searchers.SimpleCustomFieldSearcherClauseHandler {
    public SimpleCustomFieldContextValueGeneratingClauseHandler(com.atlassian.jira.jql.validator.ClauseValidator a0, com.atlassian.jira.jql.query.ClauseQueryFactory a1, com.atlassian.jira.jql.context.ClauseContextFactory a2, com.atlassian.jira.jql.values.ClauseValuesGenerator a3, Set<com.atlassian.query.operator.Operator> a4, com.atlassian.jira.JiraDataType a5) { }
}
