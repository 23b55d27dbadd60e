// Stand-in Jira: the module keys the launcher gave the plug-in's module objects (from the descriptor).
package standin;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class Modules {
    private static final Map<Object, String> KEYS = new ConcurrentHashMap<>();
    private static final Map<String, Object> BY_KEY = new ConcurrentHashMap<>();
    private static final Map<Object, Object> DESCRIPTORS = new ConcurrentHashMap<>();
    private Modules() { }
    public static void key(Object module, String key) { KEYS.put(module, key); BY_KEY.putIfAbsent(key, module); }
    public static String keyOf(Object module) { return KEYS.get(module); }
    /** The first module object given this complete key (e.g. "com.jalrivia.jira.versioning:bundle-name-searcher"), or null. */
    public static Object byKey(String key) { return BY_KEY.get(key); }
    /** The module descriptor the host made for a module object (e.g. a custom field searcher's). */
    public static void descriptor(Object module, Object descriptor) { DESCRIPTORS.put(module, descriptor); }
    public static Object descriptorOf(Object module) { return DESCRIPTORS.get(module); }
    /** Forgets every module (a fresh start of the plug-in). */
    public static void clear() { KEYS.clear(); BY_KEY.clear(); DESCRIPTORS.clear(); }
}
