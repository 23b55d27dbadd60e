// Stand-in for the Jira query API: declares only the members this plug-in calls (see README, "Stand-ins").
package com.atlassian.query.operator;

/**
 * Only six operators here; Jira's Operator also has LIKE, LESS_THAN, WAS and others.
 */
public enum Operator {
    EQUALS("="), NOT_EQUALS("!="), IN("in"), NOT_IN("not in"), IS("is"), IS_NOT("is not");

    private final String display;
    Operator(String display) { this.display = display; }
    public String getDisplayString() { return display; }
}
