// Stand-in for the Jira API: declares only the members this plug-in calls (see README, "Stand-ins").
package com.atlassian.jira.user;

import java.util.*;

public interface ApplicationUser {
    String getDisplayName();
    String getKey();
    String getUsername();
}
