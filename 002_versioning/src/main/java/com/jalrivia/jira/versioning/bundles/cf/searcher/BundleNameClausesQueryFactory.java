package com.jalrivia.jira.versioning.bundles.cf.searcher;

import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.jql.operand.JqlOperandResolver;
import com.atlassian.jira.jql.query.ClauseQueryFactory;
import com.atlassian.jira.jql.query.EqualityQueryFactory;
import com.atlassian.jira.jql.query.GenericClauseQueryFactory;
import com.atlassian.jira.jql.query.QueryCreationContext;
import com.atlassian.jira.jql.query.QueryFactoryResult;
import com.atlassian.query.clause.TerminalClause;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * Builds Lucene queries for the bundle field by delegating to a GenericClauseQueryFactory keyed by
 * the custom field ID.
 */
public class BundleNameClausesQueryFactory implements ClauseQueryFactory
{
    private final ClauseQueryFactory delegate;

    /**
     * Create a BundleNameClausesQueryFactory which uses the BundleNameIndexInfoResolver.
     *
     * @param operandResolver used in GenericClauseQueryFactory.
     * @param indexInfoResolver used for getting the index value from either a literal or an id.
     * @param bundleCf the bundle custom field we belong to.
     */
    BundleNameClausesQueryFactory(
            JqlOperandResolver operandResolver, BundleNameIndexInfoResolver indexInfoResolver, CustomField bundleCf)
    {
        List operatorFactories = new ArrayList<>();
        // Only equality operators get a factory. The resolver maps values to bundle ID strings,
        // which must match what BundleNameIndexer writes.
        operatorFactories.add(new EqualityQueryFactory<>(indexInfoResolver));

        delegate = new GenericClauseQueryFactory(bundleCf.getId(), operatorFactories, operandResolver);
    }

    @Nonnull
    public QueryFactoryResult getQuery(@Nonnull final QueryCreationContext queryCreationContext, @Nonnull final TerminalClause terminalClause)
    {
        return delegate.getQuery(queryCreationContext, terminalClause);
    }
}
