// Stand-in for the Jira API: declares only the members this plug-in calls (see README, "Stand-ins").
package com.atlassian.jira.event.bc.project.component;

public class ProjectComponentDeletedEvent {
    private final Long id;
    public ProjectComponentDeletedEvent(Long id) { this.id = id; }
    public Long getId() { return id; }
}
