// Stand-in for the Jira API: declares only the members this plug-in calls (see README, "Stand-ins").
package com.atlassian.jira.jql.query;

import com.atlassian.jira.jql.operand.JqlOperandResolver;
import com.atlassian.jira.jql.operand.QueryLiteral;
import com.atlassian.query.clause.TerminalClause;
import com.atlassian.query.operator.Operator;
import java.util.ArrayList;
import java.util.List;

public class GenericClauseQueryFactory implements ClauseQueryFactory {
    private final String field;
    private final List<OperatorSpecificQueryFactory> factories;
    private final JqlOperandResolver operandResolver;

    public GenericClauseQueryFactory(String field, List<OperatorSpecificQueryFactory> factories, JqlOperandResolver operandResolver) {
        this.field = field; this.factories = factories; this.operandResolver = operandResolver;
    }

    public QueryFactoryResult getQuery(QueryCreationContext context, TerminalClause clause) {
        List<String> indexed = new ArrayList<>();
        for (QueryLiteral literal : operandResolver.getValues(context.getApplicationUser(), clause.getOperand(), clause)) {
            for (OperatorSpecificQueryFactory factory : factories) {
                // This stub uses only equality factories, whatever the operator, and keeps just a
                // negation flag, while Jira picks the factories that handle the clause's operator,
                // so ranges get no real query here.
                if (factory instanceof EqualityQueryFactory) {
                    EqualityQueryFactory<?> equality = (EqualityQueryFactory<?>) factory;
                    indexed.addAll(literal.getLongValue() != null ? equality.resolver.getIndexedValues(literal.getLongValue())
                            : equality.resolver.getIndexedValues(literal.asString()));
                }
            }
        }
        Operator op = clause.getOperator();
        return new QueryFactoryResult(field, indexed, op == Operator.NOT_EQUALS || op == Operator.NOT_IN || op == Operator.IS_NOT);
    }
}
