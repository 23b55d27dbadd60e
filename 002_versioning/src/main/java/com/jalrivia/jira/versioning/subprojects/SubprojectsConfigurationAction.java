/*
 * Web action behind the subproject configuration page. execute prepares the request through the
 * inherited initRequest and then defers to the parent, doDefault names the view to show, and the
 * page becomes read-only for users who are neither global nor system admins.
 */
package com.jalrivia.jira.versioning.subprojects;

import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.xsrf.RequiresXsrfCheck;
import com.jalrivia.jira.versioning.ProjectAwareWebworkAction;
import com.jalrivia.jira.versioning.licensing.LicenseManager;
import com.jalrivia.jira.versioning.settings.SettingsService;
import com.jalrivia.jira.versioning.settings.UserPreferencesSupport;
import com.jalrivia.jira.versioning.util.RESTHelper;

public class SubprojectsConfigurationAction extends ProjectAwareWebworkAction {

    public SubprojectsConfigurationAction(RESTHelper resthelper, JiraAuthenticationContext jac, UserPreferencesSupport ps, LicenseManager licenseManager, SettingsService settingsService) {
        super(resthelper, jac, ps, licenseManager, settingsService);
    }

    @Override
    @RequiresXsrfCheck
    public String execute() throws Exception {
        // Request state is set up first, so the inherited execute runs with it already in place.
        initRequest();
        return super.execute();
    }

    @Override
    public boolean isReadonly() {
        // True only when both admin checks fail; holding either role is enough to edit.
        return !restHelper.isGlobalAdmin() && !restHelper.isSystemAdmin();
    }
    public String doDefault(){
        return "displaySubprojects";
    }

}
