// Stand-in for the Jira API: declares only the members this plug-in calls (see README, "Stand-ins").
package com.atlassian.jira.event.project;

public class VersionCreateEvent extends AbstractVersionEvent {
    public VersionCreateEvent(com.atlassian.jira.project.version.Version version) { super(version); }
}
