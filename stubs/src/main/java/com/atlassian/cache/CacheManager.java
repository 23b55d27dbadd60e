// Stand-in for the Atlassian Cache API: declares only the members this plug-in calls (see README, "Stand-ins").
package com.atlassian.cache;

import java.util.*;

public interface CacheManager {
    <K, V> com.atlassian.cache.Cache<K, V> getCache(String a0, com.atlassian.cache.CacheLoader<K, V> a1, com.atlassian.cache.CacheSettings a2);
}
