// Stand-in for the Jira API: declares only the members this plug-in calls (see README, "Stand-ins").
package com.atlassian.jira.config.properties;

public interface APKeys {
    String JIRA_BASEURL = "jira.baseurl";
}
