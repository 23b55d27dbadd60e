// Stand-in for the Jira API: declares only the members this plug-in calls (see README, "Stand-ins").
package com.atlassian.jira.jql.validator;

import java.util.*;

public interface ClauseValidator {
    com.atlassian.jira.util.MessageSet validate(com.atlassian.jira.user.ApplicationUser a0, com.atlassian.query.clause.TerminalClause a1);
}
