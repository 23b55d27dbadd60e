// Stand-in for the Jira API: declares only the members this plug-in calls (see README, "Stand-ins").
package com.atlassian.jira.util.collect;

import java.util.*;

public class CollectionBuilder<T> {
    private final List<T> elements;

    private CollectionBuilder(List<T> elements) { this.elements = elements; }

    public Collection<T> asCollection() { return Collections.unmodifiableList(new ArrayList<>(elements)); }

    @SafeVarargs
    public static <T> com.atlassian.jira.util.collect.CollectionBuilder<T> newBuilder(T... a0) {
        return new CollectionBuilder<>(new ArrayList<>(a0 == null ? Collections.<T>emptyList() : Arrays.asList(a0)));
    }
}
