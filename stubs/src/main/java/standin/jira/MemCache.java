// Stand-in Atlassian cache: a named cache that loads absent keys through its loader, keeps at most maxEntries (least
// recently used go first) and forgets entries not read for expireAfterAccess. Null keys and values are not cached.
package standin.jira;

import com.atlassian.cache.Cache;
import com.atlassian.cache.CacheLoader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public final class MemCache<K, V> implements Cache<K, V> {
    private final String name;
    private volatile CacheLoader<K, V> loader;
    private final Long expireAfterAccess;
    private final Map<K, Entry<V>> entries;

    private static final class Entry<V> {
        final V value;
        long lastAccess;
        Entry(V value) { this.value = value; this.lastAccess = System.currentTimeMillis(); }
    }

    MemCache(String name, CacheLoader<K, V> loader, MemCacheSettings settings) {
        this.name = name;
        this.loader = loader;
        this.expireAfterAccess = settings == null ? null : settings.getExpireAfterAccess();
        final Integer max = settings == null ? null : settings.getMaxEntries();
        this.entries = new LinkedHashMap<K, Entry<V>>(16, 0.75f, true) {
            @Override protected boolean removeEldestEntry(Map.Entry<K, Entry<V>> eldest) { return max != null && size() > max; }
        };
    }

    void setLoader(CacheLoader<K, V> loader) { this.loader = loader; }

    @Override public String getName() { return name; }

    @Override public V get(K key) {
        if (key == null) throw new NullPointerException("cache key");
        synchronized (entries) {
            Entry<V> e = entries.get(key);
            if (e != null && !expired(e)) { e.lastAccess = System.currentTimeMillis(); return e.value; }
            if (e != null) entries.remove(key);
        }
        CacheLoader<K, V> l = loader;
        if (l == null) return null;
        V value = l.load(key);
        if (value != null) synchronized (entries) { entries.put(key, new Entry<>(value)); }
        return value;
    }

    private boolean expired(Entry<V> e) { return expireAfterAccess != null && System.currentTimeMillis() - e.lastAccess > expireAfterAccess; }

    @Override public Collection<K> getKeys() {
        synchronized (entries) {
            entries.values().removeIf(this::expired);
            return new ArrayList<>(entries.keySet());
        }
    }

    @Override public void remove(K key) { synchronized (entries) { entries.remove(key); } }
    @Override public void removeAll() { synchronized (entries) { entries.clear(); } }
    @Override public String toString() { return "Cache[" + name + ", " + getKeys().size() + " entries]"; }
}
