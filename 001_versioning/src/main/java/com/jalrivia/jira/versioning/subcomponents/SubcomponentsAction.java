/*
 * Webwork action for the subcomponents page. execute initialises the request, resolves the project
 * and returns unknownProject if it is missing. Unless readonly was set, it returns
 * permissionviolation for anyone who does not administer the project, and otherwise defers to the
 * superclass. doDefault simply names the display view.
 */
package com.jalrivia.jira.versioning.subcomponents;

import com.atlassian.jira.project.Project;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.xsrf.RequiresXsrfCheck;
import com.jalrivia.jira.versioning.ProjectAwareWebworkAction;
import com.jalrivia.jira.versioning.licensing.LicenseManager;
import com.jalrivia.jira.versioning.settings.SettingsService;
import com.jalrivia.jira.versioning.settings.UserPreferencesSupport;
import com.jalrivia.jira.versioning.util.RESTHelper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SubcomponentsAction extends ProjectAwareWebworkAction {
    private static final Logger log = LoggerFactory.getLogger(SubcomponentsAction.class);
    /**
     * Defaults to false, so the administration check applies unless setReadonly(true) is called
     * before execute.
     */
    private boolean readonly = false;

    public SubcomponentsAction(RESTHelper restHelper, JiraAuthenticationContext authenticationContext, UserPreferencesSupport userPreferencesSupport,
            LicenseManager licenseManager, SettingsService settingsService) {
        super(restHelper, authenticationContext, userPreferencesSupport, licenseManager, settingsService);
    }

    @RequiresXsrfCheck
    @Override
    public String execute() throws Exception {
        // Runs first, ahead of the project lookup and the permission checks below.
        initRequest();

        Project project = getProject();
        if (project == null) {
            log.error("Unknown project:{}", _projectKey);
            return "unknownProject";
        }

        // A readonly request skips the administration check entirely, so any caller who reaches
        // the action goes straight to super.execute.
        if (!readonly && !isAdministratorOfProject()) {
            return "permissionviolation";
        }
        return super.execute();
    }

    public String doDefault() {
        return "displaySubcomponents";
    }

    public void setReadonly(boolean readonly) {
        this.readonly = readonly;
    }
}
