// Stand-in for the Jira API: declares only the members this plug-in calls (see README, "Stand-ins").
package com.atlassian.jira.issue.context;

import java.util.*;

public class GlobalIssueContext implements com.atlassian.jira.issue.context.JiraContextNode {
    private static final GlobalIssueContext INSTANCE = new GlobalIssueContext();
    public static com.atlassian.jira.issue.context.GlobalIssueContext getInstance() { return INSTANCE; }
    @Override public String toString() { return "GlobalIssueContext"; }
}
