// Stand-in for the Jira API: declares only the members this plug-in calls (see README, "Stand-ins").
package com.atlassian.jira.project.browse;

import java.util.*;

public interface BrowseContext {
    Map<String, Object> createParameterMap();
    com.atlassian.jira.project.Project getProject();
}
