// Stand-in for the Jira API: declares only the members this plug-in calls (see README, "Stand-ins").
package com.atlassian.jira;

public class JiraDataTypes {
    public static final JiraDataType COMPONENT = new JiraDataType() { };
    public static final JiraDataType ISSUE = new JiraDataType() { };
    public static final JiraDataType PROJECT = new JiraDataType() { };
    public static final JiraDataType TEXT = new JiraDataType() { };
    public static final JiraDataType VERSION = new JiraDataType() { };
}
