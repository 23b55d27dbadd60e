// Stand-in for the Jira API: declares only the members this plug-in calls (see README, "Stand-ins").
package com.atlassian.jira.plugin.jql.function;

import java.util.*;

public interface ClauseSanitisingJqlFunction {
    com.atlassian.query.operand.FunctionOperand sanitiseOperand(com.atlassian.jira.user.ApplicationUser a0, com.atlassian.query.operand.FunctionOperand a1);
}
