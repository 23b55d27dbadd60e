// Stand-in Jira: the registry of the host's services (what Jira's container holds), filled by the Launcher.
package standin;

import java.util.LinkedHashMap;
import java.util.Map;

public final class Host {
    private static final Map<Class<?>, Object> SERVICES = new LinkedHashMap<>();
    private static final ThreadLocal<Object> CURRENT_USER = new ThreadLocal<>();
    private static final ThreadLocal<Object> CURRENT_REQUEST = new ThreadLocal<>();

    private Host() { }

    public static synchronized <T> void put(Class<T> type, T service) { SERVICES.put(type, service); }

    public static synchronized <T> T get(Class<T> type) {
        Object o = SERVICES.get(type);
        if (o == null) {
            for (Object s : SERVICES.values()) {
                if (type.isInstance(s)) { o = s; break; }
            }
        }
        return type.cast(o);
    }

    public static synchronized Map<Class<?>, Object> all() { return new LinkedHashMap<>(SERVICES); }

    @SuppressWarnings("unchecked")
    public static <U> U user() { return (U) CURRENT_USER.get(); }
    public static void setUser(Object user) { CURRENT_USER.set(user); }
    @SuppressWarnings("unchecked")
    public static <R> R request() { return (R) CURRENT_REQUEST.get(); }
    public static void setRequest(Object request) { CURRENT_REQUEST.set(request); }
}
