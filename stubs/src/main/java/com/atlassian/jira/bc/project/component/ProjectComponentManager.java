// Stand-in for the Jira API: declares only the members this plug-in calls (see README, "Stand-ins").
package com.atlassian.jira.bc.project.component;

import java.util.*;

public interface ProjectComponentManager {
    com.atlassian.jira.bc.project.component.ProjectComponent create(String a0, String a1, String a2, long a3, Long a4);
    com.atlassian.jira.bc.project.component.ProjectComponent find(Long a0) throws com.atlassian.jira.bc.EntityNotFoundException;
    Collection<com.atlassian.jira.bc.project.component.ProjectComponent> findAll();
    Collection<com.atlassian.jira.bc.project.component.ProjectComponent> findAllForProject(Long a0);
    com.atlassian.jira.bc.project.component.ProjectComponent findByComponentName(Long a0, String a1);
    com.atlassian.jira.bc.project.component.ProjectComponent getProjectComponent(Long a0);
}
