/*
 * Serves the version graph page of a project. execute first runs initRequest, then returns
 * unknownProject when no project resolves and permissionviolation unless the user can browse the
 * project or administers it. Only after these checks does the parent action run. doDefault names
 * the display view, and the license message comes from LicenseManager.
 */
package com.jalrivia.jira.versioning.versiongraph;

import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.xsrf.RequiresXsrfCheck;
import com.jalrivia.jira.versioning.ProjectAwareWebworkAction;
import com.jalrivia.jira.versioning.licensing.LicenseManager;
import com.jalrivia.jira.versioning.settings.SettingsService;
import com.jalrivia.jira.versioning.settings.UserPreferencesSupport;
import com.jalrivia.jira.versioning.util.RESTHelper;

public class VersionGraphAction extends ProjectAwareWebworkAction {

    private final LicenseManager licenseManager;

    public VersionGraphAction(
            RESTHelper restHelper,
            JiraAuthenticationContext authenticationContext,
            UserPreferencesSupport userPrefs,
            LicenseManager licenseManager,
            SettingsService settingsService) {
        super(restHelper, authenticationContext, userPrefs, licenseManager, settingsService);
        this.licenseManager = licenseManager;
    }

    /**
     * Because of RequiresXsrfCheck, Jira rejects the request before execute runs when the XSRF
     * token is missing or invalid.
     */
    @Override
    @RequiresXsrfCheck
    public String execute() throws Exception {
        initRequest();
        if (getProject() == null) {
            //no project
            return "unknownProject";
        }
        if (!hasProjectPermission(ProjectPermissions.BROWSE_PROJECTS, getProject())
                && !isAdministratorOfProject()) {
            //neither browse permission nor project administrator
            return "permissionviolation";
        }
        return super.execute();
    }

    public String doDefault() {
        return "displayVersionGraph";
    }

    @Override
    public String getLicenseCheckMessage() {
        return licenseManager.getLicenseStatusMessage();
    }

}
