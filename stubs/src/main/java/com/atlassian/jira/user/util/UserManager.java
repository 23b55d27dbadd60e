// Stand-in for the Jira API: declares only the members this plug-in calls (see README, "Stand-ins").
package com.atlassian.jira.user.util;

import java.util.*;

public interface UserManager {
    com.atlassian.jira.user.ApplicationUser getUserByName(String a0);
}
