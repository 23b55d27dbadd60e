// Stand-in for the Jira API: declares only the members this plug-in calls (see README, "Stand-ins").
package com.atlassian.jira.security.roles;

import java.util.*;

public interface ProjectRoleManager {
    com.atlassian.jira.security.roles.ProjectRole getProjectRole(Long a0);
    Collection<com.atlassian.jira.security.roles.ProjectRole> getProjectRoles();
    boolean isUserInProjectRole(com.atlassian.jira.user.ApplicationUser a0, com.atlassian.jira.security.roles.ProjectRole a1, com.atlassian.jira.project.Project a2);
}
