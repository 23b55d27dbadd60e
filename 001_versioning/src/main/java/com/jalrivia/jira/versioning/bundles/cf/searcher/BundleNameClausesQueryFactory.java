/*
 * Builds the search query for a bundle clause by passing every clause to the platform's generic
 * clause factory. That factory is set up with a single equality factory, which uses the bundle
 * index-info resolver to turn clause literals into the bundle id text stored in the index.
 */
package com.jalrivia.jira.versioning.bundles.cf.searcher;

import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.jql.operand.JqlOperandResolver;
import com.atlassian.jira.jql.query.ClauseQueryFactory;
import com.atlassian.jira.jql.query.EqualityQueryFactory;
import com.atlassian.jira.jql.query.GenericClauseQueryFactory;
import com.atlassian.jira.jql.query.OperatorSpecificQueryFactory;
import com.atlassian.jira.jql.query.QueryCreationContext;
import com.atlassian.jira.jql.query.QueryFactoryResult;
import com.atlassian.query.clause.TerminalClause;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

public class BundleNameClausesQueryFactory implements ClauseQueryFactory
{
    private final ClauseQueryFactory delegateClauseQueryFactory;

    BundleNameClausesQueryFactory(JqlOperandResolver operandResolver, BundleNameIndexInfoResolver bundleNameIndexInfoResolver, CustomField customField)
    {
        List<OperatorSpecificQueryFactory> operatorFactories = new ArrayList<>();
        // Operators that this equality factory does not handle get no other factory from this
        // list.
        operatorFactories.add(new EqualityQueryFactory(bundleNameIndexInfoResolver));

        // Delegate handles everything
        delegateClauseQueryFactory = new GenericClauseQueryFactory(customField.getId(), operatorFactories, operandResolver);
    }

    @Override
    @Nonnull
    public QueryFactoryResult getQuery(@Nonnull QueryCreationContext queryCreationContext, @Nonnull TerminalClause terminalClause)
    {
        return delegateClauseQueryFactory.getQuery(queryCreationContext, terminalClause);
    }
}
