/*
 * Runs the web action behind the subprojects configuration view; doDefault returns the
 * "displaySubprojects" result, and isReadonly depends on the user's administrator rights.
 */
package com.jalrivia.jira.versioning.subprojects;

import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.xsrf.RequiresXsrfCheck;
import com.jalrivia.jira.versioning.ProjectAwareWebworkAction;
import com.jalrivia.jira.versioning.licensing.LicenseManager;
import com.jalrivia.jira.versioning.settings.SettingsService;
import com.jalrivia.jira.versioning.settings.UserPreferencesSupport;
import com.jalrivia.jira.versioning.util.RESTHelper;

public class SubprojectsConfigurationAction extends ProjectAwareWebworkAction
{
    
    public SubprojectsConfigurationAction(
        RESTHelper restHelper,
        JiraAuthenticationContext authenticationContext,
        UserPreferencesSupport userPreferencesSupport, 
        LicenseManager licenseManager, 
        SettingsService settingsService
    )
    {
        super(restHelper,authenticationContext,userPreferencesSupport,licenseManager,settingsService);
    }
    
    /**
     * RequiresXsrfCheck makes Jira verify the XSRF token on this call, and initRequest prepares
     * the inherited request state before the parent's execute runs.
     */
    @Override
    @RequiresXsrfCheck
    public String execute() throws Exception
    {
        initRequest();
        return super.execute();
    }
    
    @Override
    public boolean isReadonly()
    {
        // The view is read-only for anyone who is neither a Jira administrator nor a system
        // administrator, the same pair of rights SubprojectsResource demands before any write.
        return !restHelper.isJiraAdministrator() && !restHelper.isJiraSystemAdministrator();
    }

    public String doDefault()
    {
        return "displaySubprojects";
    }
}
