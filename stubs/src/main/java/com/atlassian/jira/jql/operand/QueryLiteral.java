// Stand-in for the Jira API: declares only the members this plug-in calls (see README, "Stand-ins").
package com.atlassian.jira.jql.operand;

import com.atlassian.query.operand.Operand;

public class QueryLiteral {
    private final Operand source;
    private final Long longValue;
    private final String stringValue;
    /** The EMPTY literal. */
    public QueryLiteral(Operand source) { this.source = source; this.longValue = null; this.stringValue = null; }
    public QueryLiteral(Operand source, Long value) { this.source = source; this.longValue = value; this.stringValue = null; }
    public QueryLiteral(Operand source, String value) { this.source = source; this.longValue = null; this.stringValue = value; }
    public String asString() { return longValue != null ? longValue.toString() : stringValue; }
    public Long getLongValue() { return longValue; }
    public String getStringValue() { return stringValue; }
    public boolean isEmpty() { return longValue == null && stringValue == null; }
    @Override public String toString() { return isEmpty() ? "EMPTY" : asString(); }
}
