/*
 * Serves the bundle screens of one project. execute first initialises the request. It rejects an
 * unknown project with "unknownProject". It returns "permissionviolation" when the user can
 * neither browse nor administer the project. Otherwise it defers to the superclass. Most do*
 * methods only pick a view name. doClone also copies the bundle selected by bundleId and redirects
 * back to the project's bundle list.
 */
package com.jalrivia.jira.versioning;

import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.xsrf.RequiresXsrfCheck;
import com.jalrivia.jira.versioning.bundles.BundleService;
import com.jalrivia.jira.versioning.licensing.LicenseManager;
import com.jalrivia.jira.versioning.settings.SettingsService;
import com.jalrivia.jira.versioning.settings.UserPreferencesSupport;
import com.jalrivia.jira.versioning.util.RESTHelper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BundlePluginModuleAction extends ProjectAwareWebworkAction {
	private static final Logger log = LoggerFactory.getLogger(BundlePluginModuleAction.class);
	private BundleService bundleService;
	private final LicenseManager licenseManager;
	/**
	 * Bundle selected by the request; doClone reads it, so setBundleId must run before doClone.
	 */
	protected int bundleId;

	public BundlePluginModuleAction(BundleService bundleService, RESTHelper restHelper,
			JiraAuthenticationContext authenticationContext, UserPreferencesSupport userPreferencesSupport,
			LicenseManager licenseManager, SettingsService settingsService) {
		super(restHelper, authenticationContext, userPreferencesSupport, licenseManager, settingsService);
		this.bundleService = bundleService;
		this.licenseManager = licenseManager;
	}

	@Override
	@RequiresXsrfCheck
	public String execute() throws Exception {
		initRequest();

		if (getProject() == null) {
			log.error("Unknown project:{}", _projectKey);
			return "unknownProject";
		}

		// Either right is enough: only a user who lacks browse permission and is also not a
		// project administrator is turned away.
		if (!hasProjectPermission(ProjectPermissions.BROWSE_PROJECTS, getProject()) && !isAdministratorOfProject())
			return "permissionviolation";

		return super.execute();
	}

	public String doBundleContent() {
		return "displayBundleContent";
	}

	public String doDisplayBundles() {
		return "displayBundles";
	}

	@Override
	public String getLicenseCheckMessage() {
		return licenseManager.getLicenseStatusMessage();
	}
	
	/**
	 * Looks up any bundle by the id given, independent of the bundleId field, so a view can fetch
	 * several bundles.
	 */
	public Bundle getBundle(int id) {
		return bundleService.getBundle(id);
	}

	public int getBundleId() {
		return bundleId;
	}

	public void setBundleId(int bundleId) {
		this.bundleId = bundleId;
	}

	@RequiresXsrfCheck
	public String doClone() {
		// Reads bundleId as bound by setBundleId and hands that bundle straight to cloneBundle.
		Bundle bundle = bundleService.getBundle(bundleId);
		bundleService.cloneBundle(bundle);
		// Redirects instead of rendering a view, so a browser refresh reloads the list rather than
		// resubmitting the clone; the project key keeps the user in the same project.
		return getRedirect("/secure/BundleAction!default.jspa?projectKey=" + getProjectKey());
	}
	
	public String doReleaseNotes() {
		return "releaseNotes";
	}
}
