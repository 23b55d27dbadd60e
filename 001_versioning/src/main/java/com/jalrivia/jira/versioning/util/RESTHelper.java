/*
 * Shared access checks and response builders for the plugin's REST resources. The check methods
 * return normally when access is allowed and otherwise throw WebApplicationException, which JAX-RS
 * turns into the carried response: 403 for permission failures, and 400 with an error entity when
 * the license check fails. The has and is methods answer the same questions as booleans for
 * callers that branch instead of failing. Project administration is granted by Jira's project
 * admin permission, by either global admin level, or by membership in the configuration-management
 * role chosen in the plugin settings. The id-based admin check treats a missing id or an unknown
 * project as forbidden.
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

public class RESTHelper
{
	private Logger log = LoggerFactory.getLogger(CmpVersionMappingServiceImpl.class);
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
			I18nHelper i18nHelper
	)
	{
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

	public boolean hasCMPermission(Project projectObject, ApplicationUser loggedInUser)
	{
		// The role id is read from the plugin configuration on every call; with no role configured
		// this permission is never granted and the role lookup is skipped.
		Long cmRoleId = settingsService.getPluginConfiguration().getConfigurationManagementRoleId();
		return cmRoleId != null && projectRoleManager.isUserInProjectRole(loggedInUser, projectRoleManager.getProjectRole(cmRoleId), projectObject);
	}


	public Response getCreatedResponse(WithID withID, String path)
	{
		// The Location header is built as base URL + "/rest/com.jalrivia.jira.mapping/latest/" +
		// path + "/" + id; for example, path "bundle" and id 7 end in "/latest/bundle/7". The
		// created object is also returned as the response body.
		String baseURL = applicationProperties.getString(APKeys.JIRA_BASEURL);
		try
		{
			return Response.created(new URI(
					baseURL + "/rest/com.jalrivia.jira.mapping/latest/" + path + "/" + withID.getID()
			)).entity(withID).build();
		}
		catch (URISyntaxException e)
		{
			// A path that does not form a valid URI, for instance one containing spaces, yields a
			// 500 response instead of 201.
			log.warn("Invalid uri", e);
			return Response.serverError().build();
		}
	}

	public void checkLicense()
	{
		String licenseCheckMessage = licenseManager.getLicenseCheckMessage();
		// Any non-empty message fails the check; the client receives only the localized error
		// title, not the message text.
		if (licenseCheckMessage.length() != 0)
		{
			Response response = Response.status(Response.Status.BAD_REQUEST)
					.entity(Errors.from(i18nHelper.getText("com.jalrivia.jira.versioning.license.error-title"))).build();
			throw new WebApplicationException(response);
		}
	}

	public void checkBrowseOrAdministerProjectPermission(String projectKey)
	{
		// Browse permission alone is enough; otherwise the administrator check runs and throws 403
		// if it also fails.
		ApplicationUser loggedInUser = authenticationContext.getLoggedInUser();
		boolean hasPermission = permissionManager.hasPermission(ProjectPermissions.BROWSE_PROJECTS, projectManager.getProjectObjByKey(projectKey), loggedInUser);
		if (hasPermission) return;
		checkAdministratorOfProject(projectKey);
	}

	public void checkBrowseOrAdministerProjectPermission(Long projectId)
	{
		// A null id or an unknown project is rejected with 403 before the key-based check runs.
		if (projectId == null)
		{
			throw new WebApplicationException(Response.Status.FORBIDDEN);
		}
		Project projectObj = projectManager.getProjectObj(projectId);
		if (projectObj == null)
		{
			throw new WebApplicationException(Response.Status.FORBIDDEN);
		}
		checkBrowseOrAdministerProjectPermission(projectObj.getKey());
	}

	public void checkAdministratorOfProject(Long projectId)
	{
		// Three guards in turn, a missing id, an unknown project, then a lack of admin rights,
		// each end in 403.
		if (projectId == null)
		{
			throw new WebApplicationException(Response.Status.FORBIDDEN);
		}

		Project projectObj = projectManager.getProjectObj(projectId);
		if (projectObj == null)
		{
			throw new WebApplicationException(Response.Status.FORBIDDEN);
		}
		ApplicationUser loggedInUser = authenticationContext.getLoggedInUser();
		if (!hasPermissionToAdministerProject(projectObj, loggedInUser))
		{
			throw new WebApplicationException(Response.Status.FORBIDDEN);
		}
	}

	public boolean isComponentLead(long componentId)
	{
		// Compares the current user's key with the component's lead; an unknown component or a
		// request without a logged-in user is never treated as the lead.
		ApplicationUser loggedInUser = authenticationContext.getLoggedInUser();
		ProjectComponent projectComponent = ComponentAccessor.getProjectComponentManager().getProjectComponent(componentId);
		if (projectComponent == null || loggedInUser == null)
			return false;
		return loggedInUser.getKey().equals(projectComponent.getLead());
	}

	public void checkAdministratorOfProject(String projectKey)
	{
		// Resolves the key and then defers to the id-based overload, so both apply the same admin
		// rules.
		Project projectObj = projectManager.getProjectObjByKey(projectKey);
		if (projectObj == null)
		{
			throw new WebApplicationException(Response.Status.FORBIDDEN);
		}
		checkAdministratorOfProject(projectObj.getId());
	}


	public boolean isJiraAdministrator()
	{
		// Checks only the ADMINISTER global permission, whereas hasPermissionToAdministerProject
		// also accepts SYSTEM_ADMIN.
		return globalPermissionManager.hasPermission(GlobalPermissionKey.ADMINISTER, authenticationContext.getLoggedInUser());
	}

	public boolean hasPermissionToAdministerProject(Project projectObject)
	{
		ApplicationUser loggedInUser = authenticationContext.getLoggedInUser();
		return hasPermissionToAdministerProject(projectObject, loggedInUser);
	}

	public boolean hasPermissionToAdministerProject(Project projectObject, ApplicationUser loggedInUser)
	{
		// The checks are joined with short-circuit ORs in this order, so the plugin settings and
		// the configuration-management role are consulted only when the user has none of the Jira
		// admin permissions.
		return
				permissionManager.hasPermission(ProjectPermissions.ADMINISTER_PROJECTS, projectObject, loggedInUser) ||
						globalPermissionManager.hasPermission(GlobalPermissionKey.ADMINISTER, loggedInUser) ||
						globalPermissionManager.hasPermission(GlobalPermissionKey.SYSTEM_ADMIN, loggedInUser) ||
						hasCMPermission(projectObject, loggedInUser);
	}

	public boolean hasPermissionToAdministerOrBrowseProject(Project projectObject, ApplicationUser loggedInUser)
	{
		// Either admin rights or browse permission is enough; the admin rules are tried first.
		return hasPermissionToAdministerProject(projectObject, loggedInUser) || hasPermissionToBrowseProject(projectObject);
	}

	public boolean hasPermissionToBrowseProject(Project projectObject)
	{
		ApplicationUser loggedInUser = authenticationContext.getLoggedInUser();
		return hasPermissionToBrowseProject(projectObject, loggedInUser);
	}


	public boolean hasPermissionToBrowseProject(Project projectObject, ApplicationUser loggedInUser)
	{
		return permissionManager.hasPermission(ProjectPermissions.BROWSE_PROJECTS, projectObject, loggedInUser);
	}

	public boolean isJiraSystemAdministrator()
	{
		// Checks only the SYSTEM_ADMIN global permission for the user of the current request.
		return globalPermissionManager.hasPermission(GlobalPermissionKey.SYSTEM_ADMIN, authenticationContext.getLoggedInUser());
	}
}
