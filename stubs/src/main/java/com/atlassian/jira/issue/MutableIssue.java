// Stand-in for the Jira API: declares only the members this plug-in calls (see README, "Stand-ins").
package com.atlassian.jira.issue;

import java.util.*;

public interface MutableIssue extends com.atlassian.jira.issue.Issue {
    void setAffectedVersions(Collection<com.atlassian.jira.project.version.Version> a0);
    void setFixVersions(Collection<com.atlassian.jira.project.version.Version> a0);
}
