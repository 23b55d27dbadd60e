// Stand-in for the Jira API: declares only the members this plug-in calls (see README, "Stand-ins").
package com.atlassian.jira.issue;

import java.util.*;

public interface Issue {
    Collection<com.atlassian.jira.project.version.Version> getAffectedVersions();
    Collection<com.atlassian.jira.bc.project.component.ProjectComponent> getComponents();
    Object getCustomFieldValue(com.atlassian.jira.issue.fields.CustomField a0);
    Collection<com.atlassian.jira.project.version.Version> getFixVersions();
    Long getId();
    com.atlassian.jira.issue.issuetype.IssueType getIssueType();
    String getKey();
    Long getProjectId();
    com.atlassian.jira.project.Project getProjectObject();
    String getSummary();
}
