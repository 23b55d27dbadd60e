// Stand-in for the Jira API: declares only the members this plug-in calls (see README, "Stand-ins").
package com.atlassian.jira.project.version;

import java.util.*;

public interface Version {
    String getDescription();
    Long getId();
    String getName();
    com.atlassian.jira.project.Project getProject();
    Long getProjectId();
    Date getReleaseDate();
    Long getSequence();
    Date getStartDate();
    boolean isArchived();
    boolean isReleased();
}
