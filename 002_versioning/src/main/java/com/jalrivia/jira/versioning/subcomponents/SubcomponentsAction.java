/*
 * Web action for the subcomponents page. It resolves the project from the request and returns an
 * error view for an unknown project. Unless readonly is set, only project administrators reach the
 * page. Its default view is displaySubcomponents.
 */
package com.jalrivia.jira.versioning.subcomponents;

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
    private final static Logger log = LoggerFactory.getLogger(SubcomponentsAction.class);
    private boolean readonly = false;

    public SubcomponentsAction(RESTHelper restHelper, JiraAuthenticationContext authenticationContext, UserPreferencesSupport preferencesSupport, LicenseManager licenseManager, SettingsService settingsService) {
        super(restHelper, authenticationContext, preferencesSupport, licenseManager, settingsService);
    }

    @RequiresXsrfCheck
    @Override
    public String execute() throws Exception {
        initRequest();

        // An unresolved project is logged with the raw key and sent to the unknownProject view
        // before any permission check.
        if (getProject() == null) {
            log.error("Unknown project:{}", _projectKey);
            return "unknownProject";
        }

        // With readonly true the admin check is skipped, so any request that passes the project
        // check reaches the parent's execute.
        if (!readonly && !this.isAdministratorOfProject())
            return "permissionviolation";

        return super.execute();
    }

    /**
     * Returns the view name without the project and permission checks that execute runs.
     */
    @Override
    public String doDefault(){
        return "displaySubcomponents";
    }

    /**
     * Defaults to false, so the admin check applies unless this is set.
     */
    public void setReadonly(boolean readonly) {
        this.readonly = readonly;
    }
}
