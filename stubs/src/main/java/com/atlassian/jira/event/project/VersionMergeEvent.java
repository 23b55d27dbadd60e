// Stand-in for the Jira API: declares only the members this plug-in calls (see README, "Stand-ins").
package com.atlassian.jira.event.project;

public class VersionMergeEvent extends AbstractVersionEvent {
    private final long mergedVersionId;
    public VersionMergeEvent(com.atlassian.jira.project.version.Version version, long mergedVersionId) { super(version); this.mergedVersionId = mergedVersionId; }
    public long getMergedVersionId() { return mergedVersionId; }
}
