// Stand-in for the Jira API: declares only the members this plug-in calls (see README, "Stand-ins").
package com.atlassian.jira.event;

public class ProjectUpdatedEvent {
    private final com.atlassian.jira.project.Project project;
    public ProjectUpdatedEvent(com.atlassian.jira.project.Project project) { this.project = project; }
    public com.atlassian.jira.project.Project getProject() { return project; }
}
