/*
 * Turns the plugin license state into a localized status message. A license with no error gives an
 * empty string. A license error, or having no license at all, gives a text that links to the app's
 * management page in the plugin manager. That text is also logged at error level.
 */
package com.jalrivia.jira.versioning.licensing;

import com.atlassian.jira.issue.fields.rest.json.beans.JiraBaseUrls;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.LicenseError;
import com.atlassian.upm.api.util.Option;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LicenseManagerImp implements LicenseManager {
	private static final Logger logger = LoggerFactory.getLogger(LicenseManagerImp.class);

	private final JiraBaseUrls jiraBaseUrls;

	private final PluginLicenseManager pluginLicenseManager;
	
	private final I18nResolver i18nResolver;

	public LicenseManagerImp(JiraBaseUrls jiraBaseUrls, PluginLicenseManager pluginLicenseManager,
							 I18nResolver i18nResolver) {
		this.jiraBaseUrls = jiraBaseUrls;
		this.pluginLicenseManager = pluginLicenseManager;
		this.i18nResolver = i18nResolver;
	}
	
	@Override
	public String getLicenseStatusMessage() {
        // There are three outcomes: no license, a license with an error, or a valid license.
        if (pluginLicenseManager.getLicense().isDefined()) {
			final Option<LicenseError> error = pluginLicenseManager.getLicense().get().getError();
            if (error.isDefined()) {
            	String baseUrl = jiraBaseUrls.baseUrl();
            	// Passes the management link and the error enum's name as the message arguments.
            	String errorMessage = i18nResolver.getText("com.jalrivia.jira.versioning.license.error-description",
						baseUrl + "/plugins/servlet/upm?fragment=manage/com.jalrivia.jira.versioning",
						error.get().name());

            	logger.error(errorMessage);
            	
            	return errorMessage;
            }

			// An empty string signals that there is nothing to report.
			return "";
        } else {
        	String baseUrl = jiraBaseUrls.baseUrl();
        	// Passes only the management link; no error name exists when there is no license.
        	String message = i18nResolver.getText("com.jalrivia.jira.versioning.license.no-license",
					baseUrl + "/plugins/servlet/upm?fragment=manage/com.jalrivia.jira.versioning");

        	logger.error(message);
        	
        	return message;
        }
        
	}
}
