// Stand-in for the Jira API: declares only the members this plug-in calls (see README, "Stand-ins").
package com.atlassian.jira.jql.values;

import com.atlassian.jira.user.ApplicationUser;
import java.util.List;

public interface ClauseValuesGenerator {
    Results getPossibleValues(ApplicationUser user, String jqlClauseName, String valuePrefix, int maxNumResults);

    public static class Result {
        private final String value;
        public Result(String value) { this.value = value; }
        @Override public String toString() { return value; }
    }

    public static class Results {
        private final List<Result> results;
        public Results(List<Result> results) { this.results = results; }
        @Override public String toString() { return results.toString(); }
    }
}
