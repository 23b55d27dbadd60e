// Stand-in Jira: users, the logged-in user, permissions and project roles of the in-memory Jira.
// Permissions: a Jira administrator (seed flag "admin") has ADMINISTER and SYSTEM_ADMIN and every project permission;
// ADMINISTER_PROJECTS also goes to members of a project's "Administrators" role; every other project permission
// (BROWSE_PROJECTS, CREATE_ISSUES, ...) to any logged-in user. Anonymous (null) users have none, as in Jira's default
// permission scheme, unless setAnonymousBrowse(true) grants BROWSE_PROJECTS to "Anyone" (a public Jira's scheme).
package standin.jira;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.permission.GlobalPermissionKey;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.security.GlobalPermissionManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.security.plugin.ProjectPermissionKey;
import com.atlassian.jira.security.roles.ProjectRole;
import com.atlassian.jira.security.roles.ProjectRoleManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.web.bean.I18nBean;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import standin.Host;

public final class MemSecurity implements UserManager, JiraAuthenticationContext, GlobalPermissionManager, PermissionManager, ProjectRoleManager {
    public static final String ADMINISTRATORS = "Administrators";

    private final Map<String, MemUser> users = new LinkedHashMap<>();
    private final Map<Long, MemRole> roles = new LinkedHashMap<>();
    /** project id -> role id -> user keys */
    private final Map<Long, Map<Long, Set<String>>> roleMembers = new LinkedHashMap<>();
    private volatile boolean anonymousBrowse;

    MemSecurity() {
        addRole(10000L, "Users", "A project role that represents users in a project");
        addRole(10001L, "Developers", "A project role that represents developers in a project");
        addRole(10002L, ADMINISTRATORS, "A project role that represents administrators in a project");
    }

    private void addRole(Long id, String name, String description) { roles.put(id, new MemRole(id, name, description)); }

    // ---- users

    /** Creates a user; admin: a Jira administrator. */
    public synchronized MemUser createUser(String name, String password, String displayName, boolean admin) {
        if (name == null || name.trim().isEmpty()) throw new IllegalArgumentException("a user needs a name");
        String key = name.trim().toLowerCase(Locale.ROOT);
        if (users.containsKey(key)) throw new IllegalArgumentException("user " + name + " exists already");
        MemUser u = new MemUser(name.trim(), password, displayName, admin);
        users.put(key, u);
        return u;
    }

    @Override public synchronized ApplicationUser getUserByName(String name) { return name == null ? null : users.get(name.trim().toLowerCase(Locale.ROOT)); }

    public synchronized List<ApplicationUser> users() { return new ArrayList<>(users.values()); }

    /** The user with this name and password, or null. */
    public synchronized ApplicationUser authenticate(String name, String password) {
        MemUser u = (MemUser) getUserByName(name);
        return u != null && u.passwordMatches(password) ? u : null;
    }

    private static boolean isAdmin(ApplicationUser user) {
        if (user instanceof MemUser) return ((MemUser) user).isAdmin();
        return false;
    }

    private ApplicationUser known(ApplicationUser user) {
        if (user == null) return null;
        if (user instanceof MemUser) return user;
        return getUserByName(user.getUsername());
    }

    // ---- JiraAuthenticationContext: the user of the current request (Host.user())

    @Override public ApplicationUser getLoggedInUser() {
        Object u = Host.user();
        if (u instanceof ApplicationUser) return (ApplicationUser) u;
        if (u instanceof String) return getUserByName((String) u);
        return null;
    }

    /**
     * This is always English here, whereas Jira gives the logged-in user's own locale setting or,
     * failing that, the instance default.
     */
    @Override public Locale getLocale() { return Locale.ENGLISH; }
    public I18nHelper getI18nHelper() { return new I18nBean(getLoggedInUser()); }

    // ---- permissions

    @Override public boolean hasPermission(GlobalPermissionKey key, ApplicationUser user) {
        if (key == null || user == null) return false;
        String k = key.toString();
        return (k.equals("ADMINISTER") || k.equals("SYSTEM_ADMIN")) && isAdmin(known(user));
    }

    @Override public boolean hasPermission(ProjectPermissionKey key, Project project, ApplicationUser user) {
        ApplicationUser u = known(user);
        if (key == null || project == null) return false;
        if (u == null) return anonymousBrowse && key.toString().equals("BROWSE_PROJECTS");
        if (isAdmin(u)) return true;
        if (key.toString().equals("ADMINISTER_PROJECTS")) return isUserInProjectRole(u, getProjectRole(ADMINISTRATORS), project);
        return true;
    }

    @Override public boolean hasPermission(ProjectPermissionKey key, Issue issue, ApplicationUser user) {
        if (issue == null) return false;
        Project p = issue.getProjectObject();
        return hasPermission(key, p, user);
    }

    /** Grants (true) or takes back BROWSE_PROJECTS for anonymous users ("Anyone" in the permission scheme). */
    public void setAnonymousBrowse(boolean anyoneMayBrowse) { this.anonymousBrowse = anyoneMayBrowse; }
    public boolean isAnonymousBrowse() { return anonymousBrowse; }

    // ---- project roles

    @Override public synchronized ProjectRole getProjectRole(Long id) { return id == null ? null : roles.get(id); }

    public synchronized ProjectRole getProjectRole(String name) {
        if (name == null) return null;
        for (MemRole r : roles.values()) if (r.getName().equalsIgnoreCase(name)) return r;
        return null;
    }

    @Override public synchronized Collection<ProjectRole> getProjectRoles() { return new ArrayList<>(roles.values()); }

    @Override public synchronized boolean isUserInProjectRole(ApplicationUser user, ProjectRole role, Project project) {
        if (user == null || role == null || project == null) return false;
        Set<String> members = roleMembers.getOrDefault(project.getId(), Map.of()).get(role.getId());
        return members != null && members.contains(user.getKey());
    }

    /** Adds a user to a project role (by role name) in a project. */
    public synchronized void addRoleMember(Long projectId, String roleName, String userName) {
        ProjectRole role = getProjectRole(roleName);
        if (role == null) throw new IllegalArgumentException("no project role " + roleName);
        ApplicationUser u = getUserByName(userName);
        if (u == null) throw new IllegalArgumentException("no user " + userName);
        roleMembers.computeIfAbsent(projectId, k -> new LinkedHashMap<>()).computeIfAbsent(role.getId(), k -> new LinkedHashSet<>()).add(u.getKey());
    }

    public synchronized void removeRoleMember(Long projectId, String roleName, String userName) {
        ProjectRole role = getProjectRole(roleName);
        ApplicationUser u = getUserByName(userName);
        if (role == null || u == null) return;
        Set<String> members = roleMembers.getOrDefault(projectId, Map.of()).get(role.getId());
        if (members != null) members.remove(u.getKey());
    }

    synchronized void forgetProject(Long projectId) { roleMembers.remove(projectId); }
}
