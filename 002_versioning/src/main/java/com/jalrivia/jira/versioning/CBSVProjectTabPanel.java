/*
 * Renders the component-version mapping tab on a project's browse page. showPanel offers the tab
 * when fix versions or components are visible in at least one field scheme. createVelocityParams
 * records the project key in a thread-local and puts this object into the template as "action".
 * The template can then call getCurrentProject, getCurrentMappings and isCurrentUserRestricted,
 * which all resolve the project through that thread-local. Those getters therefore only work on
 * the rendering thread, after createVelocityParams has run for the same request.
 */
package com.jalrivia.jira.versioning;

import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.plugin.projectpanel.impl.AbstractProjectTabPanel;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.project.browse.BrowseContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.web.FieldVisibilityManager;
import com.atlassian.sal.api.message.I18nResolver;
import com.jalrivia.jira.versioning.licensing.LicenseManager;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public class CBSVProjectTabPanel extends AbstractProjectTabPanel
{
    /**
     * One key per rendering thread, so concurrent requests for different projects do not see each
     * other's project; the value is never removed, so a thread keeps the last key until it renders
     * again.
     */
    private ThreadLocal<String> currentProjectKey = new ThreadLocal();
    private final CmpVersionMappingService versionMappingService;
    private final FieldVisibilityManager fieldVisibilityManager;
    private final I18nResolver i18nResolver;
    private final ProjectManager projectManager;
    private final ApplicationProperties applicationProperties;
    private final LicenseManager licenseManager;
    
    public CBSVProjectTabPanel(CmpVersionMappingService mappingService, FieldVisibilityManager fieldVisibilityManager, I18nResolver i18nResolver, ProjectManager projectManager, ApplicationProperties applicationProperties, LicenseManager licenseManager) {
        this.versionMappingService = mappingService;
        this.fieldVisibilityManager = fieldVisibilityManager;
        this.i18nResolver = i18nResolver;
        this.projectManager = projectManager;
        this.applicationProperties = applicationProperties;
        this.licenseManager = licenseManager;
    }

    public boolean showPanel(BrowseContext ctx) {
        // The tab is hidden only when both fields are hidden in every scheme of the project; one
        // visible field is enough to show it.
        return !fieldVisibilityManager.isFieldHiddenInAllSchemes(ctx.getProject().getId(), "fixVersions", null)
               || !fieldVisibilityManager.isFieldHiddenInAllSchemes(ctx.getProject().getId(), "components", null);
    }

    @Override
    protected Map<String, Object> createVelocityParams(BrowseContext ctx) {
        Map vParams = super.createVelocityParams(ctx);
        Project currentProject = ctx.getProject();
        // Must be stored before the template runs, because every getter below depends on this key.
        currentProjectKey.set(currentProject.getKey());
        // The two Jira date-picker formats let the template format dates and times the way the
        // date pickers expect.
        vParams.put("dateFormat", applicationProperties.getDefaultBackedString("jira.date.picker.javascript.format"));
        vParams.put("timeFormat",applicationProperties.getDefaultBackedString("jira.date.time.picker.javascript.format"));
        vParams.put("action", this);
        return vParams;
    }
    
    public String getLicenseMessage() {
        return licenseManager.getLicenseStatusMessage();
    }

    public String getText(String key, Serializable... args) {
        return i18nResolver.getText(key, args);
    }
    
    public boolean isCurrentUserRestricted() {
        final Project project = getCurrentProject();
        // authenticationContext is inherited from AbstractProjectTabPanel, not injected here.
        final ApplicationUser currentUser = authenticationContext.getLoggedInUser();
        final boolean adminProject = versionMappingService.hasAdministerProjectPermission(project, currentUser);
        final boolean canManage = versionMappingService.hasCMPermission(project, currentUser);
        
        // Restricted means holding neither project-admin nor CM permission; holding either one
        // lifts the restriction.
        if (!adminProject && !canManage) {
            return true;
        }
        return false;
    }
    
    public String getCurrentProjectKey() {
        return currentProjectKey.get();
    }
    
    public Project getCurrentProject() {
        // Resolves the project again from the thread-local key on each call instead of caching the
        // Project object.
        return this.projectManager.getProjectByCurrentKey(getCurrentProjectKey());
    }
    
    public List<CmpVersionMappingImp> getCurrentMappings()
    {
        final Project currentProject = getCurrentProject();
        // Mappings are fetched by the project's id, through the Long overload of getAllMappings.
        return versionMappingService.getAllMappings(currentProject.getId());
    }
}
