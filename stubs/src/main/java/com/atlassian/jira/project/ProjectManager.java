// Stand-in for the Jira API: declares only the members this plug-in calls (see README, "Stand-ins").
package com.atlassian.jira.project;

import java.util.*;

public interface ProjectManager {
    com.atlassian.jira.project.Project getProjectByCurrentKey(String a0);
    com.atlassian.jira.project.Project getProjectObj(Long a0);
    com.atlassian.jira.project.Project getProjectObjByKey(String a0);
    com.atlassian.jira.project.Project getProjectObjByName(String a0);
    List<com.atlassian.jira.project.Project> getProjectObjects();
}
