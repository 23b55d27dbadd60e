// Stand-in Jira: a user of the in-memory Jira (key = lower-case user name).
package standin.jira;

import com.atlassian.jira.user.ApplicationUser;
import java.util.Locale;

public final class MemUser implements ApplicationUser {
    private final String key;
    private final String username;
    private final String displayName;
    private final String password;
    private final boolean admin;

    MemUser(String username, String password, String displayName, boolean admin) {
        this.username = username;
        this.key = username.toLowerCase(Locale.ROOT);
        this.password = password;
        this.displayName = displayName == null ? username : displayName;
        this.admin = admin;
    }

    @Override public String getKey() { return key; }
    @Override public String getUsername() { return username; }
    @Override public String getDisplayName() { return displayName; }
    /** Also the real ApplicationUser's name. */
    public String getName() { return username; }
    /** A Jira administrator (global permissions ADMINISTER and SYSTEM_ADMIN). */
    public boolean isAdmin() { return admin; }
    boolean passwordMatches(String given) { return password != null && password.equals(given); }

    @Override public boolean equals(Object o) { return o instanceof ApplicationUser && key.equals(((ApplicationUser) o).getKey()); }
    @Override public int hashCode() { return key.hashCode(); }
    @Override public String toString() { return username; }
}
