/*
 * Collects the permission checks, licence check and response building used for REST handling.
 * Boolean methods such as canAdministerProjectAs report whether a user may act. The require
 * methods instead throw a WebApplicationException, which JAX-RS turns into a 403 response, so a
 * caller runs them before doing work. Checks without a user argument read the logged-in user from
 * JiraAuthenticationContext, and project checks resolve keys and ids through ProjectManager,
 * treating unknown projects as forbidden.
 */
package com.jalrivia.jira.versioning.util;

import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.properties.APKeys;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.permission.GlobalPermissionKey;
import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.GlobalPermissionManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.security.roles.ProjectRoleManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.I18nHelper;
import com.jalrivia.jira.versioning.CmpVersionMappingServiceImpl;
import com.jalrivia.jira.versioning.Errors;
import com.jalrivia.jira.versioning.data.WithID;
import com.jalrivia.jira.versioning.licensing.LicenseManager;
import com.jalrivia.jira.versioning.settings.SettingsService;

import java.net.URI;
import java.net.URISyntaxException;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RESTHelper {

    /**
     * Log messages from this helper appear under the CmpVersionMappingServiceImpl logger name.
     */
    private Logger logger = LoggerFactory.getLogger(CmpVersionMappingServiceImpl.class);

    private final ApplicationProperties applicationProperties;

    private final LicenseManager licenseManager;

    private final GlobalPermissionManager globalPermissionManager;

    private final JiraAuthenticationContext authenticationContext;

    private final PermissionManager permissionManager;

    private final ProjectManager projectManager;

    private final ProjectRoleManager projectRoleManager;

    private final SettingsService settingsService;

    private final I18nHelper i18nHelper;

    public RESTHelper(
            ApplicationProperties applicationProperties,
            LicenseManager licenseManager,
            GlobalPermissionManager globalPermissionManager,
            JiraAuthenticationContext authenticationContext,
            PermissionManager permissionManager,
            ProjectManager projectManager,
            ProjectRoleManager projectRoleManager,
            SettingsService settingsService,
            I18nHelper i18nHelper) {
        this.applicationProperties = applicationProperties;
        this.licenseManager = licenseManager;
        this.globalPermissionManager = globalPermissionManager;
        this.authenticationContext = authenticationContext;
        this.permissionManager = permissionManager;
        this.projectManager = projectManager;
        this.projectRoleManager = projectRoleManager;
        this.settingsService = settingsService;
        this.i18nHelper = i18nHelper;
    }

    public boolean isConfigurationManager(Project project, ApplicationUser loggedInUser) {
        // The configuration manager role is chosen in plugin settings. When none is set, the check
        // is false without consulting project roles.
        Long configurationManagerRoleId = settingsService.getPluginConfiguration().getConfigurationManagementRoleId();
        return configurationManagerRoleId != null && projectRoleManager.isUserInProjectRole(
                loggedInUser,
                projectRoleManager.getProjectRole(configurationManagerRoleId),
                project);
    }

    public Response createdResponse(WithID result, String path) {
        String jiraBaseUrl = applicationProperties.getString(APKeys.JIRA_BASEURL);
        try {
            // The Location header is the Jira base URL plus the plugin's REST path, the given path
            // and the result's id. For example, path "items" with id 7 ends in /latest/items/7.
            // The result is also sent as the body of the 201 response.
            return Response
                    .created(new URI(jiraBaseUrl  + "/rest/com.jalrivia.jira.mapping/latest/" + path + "/"+result.getID()))
                    .entity(result)
                    .build();
        } catch (URISyntaxException e) {
            // A path that cannot form a URI, such as one containing spaces, ends in a bare 500
            // response rather than an exception.
            logger.warn("Invalid uri", e);
            return Response.serverError().build();
        }
    }

    public void checkLicense() {
        // Any non-empty status message is taken as a licence problem and aborts the request with
        // 400 and the localized licence error title.
        if (licenseManager.getLicenseStatusMessage().length() != 0)
            throw new WebApplicationException(
                    Response.status(Response.Status.BAD_REQUEST).
                            entity(Errors.from(i18nHelper.getText("com.jalrivia.jira.versioning.license.error-title"))).
                            build());
    }

    public void requireBrowseProject(String projectKey) {
        ApplicationUser user = authenticationContext.getLoggedInUser();
        // Browse permission is enough on its own; otherwise the project administrator test below
        // decides and throws 403 if it fails.
        if (permissionManager.hasPermission(
                ProjectPermissions.BROWSE_PROJECTS,
                projectManager.getProjectObjByKey(projectKey),
                user))
            return;
        // users without browse permission may still pass as project administrators
        requireAdminProject(projectKey);
    }

    public void requireBrowseProjectById(Long projectId) {
        // A null id, or an id with no project, is rejected with 403 before the key-based check
        // runs.
        if (projectId == null)
            throw new WebApplicationException(Response.Status.FORBIDDEN);
        Project project = projectManager.getProjectObj(projectId);
        if (project == null)
            throw new WebApplicationException(Response.Status.FORBIDDEN);

        requireBrowseProject(project.getKey());
    }

    public void requireAdminProjectById(Long projectId) {
        if (projectId == null)
            throw new WebApplicationException(Response.Status.FORBIDDEN);
        Project project = projectManager.getProjectObj(projectId);
        if (project == null)
            throw new WebApplicationException(Response.Status.FORBIDDEN);

        ApplicationUser user = authenticationContext.getLoggedInUser();
        // Passes for project administrators, global or system administrators, and members of the
        // configured configuration manager role.
        if (!canAdministerProjectAs(project, user))
            throw new WebApplicationException(Response.Status.FORBIDDEN);
    }

    public boolean isComponentLead(long componentId) {
        ApplicationUser user = authenticationContext.getLoggedInUser();
        // False for anonymous users and unknown component ids; otherwise true only when the user's
        // key equals the component's stored lead.
        ProjectComponent component = ComponentAccessor.getProjectComponentManager().getProjectComponent(componentId);
        if (component == null || user == null)
            return false;
        return user.getKey().equals(component.getLead());
    }

    public void requireAdminProject(String projectKey) {
        // The key is turned into an id only to reuse the id-based check, so an unknown key gets
        // 403 here as well.
        Project project = projectManager.getProjectObjByKey(projectKey);
        if (project == null)
            throw new WebApplicationException(Response.Status.FORBIDDEN);

        requireAdminProjectById(project.getId());
    }

    public boolean isGlobalAdmin() {
        // Only the ADMINISTER global permission is checked here; isSystemAdmin tests SYSTEM_ADMIN
        // separately.
        return globalPermissionManager.hasPermission(
                GlobalPermissionKey.ADMINISTER,
                authenticationContext.getLoggedInUser());
    }

    public boolean canAdministerProject(Project project) {
        return canAdministerProjectAs(project, authenticationContext.getLoggedInUser());
    }

    public boolean canAdministerProjectAs(Project project, ApplicationUser user) {
        // The four checks short-circuit left to right, so plugin settings and project roles are
        // read only when every permission check has failed.
        return permissionManager.hasPermission(
                ProjectPermissions.ADMINISTER_PROJECTS,
                project,
                user) || globalPermissionManager.hasPermission(
                GlobalPermissionKey.ADMINISTER,
                user) || globalPermissionManager.hasPermission(
                GlobalPermissionKey.SYSTEM_ADMIN,
                user) || isConfigurationManager(project, user);
    }

    public boolean canManageProject(Project project, ApplicationUser user) {
        // Any user who may browse the project passes, as does an administrator or configuration
        // manager who lacks browse permission.
        return canAdministerProjectAs(project, user) || canBrowseProjectAs(project, user);
    }

    public boolean canBrowseProject(Project project) {
        return canBrowseProjectAs(project, authenticationContext.getLoggedInUser());
    }

    public boolean canBrowseProjectAs(Project project, ApplicationUser user) {
        // Unlike requireBrowseProject, this has no administrator fallback: it checks only the
        // browse permission.
        return permissionManager.hasPermission(
                ProjectPermissions.BROWSE_PROJECTS,
                project,
                user);
    }

    public boolean isSystemAdmin() {
        return globalPermissionManager.hasPermission(
                GlobalPermissionKey.SYSTEM_ADMIN,
                authenticationContext.getLoggedInUser());
    }
}
