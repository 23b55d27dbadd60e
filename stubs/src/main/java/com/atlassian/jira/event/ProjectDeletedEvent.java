// Stand-in for the Jira API: declares only the members this plug-in calls (see README, "Stand-ins").
package com.atlassian.jira.event;

public class ProjectDeletedEvent {
    private final Long id;
    public ProjectDeletedEvent(Long id) { this.id = id; }
    public Long getId() { return id; }
}
