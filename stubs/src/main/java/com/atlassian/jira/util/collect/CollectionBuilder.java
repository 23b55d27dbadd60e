// Stand-in for the Jira API: declares only the members this plug-in calls (see README, "Stand-ins").
package com.atlassian.jira.util.collect;

import java.util.*;

public class CollectionBuilder<T> {
    public Collection<T> asCollection() { return null; }
    public static <T> com.atlassian.jira.util.collect.CollectionBuilder<T> newBuilder(T... a0) { return null; }
}
