// Stand-in Jira: the host's data (users, projects, components, versions, issues, custom fields) kept in memory,
// and the managers over it, registered in Host under the Jira/SAL/UPM interfaces the plug-in is given.
package standin.jira;

import com.atlassian.cache.CacheManager;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.jira.avatar.AvatarService;
import com.atlassian.jira.bc.project.component.ProjectComponentManager;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.datetime.DateTimeFormatter;
import com.atlassian.jira.datetime.DateTimeFormatterFactory;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.customfields.converters.DatePickerConverter;
import com.atlassian.jira.issue.customfields.manager.GenericConfigManager;
import com.atlassian.jira.issue.customfields.persistence.CustomFieldValuePersister;
import com.atlassian.jira.issue.customfields.searchers.transformer.CustomFieldInputHelper;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.rest.json.beans.JiraBaseUrls;
import com.atlassian.jira.issue.fields.screen.FieldScreenManager;
import com.atlassian.jira.jql.util.JqlLocalDateSupport;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.project.version.VersionManager;
import com.atlassian.jira.security.GlobalPermissionManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.security.roles.ProjectRoleManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.preferences.UserPreferencesManager;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.util.velocity.VelocityRequestContextFactory;
import com.atlassian.jira.web.FieldVisibilityManager;
import com.atlassian.jira.web.action.util.CalendarLanguageUtil;
import com.atlassian.jira.web.bean.I18nBean;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.velocity.VelocityManager;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import standin.Host;
import standin.upm.StandinLicenseManager;

public final class InMemoryJira {
    private static volatile MemJira store;
    private static volatile MemSecurity security;
    private static volatile MemCustomFields fields;
    private static volatile MemEventPublisher events;
    private static volatile MemCacheManager caches;
    private static volatile MemPluginSettings pluginSettings;
    private static volatile MemUserPreferences preferences;
    private static volatile MemProperties properties;
    private static volatile MemFieldScreens fieldScreens;

    private InMemoryJira() { }

    /** Registers every host service in Host (fresh, empty data). */
    public static synchronized void install() {
        security = new MemSecurity();
        store = new MemJira(security);
        fields = new MemCustomFields(store);
        events = new MemEventPublisher();
        caches = new MemCacheManager();
        pluginSettings = new MemPluginSettings();
        preferences = new MemUserPreferences();
        properties = new MemProperties();
        fieldScreens = new MemFieldScreens();
        MemI18n i18n = new MemI18n();
        MemDateTimeFormatter dates = new MemDateTimeFormatter();
        PlainHostObjects plain = new PlainHostObjects();

        Host.put(ProjectManager.class, store);
        Host.put(VersionManager.class, store);
        Host.put(ProjectComponentManager.class, store);
        Host.put(IssueManager.class, store);
        Host.put(UserManager.class, security);
        Host.put(JiraAuthenticationContext.class, security);
        Host.put(PermissionManager.class, security);
        Host.put(GlobalPermissionManager.class, security);
        Host.put(ProjectRoleManager.class, security);
        Host.put(CustomFieldManager.class, fields);
        Host.put(FieldVisibilityManager.class, fields);
        Host.put(UserPreferencesManager.class, preferences);
        Host.put(ApplicationProperties.class, properties);
        Host.put(com.atlassian.sal.api.ApplicationProperties.class, properties);
        Host.put(JiraBaseUrls.class, properties);
        Host.put(AvatarService.class, properties);
        Host.put(I18nResolver.class, i18n);
        Host.put(I18nHelper.BeanFactory.class, i18n);
        Host.put(I18nHelper.class, new I18nBean(null));
        Host.put(DateTimeFormatter.class, dates);
        Host.put(DateTimeFormatterFactory.class, dates);
        Host.put(DatePickerConverter.class, dates);
        Host.put(EventPublisher.class, events);
        Host.put(CacheManager.class, caches);
        Host.put(PluginSettingsFactory.class, pluginSettings);
        Host.put(PluginLicenseManager.class, new StandinLicenseManager());
        Host.put(FieldScreenManager.class, fieldScreens);
        Host.put(JqlLocalDateSupport.class, plain);
        Host.put(VelocityRequestContextFactory.class, plain);
        Host.put(VelocityManager.class, plain);
        Host.put(CalendarLanguageUtil.class, plain);
        Host.put(CustomFieldValuePersister.class, plain);
        Host.put(GenericConfigManager.class, plain);
        Host.put(CustomFieldInputHelper.class, plain);
    }

    /** Loads users, projects, components, versions and issues from the seed data file (JSON). */
    public static void seed(InputStream data) { Seed.load(store(), data); }

    /** All issues, in creation order (the search evaluates over these). Each is a copy: a change to one is kept only
     *  through IssueManager.updateIssue, as in Jira. */
    public static Collection<MutableIssue> issues() { return new ArrayList<>(store().issues()); }

    /** Creates a custom field of a plug-in's field type (its searcher may be null). */
    public static CustomField addCustomField(String name, CustomFieldType<?, ?> type, Object searcher) {
        return store().addCustomField(name, "", type, searcher);
    }

    public static List<CustomField> customFields() { return store().customFields(); }

    /** The user with this name and password (HTTP Basic auth), or null. */
    public static ApplicationUser authenticate(String name, String password) { return store().security().authenticate(name, password); }

    // ---- the stand-in's own access (launcher, search, tests)

    /** Projects, versions, components and issues (ProjectManager, VersionManager, ProjectComponentManager, IssueManager,
     *  plus createProject/updateProject/deleteProject, mergeVersion/moveVersion, updateComponent/deleteComponent, createIssue). */
    public static MemJira store() {
        MemJira s = store;
        if (s == null) throw new IllegalStateException("InMemoryJira.install() was not called");
        return s;
    }

    /** Users, permissions and project roles (createUser, addRoleMember, ...). */
    public static MemSecurity security() { return store().security(); }
    public static MemCustomFields customFieldManager() { store(); return fields; }
    public static MemEventPublisher events() { store(); return events; }
    public static MemCacheManager caches() { store(); return caches; }
    public static MemPluginSettings pluginSettings() { store(); return pluginSettings; }
    public static MemUserPreferences preferences() { store(); return preferences; }
    public static MemProperties properties() { store(); return properties; }
    public static MemFieldScreens fieldScreens() { store(); return fieldScreens; }

    /** A copy of the issue with this key, or null. */
    public static MemIssue issue(String key) { return (MemIssue) store().getIssueByKeyIgnoreCase(key); }

    public static ApplicationUser user(String name) { return security().getUserByName(name); }

    /** Stores a manual (not calculated) custom field value on an issue for good; null removes it. For a single-value
     *  field type (e.g. the bundle-name field) give its database value (a number: the bundle id) or its text form. */
    public static void setCustomFieldValue(String issueKey, CustomField field, Object value) {
        MemJira s = store();
        synchronized (s) {
            MemIssue stored = s.storedIssue(issueKey);
            if (stored == null) throw new IllegalArgumentException("no issue " + issueKey);
            stored.setCustomFieldValue(field, value);
        }
    }
}
