// Stand-in SAL: plug-in settings kept in memory. As SAL's, values are String, List<String>, Map<String, String> or
// Properties (anything else: IllegalArgumentException); putting null removes the key; keys are at most 255 characters.
package standin.jira;

import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

public final class MemPluginSettings implements PluginSettingsFactory {
    private final Map<String, Object> global = new ConcurrentHashMap<>();
    private final Map<String, Map<String, Object>> byKey = new ConcurrentHashMap<>();

    @Override public PluginSettings createGlobalSettings() { return new Settings(global); }

    /** The settings of a project or other key (real SAL: createSettingsForKey). */
    public PluginSettings createSettingsForKey(String key) {
        return key == null ? createGlobalSettings() : new Settings(byKey.computeIfAbsent(key, k -> new ConcurrentHashMap<>()));
    }

    private static final class Settings implements PluginSettings {
        private final Map<String, Object> values;
        Settings(Map<String, Object> values) { this.values = values; }

        @Override public Object get(String key) { return copy(values.get(check(key))); }

        @Override public Object put(String key, Object value) {
            check(key);
            if (value == null) return values.remove(key);
            if (!(value instanceof String || value instanceof List || value instanceof Map || value instanceof Properties))
                throw new IllegalArgumentException("Property type: " + value.getClass() + " not supported");
            return values.put(key, copy(value));
        }

        @Override public Object remove(String key) { return values.remove(check(key)); }

        private static String check(String key) {
            if (key == null) throw new IllegalArgumentException("The plugin settings key cannot be null");
            if (key.length() > 255) throw new IllegalArgumentException("The plugin settings key cannot be more than 255 characters");
            return key;
        }

        private static Object copy(Object v) {
            if (v instanceof Properties) { Properties p = new Properties(); p.putAll((Properties) v); return p; }
            if (v instanceof List) return new ArrayList<>((List<?>) v);
            if (v instanceof Map) return new LinkedHashMap<>((Map<?, ?>) v);
            return v;
        }
    }
}
