// Stand-in for the Jira API: declares only the members this plug-in calls (see README, "Stand-ins").
package com.atlassian.jira.issue.fields.rest;

import java.util.*;

public interface RestFieldOperationsHandler {
    Set<String> getSupportedOperations();
    com.atlassian.jira.util.ErrorCollection updateIssueInputParameters(com.atlassian.jira.issue.context.IssueContext a0, com.atlassian.jira.issue.Issue a1, String a2, com.atlassian.jira.issue.IssueInputParameters a3, List<com.atlassian.jira.issue.fields.rest.FieldOperationHolder> a4);
}
