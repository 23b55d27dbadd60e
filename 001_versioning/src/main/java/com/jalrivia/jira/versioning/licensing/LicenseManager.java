package com.jalrivia.jira.versioning.licensing;

/**
 * Reports license problems as a user-facing message. An empty string means the license is valid.
 */
public interface LicenseManager {
    /**
     * If no valid license, returns nonempty string.
     */
    String getLicenseCheckMessage();


}
