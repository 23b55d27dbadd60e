// Stand-in for the Jira query API: declares only the members this plug-in calls (see README, "Stand-ins").
package com.atlassian.query.clause;

import com.atlassian.query.operand.Operand;
import com.atlassian.query.operator.Operator;
import java.util.Arrays;

public class TerminalClauseImpl implements TerminalClause {
    private final String name;
    private final Operator operator;
    private final Operand operand;

    public TerminalClauseImpl(String name, String... values) {
        this(name, values.length == 1 ? Operator.EQUALS : Operator.IN, new standin.search.ValuesOperand(Arrays.asList(values)));
    }
    public TerminalClauseImpl(String name, Operator operator, Operand operand) {
        this.name = name; this.operator = operator; this.operand = operand;
    }
    public String getName() { return name; }
    public Operand getOperand() { return operand; }
    public Operator getOperator() { return operator; }
    @Override public String toString() { return name + " " + operator.getDisplayString() + " " + operand; }
}
