// Stand-in for the Jira API: declares only the members this plug-in calls (see README, "Stand-ins").
package com.atlassian.jira.issue.fields.screen;

import java.util.*;

public interface FieldScreenManager {
    com.atlassian.jira.issue.fields.screen.FieldScreen getFieldScreen(Long a0);
    Collection<com.atlassian.jira.issue.fields.screen.FieldScreen> getFieldScreens();
}
