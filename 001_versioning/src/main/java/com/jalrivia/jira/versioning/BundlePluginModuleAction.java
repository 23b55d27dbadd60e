/*
 * Webwork action behind the project bundle pages. execute checks that the project exists and that
 * the user may see it, then hands over to the parent. The do methods return result names for the
 * bundle views, or clone a bundle and redirect. The bundleId request parameter is bound through
 * its setter and read by doClone.
 */
package com.jalrivia.jira.versioning;

import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.project.Project;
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
    //params
    protected int bundleId;

    public BundlePluginModuleAction(final BundleService bundleService, final RESTHelper restHelper,
                                    final JiraAuthenticationContext authenticationContext,
                                    final UserPreferencesSupport userPreferencesSupport,
                                    final LicenseManager licenseManager, final SettingsService settingsService) {
        super(restHelper,authenticationContext,userPreferencesSupport,licenseManager,settingsService);
        this.bundleService = bundleService;
        this.licenseManager = licenseManager;

    }

    /**
     * The order matters. initRequest runs first so the project can be resolved, then an unknown
     * project returns unknownProject. A user without Browse Projects who is also not a project
     * administrator gets permissionviolation. Only after these checks does the parent execute run.
     */
    @Override
    @RequiresXsrfCheck
    public String execute() throws Exception {
        initRequest();

    	Project project = getProject();
        if (project == null) {
        	log.error("Unknown project:{}",_projectKey);
            return "unknownProject";
        }

    	// Because the ifs are nested, a project administrator passes even without browse
    	// permission.
    	if (!hasProjectPermission(ProjectPermissions.BROWSE_PROJECTS, getProject()))
    		if (!isAdministratorOfProject())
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
        // Passes the license message straight through from LicenseManager.
        return licenseManager.getLicenseCheckMessage();
    }

    public Bundle getBundle(int bundleId) throws NotFoundException {
        return bundleService.getBundle(bundleId);
    }

    public int getBundleId() {
        return bundleId;
    }

    public void setBundleId(int bundleId) {
        this.bundleId = bundleId;
    }

    //clone bundle, then redirect back to the bundle actions of the project
    public String doClone() throws NotFoundException{
        // Loads the bundle by the bound bundleId, where getBundle may throw NotFoundException, and
        // clones it. It then redirects to the bundle page of the current project key.
        bundleService.cloneBundle(bundleService.getBundle(bundleId));
        return getRedirect("/secure/BundleAction!default.jspa?projectKey=" + getProjectKey());
    }

    public String doReleaseNotes(){
        return "releaseNotes";
    }
}
