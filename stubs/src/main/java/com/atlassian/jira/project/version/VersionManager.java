// Stand-in for the Jira API: declares only the members this plug-in calls (see README, "Stand-ins").
package com.atlassian.jira.project.version;

import java.util.*;

public interface VersionManager {
    com.atlassian.jira.project.version.Version archiveVersion(com.atlassian.jira.project.version.Version a0, boolean a1);
    com.atlassian.jira.project.version.Version createVersion(String a0, Date a1, Date a2, String a3, Long a4, Long a5);
    void deleteVersion(com.atlassian.jira.project.version.Version a0);
    com.atlassian.jira.project.version.Version editVersionDetails(com.atlassian.jira.project.version.Version a0, String a1, String a2);
    com.atlassian.jira.project.version.Version editVersionStartReleaseDate(com.atlassian.jira.project.version.Version a0, Date a1, Date a2);
    Collection<com.atlassian.jira.project.version.Version> getAllVersions();
    com.atlassian.jira.project.version.Version getVersion(Long a0);
    com.atlassian.jira.project.version.Version getVersion(Long a0, String a1);
    List<com.atlassian.jira.project.version.Version> getVersions(com.atlassian.jira.project.Project a0);
    List<com.atlassian.jira.project.version.Version> getVersions(Long a0);
    Collection<com.atlassian.jira.project.version.Version> getVersionsByName(String a0);
    com.atlassian.jira.project.version.Version releaseVersion(com.atlassian.jira.project.version.Version a0, boolean a1);
}
