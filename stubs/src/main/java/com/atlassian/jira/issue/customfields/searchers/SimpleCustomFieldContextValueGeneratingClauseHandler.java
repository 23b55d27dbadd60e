// Stand-in for the Jira API: declares only the members this plug-in calls (see README, "Stand-ins").
package com.atlassian.jira.issue.customfields.searchers;

import com.atlassian.jira.JiraDataType;
import com.atlassian.jira.jql.context.ClauseContextFactory;
import com.atlassian.jira.jql.query.ClauseQueryFactory;
import com.atlassian.jira.jql.validator.ClauseValidator;
import com.atlassian.jira.jql.values.ClauseValuesGenerator;
import com.atlassian.query.operator.Operator;
import java.util.Set;

public class SimpleCustomFieldContextValueGeneratingClauseHandler extends SimpleCustomFieldSearcherClauseHandler {
    protected final ClauseContextFactory contextFactory;
    protected final ClauseValuesGenerator valuesGenerator;
    public SimpleCustomFieldContextValueGeneratingClauseHandler(ClauseValidator validator, ClauseQueryFactory queryFactory, ClauseContextFactory contextFactory,
            ClauseValuesGenerator valuesGenerator, Set<Operator> operators, JiraDataType dataType) {
        super(validator, queryFactory, operators, dataType);
        this.contextFactory = contextFactory; this.valuesGenerator = valuesGenerator;
    }
}
