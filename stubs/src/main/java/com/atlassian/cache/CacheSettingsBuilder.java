// Stand-in for the Atlassian Cache API: declares only the members this plug-in calls (see README, "Stand-ins").
package com.atlassian.cache;

import java.util.*;

public class CacheSettingsBuilder {
    public CacheSettingsBuilder() { }
    public com.atlassian.cache.CacheSettings build() { return null; }
    public com.atlassian.cache.CacheSettingsBuilder expireAfterAccess(long a0, java.util.concurrent.TimeUnit a1) { return null; }
    public com.atlassian.cache.CacheSettingsBuilder maxEntries(int a0) { return null; }
    public com.atlassian.cache.CacheSettingsBuilder remote() { return null; }
    public com.atlassian.cache.CacheSettingsBuilder replicateViaInvalidation() { return null; }
}
