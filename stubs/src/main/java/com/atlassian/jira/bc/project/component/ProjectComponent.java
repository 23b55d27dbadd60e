// Stand-in for the Jira API: declares only the members this plug-in calls (see README, "Stand-ins").
package com.atlassian.jira.bc.project.component;

import java.util.*;

public interface ProjectComponent {
    com.atlassian.jira.user.ApplicationUser getComponentLead();
    String getDescription();
    Long getId();
    String getLead();
    String getName();
    Long getProjectId();
}
