// Stand-in Jira: application properties (Jira's and SAL's), the base URLs and avatar URLs.
// jira.baseurl comes from the system property jira.baseurl (default http://127.0.0.1:2990/jira); SAL's getVersion
// from the system property jira.version (the launcher sets it per build; default 8.20.0).
package standin.jira;

import com.atlassian.jira.avatar.Avatar;
import com.atlassian.jira.avatar.AvatarService;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.issue.fields.rest.json.beans.JiraBaseUrls;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class MemProperties implements ApplicationProperties, com.atlassian.sal.api.ApplicationProperties, JiraBaseUrls, AvatarService {
    public static final String DEFAULT_BASE_URL = "http://127.0.0.1:2990/jira";
    private static final Map<String, String> DEFAULTS = new LinkedHashMap<>();
    static {
        DEFAULTS.put("jira.title", "Jira");
        DEFAULTS.put("jira.lf.favicon.url", "/favicon.ico");
        DEFAULTS.put("jira.date.picker.java.format", "d/MMM/yy");
        DEFAULTS.put("jira.date.picker.javascript.format", "%e/%b/%y");
        DEFAULTS.put("jira.date.time.picker.java.format", "dd/MMM/yy h:mm a");
        DEFAULTS.put("jira.date.time.picker.javascript.format", "%e/%b/%y %I:%M %p");
        DEFAULTS.put("jira.lf.date.complete", "dd/MMM/yy h:mm a");
        DEFAULTS.put("jira.lf.date.dmy", "dd/MMM/yy");
        DEFAULTS.put("jira.i18n.language.index", "english");
        DEFAULTS.put("jira.default.timezone", java.util.TimeZone.getDefault().getID());
    }

    private final Map<String, String> values = new ConcurrentHashMap<>();

    // ---- Jira's ApplicationProperties

    @Override public String getString(String key) {
        if (key == null) return null;
        if ("jira.baseurl".equals(key)) return baseUrl();
        return values.get(key);
    }

    @Override public String getDefaultBackedString(String key) {
        String v = getString(key);
        return v != null ? v : key == null ? null : DEFAULTS.get(key);
    }

    /** Sets a property (null removes it); jira.baseurl is the system property of that name. */
    public void setString(String key, String value) {
        if ("jira.baseurl".equals(key)) {
            // Setting or clearing jira.baseurl changes a JVM-wide system property. Every
            // MemProperties instance in the process, and anything else that reads that property,
            // sees the change. Jira instead keeps the base URL as a stored application property.
            if (value == null) System.clearProperty("jira.baseurl"); else System.setProperty("jira.baseurl", value);
        } else if (value == null) values.remove(key);
        else values.put(key, value);
    }

    // ---- SAL's ApplicationProperties

    @Override public String getVersion() { return System.getProperty("jira.version", "8.20.0"); }
    public String getDisplayName() { return "JIRA"; }

    // ---- JiraBaseUrls

    @Override public String baseUrl() {
        String url = System.getProperty("jira.baseurl", DEFAULT_BASE_URL);
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }

    @Override public String restApi2BaseUrl() { return baseUrl() + "/rest/api/2/"; }

    // ---- AvatarService

    @Override public URI getAvatarAbsoluteURL(ApplicationUser remoteUser, ApplicationUser avatarUser, Avatar.Size size) {
        String owner = avatarUser == null ? "" : "&ownerId=" + encode(avatarUser.getKey());
        return URI.create(baseUrl() + "/secure/useravatar?size=" + size(size) + owner);
    }

    @Override public URI getProjectAvatarAbsoluteURL(Project project, Avatar.Size size) {
        return URI.create(baseUrl() + "/secure/projectavatar?size=" + size(size) + (project == null ? "" : "&pid=" + project.getId()));
    }

    private static String size(Avatar.Size size) { return size == null ? "large" : size.toString(); }
    private static String encode(String s) { return URLEncoder.encode(s, StandardCharsets.UTF_8); }
}
