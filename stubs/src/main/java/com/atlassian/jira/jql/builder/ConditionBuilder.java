// Stand-in for the Jira API: declares only the members this plug-in calls (see README, "Stand-ins").
package com.atlassian.jira.jql.builder;

import java.util.*;

public interface ConditionBuilder {
    com.atlassian.jira.jql.builder.JqlClauseBuilder eq(Long a0);
    com.atlassian.jira.jql.builder.JqlClauseBuilder eq(String a0);
    com.atlassian.jira.jql.builder.JqlClauseBuilder isEmpty();
}
