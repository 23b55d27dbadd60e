// Stand-in for the Jira API: declares only the members this plug-in calls (see README, "Stand-ins").
package com.atlassian.jira.plugin;

import java.util.*;

public interface TabPanelModuleDescriptor<T> {
    String getHtml(String a0, Map<String, ?> a1);
}
