// Stand-in for the Jira API: declares only the members this plug-in calls (see README, "Stand-ins").
package com.atlassian.jira.issue.customfields.searchers;

import com.atlassian.jira.JiraDataType;
import com.atlassian.jira.jql.query.ClauseQueryFactory;
import com.atlassian.jira.jql.validator.ClauseValidator;
import com.atlassian.query.operator.Operator;
import java.util.Set;

public class SimpleCustomFieldSearcherClauseHandler implements CustomFieldSearcherClauseHandler {
    protected final ClauseValidator validator;
    protected final ClauseQueryFactory queryFactory;
    protected final Set<Operator> operators;
    protected final JiraDataType dataType;
    /**
     * Package-private here, unlike Jira's public constructor, so only this package can call it.
     */
    SimpleCustomFieldSearcherClauseHandler(ClauseValidator validator, ClauseQueryFactory queryFactory, Set<Operator> operators, JiraDataType dataType) {
        this.validator = validator; this.queryFactory = queryFactory; this.operators = operators; this.dataType = dataType;
    }
}
