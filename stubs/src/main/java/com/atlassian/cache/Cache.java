// Stand-in for the Atlassian Cache API: declares only the members this plug-in calls (see README, "Stand-ins").
package com.atlassian.cache;

import java.util.*;

public interface Cache<K, V> {
    V get(K a0);
    Collection<K> getKeys();
    String getName();
    void remove(K a0);
    void removeAll();
}
