// Stand-in for the Jira API: declares only the members this plug-in calls (see README, "Stand-ins").
package com.atlassian.jira.issue.fields.screen;

import java.util.*;

public interface FieldScreen {
    Long DEFAULT_SCREEN_ID = 1L;
    boolean containsField(String a0);
    com.atlassian.jira.issue.fields.screen.FieldScreenTab getTab(int a0);
}
