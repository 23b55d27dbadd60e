// Stand-in Jira: the module keys the launcher gave the plug-in's module objects (from the descriptor).
package standin;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class Modules {
    private static final Map<Object, String> KEYS = new ConcurrentHashMap<>();
    private Modules() { }
    public static void key(Object module, String key) { KEYS.put(module, key); }
    public static String keyOf(Object module) { return KEYS.get(module); }
}
