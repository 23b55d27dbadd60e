// Stand-in for the Jira API: declares only the members this plug-in calls (see README, "Stand-ins").
package com.atlassian.jira.security;

import java.util.*;

public interface GlobalPermissionManager {
    boolean hasPermission(com.atlassian.jira.permission.GlobalPermissionKey a0, com.atlassian.jira.user.ApplicationUser a1);
}
