/*
 * Serves the plugin configuration as JSON under /configuration. The GET handler copies the shared
 * configuration from SettingsService, puts the caller's subcomponent auto-select preference from
 * UserPreferencesSupport into that copy and returns it. The PUT handler first checks that the
 * logged-in user holds global ADMINISTER or SYSTEM_ADMIN permission. Only then does it pass the
 * posted configuration to SettingsService, and it answers from the returned Errors.
 */
package com.jalrivia.jira.versioning.settings;

import com.atlassian.jira.permission.GlobalPermissionKey;
import com.atlassian.jira.security.GlobalPermissionManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.plugins.rest.common.security.AnonymousAllowed;
import com.jalrivia.jira.versioning.Errors;

import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path("/configuration")
@Produces({ MediaType.APPLICATION_JSON })
public class SettingsResource {

    private final SettingsService settingsService;

    private final JiraAuthenticationContext authenticationContext;

    private final GlobalPermissionManager globalPermissionManager;

    private final UserPreferencesSupport userPreferencesSupport;

    public SettingsResource(SettingsService settingsService, JiraAuthenticationContext authenticationContext, GlobalPermissionManager globalPermissionManager, UserPreferencesSupport userPreferencesSupport) {
        this.settingsService = settingsService;
        this.authenticationContext = authenticationContext;
        this.globalPermissionManager = globalPermissionManager;
        this.userPreferencesSupport = userPreferencesSupport;
    }

    // Marked as allowed for anonymous callers, so reading the configuration works without a login.
    @GET
    @AnonymousAllowed
    public Response getPluginConfiguration() {
        final PluginConfiguration shared = settingsService.getPluginConfiguration();
        // a copy for this request: the cached configuration is shared by all users
        final PluginConfiguration configuration = new PluginConfiguration(shared.isInvalidVersionsHighlighted(), shared.getInvalidVersionHighlightColor(),
                shared.isAppendBundleNameToVersion(), shared.isProjectVersionUsedForUnversionedComponents(), shared.getSuffixToAppendInvalidVersions(),
                shared.isDoNotAllowInvalidVersions(), shared.getVersionsInMultiComponentIssues(), shared.getNoComponentBehavior(),
                shared.getVersionSortStrategy(), shared.isDonNotShowArchivedVersions(), shared.getCustomVersionFieldIdList().toArray(new String[0]),
                shared.getVersionGroupsRemovedFrom(), shared.isSubcomponentsEnabled(), shared.isSubprojectsEnabled(), shared.getConfigurationManagementRoleId(),
                shared.isBundleVersionsAreAlwaysShown(), shared.isSynchProjectAndComponentVersions(), shared.isComponentLeadsAllowedToManageComponentVersion());
        // The copy starts with a fresh UserPreferences whose default is true, and this line
        // replaces that default with the caller's own value. Setting it on the copy keeps one
        // user's preference out of the shared instance that other requests read.
        configuration.getUserPreferences().autoSelectSubcomponents = userPreferencesSupport.getSubcomponentSelectionMode();
        return Response.ok().entity(configuration).build();
    }

    @PUT
    public Response updatePluginConfiguration(final PluginConfiguration pluginConfiguration) {
        final ApplicationUser loggedInUser = authenticationContext.getLoggedInUser();
        // Holding either permission is enough; a user who holds neither falls through to the 403
        // branch.
        if (globalPermissionManager.hasPermission(GlobalPermissionKey.ADMINISTER, loggedInUser)
                || globalPermissionManager.hasPermission(GlobalPermissionKey.SYSTEM_ADMIN, loggedInUser)) {
            Errors errors = settingsService.updatePluginConfiguration(pluginConfiguration);
            // A non-empty Errors returns 400 with the errors as the body, and an empty one returns
            // 200 with no body.
            if (errors.size() > 0) {
                return Response.status(Response.Status.BAD_REQUEST).entity(errors).build();
            }
            return Response.ok().build();
        } else {
            // The service is never called on this path, so the stored configuration stays
            // unchanged.
            throw new WebApplicationException(Response.Status.FORBIDDEN);
        }
    }
}
