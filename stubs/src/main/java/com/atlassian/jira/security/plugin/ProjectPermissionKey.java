// Stand-in for the Jira API: declares only the members this plug-in calls (see README, "Stand-ins").
package com.atlassian.jira.security.plugin;

public class ProjectPermissionKey {
    private final String key;
    public ProjectPermissionKey(String key) { this.key = key; }
    @Override public String toString() { return key; }
}
