// Stand-in for the Jira API: declares only the members this plug-in calls (see README, "Stand-ins").
package com.atlassian.jira.jql.operand;

import java.util.*;

public interface JqlOperandResolver {
    List<com.atlassian.jira.jql.operand.QueryLiteral> getValues(com.atlassian.jira.user.ApplicationUser a0, com.atlassian.query.operand.Operand a1, com.atlassian.query.clause.TerminalClause a2);
}
