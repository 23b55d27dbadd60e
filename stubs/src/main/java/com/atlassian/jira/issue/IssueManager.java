// Stand-in for the Jira API: declares only the members this plug-in calls (see README, "Stand-ins").
package com.atlassian.jira.issue;

import java.util.*;

public interface IssueManager {
    com.atlassian.jira.issue.MutableIssue getIssueByCurrentKey(String a0);
    com.atlassian.jira.issue.MutableIssue getIssueByKeyIgnoreCase(String a0);
    com.atlassian.jira.issue.MutableIssue getIssueObject(Long a0);
    com.atlassian.jira.issue.Issue updateIssue(com.atlassian.jira.user.ApplicationUser a0, com.atlassian.jira.issue.MutableIssue a1, com.atlassian.jira.issue.UpdateIssueRequest a2);
}
