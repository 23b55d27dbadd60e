/*
 * Gives project-scoped Jira admin pages and web panels a shared base: it holds the active project
 * key, resolves the project from it on demand, and answers permission and plugin-state questions
 * for templates. As a ContextProvider, getContextMap reads the project from the incoming context,
 * sets the key, and fills the context with this action, date formats, i18n helpers and Jira's
 * default Velocity parameters. Project lookups are not cached, so every permission check resolves
 * the project again from the current key.
 */
package com.jalrivia.jira.versioning;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.util.JiraVelocityUtils;
import com.atlassian.jira.web.ExecutingHttpRequest;
import com.atlassian.jira.web.action.JiraWebActionSupport;
import com.atlassian.plugin.web.ContextProvider;
import com.jalrivia.jira.versioning.licensing.LicenseManager;
import com.jalrivia.jira.versioning.settings.SettingsService;
import com.jalrivia.jira.versioning.settings.UserPreferencesSupport;
import com.jalrivia.jira.versioning.util.RESTHelper;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProjectAwareWebworkAction extends JiraWebActionSupport implements ContextProvider {

    private static final Logger log = LoggerFactory.getLogger(ProjectAwareWebworkAction.class);

    /**
     * Key of the active project. It is set through setProjectKey, either by the web framework or
     * by getContextMap, and every project lookup reads it.
     */
    protected String _projectKey;

    protected final RESTHelper restHelper;
    private final JiraAuthenticationContext authenticationContext;
    private final UserPreferencesSupport userPreferencesSupport;
    private final LicenseManager licenseManager;
    private final SettingsService settingsService;


    public ProjectAwareWebworkAction(RESTHelper restHelper,
                                     JiraAuthenticationContext authenticationContext,
                                     UserPreferencesSupport userPreferencesSupport,
                                     LicenseManager licenseManager,
                                     SettingsService settingsService) {

        this.restHelper = restHelper;
        this.authenticationContext = authenticationContext;
        this.userPreferencesSupport = userPreferencesSupport;
        this.licenseManager = licenseManager;
        this.settingsService = settingsService;
    }

    public void setProjectKey(String key) {
        log.debug("Active project:{}", key);
        this._projectKey = key;
    }

    public String getProjectKey() {
        return _projectKey;
    }

    /**
     * Needs the project key to be set first, since the project it publishes is looked up from that
     * key.
     */
    protected void initRequest() {

        final Project project = getProject();

        // Make the project available to request-scoped lookups.
        getHttpRequest().setAttribute("project", project);
        final HttpServletRequest request = ExecutingHttpRequest.get();

        // Publishes the same project on the thread's executing request under a second, fully
        // qualified attribute name, for lookups that read that name instead of "project".
        request.setAttribute("com.atlassian.jira.projectconfig.util.ServletRequestProjectConfigRequestCache:project", project);
    }

    /**
     * Looks the project up by key on every call, so isReadonly, which checks two roles, performs
     * two lookups.
     */
    public Project getProject() {
        return getProjectManager().getProjectObjByKey(_projectKey);
    }

    /**
     * Used by isReadonly; asks RESTHelper whether the logged-in user is a configuration manager of
     * the current project.
     */
    boolean isCMOfProject() {
        return restHelper.isConfigurationManager(getProject(), authenticationContext.getLoggedInUser());
    }

    public boolean isAdministratorOfProject() {
        return restHelper.canAdministerProjectAs(getProject(), authenticationContext.getLoggedInUser());
    }

    /**
     * Read-only means the user is neither a project administrator nor a configuration manager, and
     * either role alone allows editing. Example: admin false and CM true gives false.
     */
    public boolean isReadonly() {
        return !isAdministratorOfProject() && !isCMOfProject();
    }

    public void init(Map<String, String> params) {
        params.get("projectKey");
    }

    @Override
    public Map<String, Object> getContextMap(Map<String, Object> context) {
        // Expects the caller's context to hold a Project under "project"; if that entry is
        // missing, project.getKey() throws a NullPointerException.
        final Project project = (Project) context.get("project");
        setProjectKey(project.getKey());

        // Exposes this action to templates, so they can call getters such as isReadonly and
        // getVersionFilters.
        context.put("action", this);

        final ApplicationProperties applicationProperties = ComponentAccessor.getApplicationProperties();

        context.put("applicationProperties", applicationProperties);

        // Date and time picker formats come from application properties, which fall back to
        // defaults when they are not set.
        context.put("dateFormat", applicationProperties.getDefaultBackedString("jira.date.picker.javascript.format"));
        context.put("timeFormat", applicationProperties.getDefaultBackedString("jira.date.time.picker.javascript.format"));

        // Messages are localized for the logged-in user.
        final I18nHelper i18nHelper = ComponentAccessor.getI18nHelperFactory().getInstance(authenticationContext.getLoggedInUser());
        context.put("i18n", i18nHelper);

        // Default Velocity parameters are merged last, so any key they share with the entries
        // above replaces those entries.
        context.putAll(JiraVelocityUtils.getDefaultVelocityParams(context, authenticationContext));


        return context;
    }

    public String getLicenseCheckMessage() {
        return licenseManager.getLicenseStatusMessage();
    }

    public UserPreferencesSupport.VersionFilters getVersionFilters() {
        return userPreferencesSupport.getVersionFilters();
    }

    public boolean isVersionsSynchronized() {
        return settingsService.getPluginConfiguration().isSynchProjectAndComponentVersions();
    }
}
