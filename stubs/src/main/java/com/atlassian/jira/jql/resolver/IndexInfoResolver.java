// Stand-in for the Jira API: declares only the members this plug-in calls (see README, "Stand-ins").
package com.atlassian.jira.jql.resolver;

import java.util.*;

public interface IndexInfoResolver<T> {
    default String getIndexedValue(T a0) { return null; }
    List<String> getIndexedValues(Long a0);
    List<String> getIndexedValues(String a0);
}
