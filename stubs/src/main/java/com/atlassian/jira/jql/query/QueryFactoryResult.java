// Stand-in for the Jira API: declares only the members this plug-in calls (see README, "Stand-ins").
package com.atlassian.jira.jql.query;

import java.util.List;

/** The stand-in's index query: documents whose field holds one of the values (negated when asked). */
public class QueryFactoryResult {
    private final String field;
    private final List<String> values;
    private final boolean negated;
    QueryFactoryResult(String field, List<String> values, boolean negated) { this.field = field; this.values = values; this.negated = negated; }
    @Override public String toString() { return (negated ? "-" : "+") + field + ":" + values; }
}
