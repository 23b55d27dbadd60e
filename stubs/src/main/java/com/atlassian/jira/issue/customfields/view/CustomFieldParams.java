// Stand-in for the Jira API: declares only the members this plug-in calls (see README, "Stand-ins").
package com.atlassian.jira.issue.customfields.view;

import java.util.*;

public interface CustomFieldParams {
    Collection<String> getValuesForKey(String a0);
    Collection<String> getValuesForNullKey();
}
