// Stand-in for the Jira API: declares only the members this plug-in calls (see README, "Stand-ins").
package com.atlassian.jira.event.project;

public abstract class AbstractVersionEvent {
    private final com.atlassian.jira.project.version.Version version;
    public AbstractVersionEvent(com.atlassian.jira.project.version.Version version) { this.version = version; }
    public com.atlassian.jira.project.version.Version getVersion() { return version; }
    public long getVersionId() { return version.getId(); }
}
