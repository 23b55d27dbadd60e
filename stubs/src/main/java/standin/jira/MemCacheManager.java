// Stand-in Atlassian cache: CacheManager. One cache per name; asking again for a name gives the same cache (its loader
// becomes the one given last and its entries are dropped, as the plug-in's components are made anew on a restart).
package standin.jira;

import com.atlassian.cache.Cache;
import com.atlassian.cache.CacheLoader;
import com.atlassian.cache.CacheManager;
import com.atlassian.cache.CacheSettings;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class MemCacheManager implements CacheManager {
    private final Map<String, MemCache<?, ?>> caches = new LinkedHashMap<>();

    @SuppressWarnings("unchecked")
    @Override public synchronized <K, V> Cache<K, V> getCache(String name, CacheLoader<K, V> loader, CacheSettings settings) {
        if (name == null) throw new NullPointerException("cache name");
        MemCache<K, V> cache = (MemCache<K, V>) caches.get(name);
        if (cache == null) {
            cache = new MemCache<>(name, loader, settings instanceof MemCacheSettings ? (MemCacheSettings) settings : null);
            caches.put(name, cache);
        } else if (loader != null) {
            cache.setLoader(loader);
            cache.removeAll();
        }
        return cache;
    }

    /** The cache of this name, or null. */
    public synchronized Cache<?, ?> cache(String name) { return caches.get(name); }
    public synchronized List<Cache<?, ?>> caches() { return new ArrayList<>(caches.values()); }
    /** Empties every cache. */
    public synchronized void flushCaches() { for (MemCache<?, ?> c : caches.values()) c.removeAll(); }
}
