// Stand-in for the Jira API: declares only the members this plug-in calls (see README, "Stand-ins").
package com.atlassian.jira.jql.values;

import java.util.*;

public interface ClauseValuesGenerator {
    default com.atlassian.jira.jql.values.ClauseValuesGenerator.Results getPossibleValues(com.atlassian.jira.user.ApplicationUser a0, String a1, String a2, int a3) { return null; }
    public static class Result {
        public Result(String a0) { }
    }
    public static class Results {
        public Results(List<com.atlassian.jira.jql.values.ClauseValuesGenerator.Result> a0) { }
    }
}
