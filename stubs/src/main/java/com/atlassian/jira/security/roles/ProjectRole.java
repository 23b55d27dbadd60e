// Stand-in for the Jira API: declares only the members this plug-in calls (see README, "Stand-ins").
package com.atlassian.jira.security.roles;

import java.util.*;

public interface ProjectRole {
    String getDescription();
    Long getId();
    String getName();
}
