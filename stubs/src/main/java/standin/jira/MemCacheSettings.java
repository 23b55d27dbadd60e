// Stand-in Atlassian cache: the settings a CacheSettingsBuilder built (null: not set).
package standin.jira;

import com.atlassian.cache.CacheSettings;

public final class MemCacheSettings extends CacheSettings {
    private final Long expireAfterAccessMillis;
    private final Integer maxEntries;
    private final boolean remote;

    public MemCacheSettings(Long expireAfterAccessMillis, Integer maxEntries, boolean remote) {
        this.expireAfterAccessMillis = expireAfterAccessMillis;
        this.maxEntries = maxEntries;
        this.remote = remote;
    }

    public Long getExpireAfterAccess() { return expireAfterAccessMillis; }
    public Integer getMaxEntries() { return maxEntries; }
    @Override public String toString() { return "CacheSettings[expireAfterAccess=" + expireAfterAccessMillis + "ms, maxEntries=" + maxEntries + (remote ? ", remote" : "") + "]"; }
}
