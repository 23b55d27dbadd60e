/*
 * Turns the plugin's license state, as reported by the plugin license manager, into a localized
 * message. An empty string means a license exists and reports no error. Otherwise the message
 * carries a link to the plugin's management page under the Jira base URL and is also logged at
 * error level.
 */
package com.jalrivia.jira.versioning.licensing;

import com.atlassian.jira.issue.fields.rest.json.beans.JiraBaseUrls;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.LicenseError;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LicenseManagerImp implements LicenseManager {

    private static final Logger log = LoggerFactory.getLogger(LicenseManagerImp.class);

    private final JiraBaseUrls jiraBaseUrls;

    private final PluginLicenseManager licenseManager;
    private final  I18nResolver i18nResolver;


    public LicenseManagerImp(JiraBaseUrls jiraBaseUrls, PluginLicenseManager licenseManager, I18nResolver i18nResolver) {
        this.jiraBaseUrls = jiraBaseUrls;
        this.licenseManager = licenseManager;
        this.i18nResolver = i18nResolver;
    }

    @Override
    public String  getLicenseCheckMessage() {
        // An undefined license option means no license is installed at all, which leads to the
        // no-license message in the else branch.
        if  (licenseManager.getLicense().isDefined()) {
            final PluginLicense pluginLicense = licenseManager.getLicense().get();
            final Option<LicenseError> error = pluginLicense.getError();
            if  (error.isDefined()) {
                String baseURL = jiraBaseUrls.baseUrl();
                // The resolver fills the error-description text with two arguments: the management
                // URL first, then the enum name of the license error.
                String message = i18nResolver.getText("com.jalrivia.jira.versioning.license.error-description", baseURL + "/plugins/servlet/upm?fragment=manage/com.jalrivia.jira.versioning",error.get().name());
                log.error(message);
                return message;
            } else {
                // Empty is the value callers treat as a valid license.
                return "";
            }
        } else {
            String baseURL = jiraBaseUrls.baseUrl();
            String message = i18nResolver.getText("com.jalrivia.jira.versioning.license.no-license",  baseURL + "/plugins/servlet/upm?fragment=manage/com.jalrivia.jira.versioning");
            log.error(message);
            return message;
        }

    }
}
