// Stand-in for the Jira API: declares only the members this plug-in calls (see README, "Stand-ins").
package com.atlassian.jira.project;

import java.util.*;

public interface Project {
    Long getId();
    String getKey();
    String getName();
    com.atlassian.jira.project.ProjectCategory getProjectCategory();
    com.atlassian.jira.user.ApplicationUser getProjectLead();
    Collection<com.atlassian.jira.project.version.Version> getVersions();
}
