// Stand-in for the Jira query API: declares only the members this plug-in calls (see README, "Stand-ins").
package com.atlassian.query.clause;

import java.util.*;

public interface TerminalClause extends com.atlassian.query.clause.Clause {
    String getName();
    com.atlassian.query.operand.Operand getOperand();
    com.atlassian.query.operator.Operator getOperator();
}
