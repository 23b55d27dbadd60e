// Stand-in for the Jira API: declares only the members this plug-in calls (see README, "Stand-ins").
package com.atlassian.jira.security;

import java.util.*;

public interface PermissionManager {
    boolean hasPermission(com.atlassian.jira.security.plugin.ProjectPermissionKey a0, com.atlassian.jira.issue.Issue a1, com.atlassian.jira.user.ApplicationUser a2);
    boolean hasPermission(com.atlassian.jira.security.plugin.ProjectPermissionKey a0, com.atlassian.jira.project.Project a1, com.atlassian.jira.user.ApplicationUser a2);
}
