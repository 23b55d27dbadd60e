// Stand-in Jira search: the JQL functions registered from the plug-in descriptor, by function name.
package standin.search;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class JqlFunctions {
    private static final Map<String, Object> FUNCTIONS = new ConcurrentHashMap<>();
    private JqlFunctions() { }
    public static void register(String name, Object function) { FUNCTIONS.put(name.toLowerCase(), function); }
    public static Object get(String name) { return FUNCTIONS.get(name.toLowerCase()); }
    public static void clear() { FUNCTIONS.clear(); }
}
