/*
 * Serves the version graph page for one project. execute sets up the request and resolves its
 * project, and answers "unknownProject" when none is found. It answers "permissionviolation"
 * unless the user can browse the project or administers it, and only then hands over to the parent
 * action. doDefault names the graph view, and the license message is passed through for the page
 * to show.
 */
package com.jalrivia.jira.versioning.versiongraph;

import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.xsrf.RequiresXsrfCheck;
import com.jalrivia.jira.versioning.ProjectAwareWebworkAction;
import com.jalrivia.jira.versioning.licensing.LicenseManager;
import com.jalrivia.jira.versioning.settings.SettingsService;
import com.jalrivia.jira.versioning.settings.UserPreferencesSupport;
import com.jalrivia.jira.versioning.util.RESTHelper;

public class VersionGraphAction extends ProjectAwareWebworkAction
{
    /**
     * Kept as well as being passed to the parent, so getLicenseCheckMessage can reach it directly.
     */
    private final LicenseManager licenseManager;

    public VersionGraphAction(RESTHelper restHelper, JiraAuthenticationContext authenticationContext, UserPreferencesSupport userPreferencesSupport, LicenseManager licenseManager, SettingsService settingsService)
    {
        super(restHelper, authenticationContext, userPreferencesSupport, licenseManager, settingsService);
        this.licenseManager = licenseManager;
    }

    @Override
    @RequiresXsrfCheck
    public String execute() throws Exception
    {
        // Request setup runs before the project lookup and the permission checks that depend on
        // it.
        initRequest();
        Project project = getProject();
        if (project == null)
        {
            return "unknownProject";
        }

        // Either right is enough: a project administrator without browse permission still passes,
        // and only a user with neither is refused.
        if (!hasProjectPermission(ProjectPermissions.BROWSE_PROJECTS, getProject())
                && !isAdministratorOfProject()) {
            return "permissionviolation";
        }

        return super.execute();
    }

    public String doDefault()
    {
        return "displayVersionGraph";
    }

    public String getLicenseCheckMessage()
    {
        return licenseManager.getLicenseCheckMessage();
    }
}
