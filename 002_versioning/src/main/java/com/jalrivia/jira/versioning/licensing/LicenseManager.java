/*
 * Defines the single call that yields the app's license status message.
 */
package com.jalrivia.jira.versioning.licensing;

public interface LicenseManager {
	String getLicenseStatusMessage();
}
