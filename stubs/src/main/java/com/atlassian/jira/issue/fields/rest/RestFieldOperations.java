// Stand-in for the Jira API: declares only the members this plug-in calls (see README, "Stand-ins").
package com.atlassian.jira.issue.fields.rest;

import java.util.*;

public interface RestFieldOperations {
    com.atlassian.jira.issue.fields.rest.json.JsonData getJsonDefaultValue(com.atlassian.jira.issue.context.IssueContext a0);
    com.atlassian.jira.issue.fields.rest.RestFieldOperationsHandler getRestFieldOperation();
}
