// Stand-in Jira: user preferences kept in memory, one ExtendedPreferences per user (one shared for anonymous).
package standin.jira;

import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.preferences.ExtendedPreferences;
import com.atlassian.jira.user.preferences.UserPreferencesManager;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class MemUserPreferences implements UserPreferencesManager {
    private final Map<String, Prefs> prefs = new ConcurrentHashMap<>();

    @Override public ExtendedPreferences getExtendedPreferences(ApplicationUser user) {
        return prefs.computeIfAbsent(user == null ? "" : user.getKey(), k -> new Prefs());
    }

    /** A user's preferences, with setters. */
    public Prefs preferences(ApplicationUser user) { return (Prefs) getExtendedPreferences(user); }

    public static final class Prefs implements ExtendedPreferences {
        private final Map<String, String> values = new ConcurrentHashMap<>();
        @Override public String getText(String key) { return values.get(key); }
        public String getString(String key) { return values.get(key); }
        public void setText(String key, String value) { if (value == null) values.remove(key); else values.put(key, value); }
        public void setString(String key, String value) { setText(key, value); }
        public void remove(String key) { values.remove(key); }
        public boolean containsKey(String key) { return values.containsKey(key); }
        @Override public String toString() { return values.toString(); }
    }
}
