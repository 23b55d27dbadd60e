// Stand-in for the Atlassian Cache API: declares only the members this plug-in calls (see README, "Stand-ins").
package com.atlassian.cache;

import java.util.*;

public class CacheSettingsBuilder {
    private Long expireAfterAccessMillis;
    private Integer maxEntries;
    private boolean remote;

    public CacheSettingsBuilder() { }

    public com.atlassian.cache.CacheSettings build() {
        return new standin.jira.MemCacheSettings(expireAfterAccessMillis, maxEntries, remote);
    }

    public com.atlassian.cache.CacheSettingsBuilder expireAfterAccess(long a0, java.util.concurrent.TimeUnit a1) {
        expireAfterAccessMillis = a1.toMillis(a0);
        return this;
    }

    public com.atlassian.cache.CacheSettingsBuilder maxEntries(int a0) {
        if (a0 <= 0) throw new IllegalArgumentException("maxEntries must be positive: " + a0);
        maxEntries = a0;
        return this;
    }

    public com.atlassian.cache.CacheSettingsBuilder remote() { remote = true; return this; }
    /**
     * This stub ignores the call, while the Atlassian builder records replication by invalidation.
     */
    public com.atlassian.cache.CacheSettingsBuilder replicateViaInvalidation() { return this; }
}
