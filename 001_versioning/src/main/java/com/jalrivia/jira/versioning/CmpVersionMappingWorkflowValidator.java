/*
 * Workflow validator that blocks a transition when an issue's affects versions or fix versions do
 * not fit the versions mapped to its components. validate returns early if the license check
 * reports a message or if the plugin setting that rejects invalid versions is off. Otherwise it
 * collects the issue's component IDs and asks the mapping service for the applicable versions. It
 * then checks each chosen version against them with checkIsVersionCorrect and validVersion. The
 * names of failing versions are joined into one localized message, and throwInvalidInputException
 * turns that message into the InvalidInputException that fails the transition.
 */
package com.jalrivia.jira.versioning;

import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.project.Project;
import com.atlassian.sal.api.message.I18nResolver;
import com.jalrivia.jira.versioning.licensing.LicenseManager;
import com.jalrivia.jira.versioning.settings.PluginConfiguration;
import com.jalrivia.jira.versioning.settings.SettingsService;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.workflow.InvalidInputException;
import com.opensymphony.workflow.Validator;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CmpVersionMappingWorkflowValidator implements Validator
{
    private static final Logger log = LoggerFactory.getLogger(CmpVersionMappingWorkflowValidator.class);

    private final CmpVersionMappingService cmpVersionMappingService;
    private final LicenseManager licenseManager;
    private final SettingsService settingsService;
    private final I18nResolver i18N;

    public CmpVersionMappingWorkflowValidator(CmpVersionMappingService cmpVersionMappingService, LicenseManager licenseManager, SettingsService settingsService, I18nResolver i18N)
    {
        this.cmpVersionMappingService = cmpVersionMappingService;
        this.licenseManager = licenseManager;
        this.settingsService = settingsService;
        this.i18N = i18N;
    }

    @Override
    public void validate(Map transientVars, Map args, PropertySet ps) throws InvalidInputException
    {
        String lcm = licenseManager.getLicenseCheckMessage();
        // A non-empty license message ends validation early, so the transition goes through
        // unchecked.
        if (lcm.length() > 0)
        {
            return;
        }

        PluginConfiguration pluginConfiguration = settingsService.getPluginConfiguration();
        // The check runs only when the plugin is set to reject invalid versions.
        if (!pluginConfiguration.isDoNotAllowInvalidVersions())
        {
            return;
        }

        // These arguments are stored by the validator factory; the status check arrives as text,
        // and only the exact string "true" turns it on.
        String versionType = (String) args.get("versionType");
        String statusCheckStr = (String) args.get("versionStatusCheck");
        boolean statusCheck = "true".equals(statusCheckStr);

        Issue issue = (Issue) transientVars.get("issue");
        Collection<ProjectComponent> components = issue.getComponents();
        Project project = issue.getProjectObject();
        List<String> errorMessages = new ArrayList<String>(3);

        List<Long> componentIdList = new ArrayList<Long>(components.size());
        for (ProjectComponent component : components)
        {
            componentIdList.add(component.getId());
        }
        List<Version> applicableVersions = cmpVersionMappingService.getApplicableVersions(componentIdList, project.getId(), false);
        // No applicable versions for these components means nothing to restrict, so any chosen
        // version passes.
        if (applicableVersions.size() == 0) return;

        // Any versionType other than "affects" checks the fix versions instead.
        boolean isAffectsVersionField = versionType.equals("affects");
        Collection<com.atlassian.jira.project.version.Version> versionsToCheck = isAffectsVersionField ? issue.getAffectedVersions() : issue.getFixVersions();

        List<com.atlassian.jira.project.version.Version> invalidVersions = checkIsVersionCorrect(versionsToCheck, applicableVersions, statusCheck, isAffectsVersionField);
        if (invalidVersions.size() > 0)
        {
            String combinedVersionName = combineVersionNamesToString(invalidVersions);
            if (isAffectsVersionField)
                errorMessages.add(i18N.getText("com.jalrivia.jira.mapping.invalid-affected-mapping", new Serializable[]{combinedVersionName}));
            else errorMessages.add(i18N.getText("com.jalrivia.jira.mapping.invalid-fixed-mapping", new Serializable[]{combinedVersionName}));
        }
        // At most one message can be added above, so each validation reports at most one error.
        if(errorMessages.size()>0) throwInvalidInputException(errorMessages);
    }

    /**
     * Returns each version that matches none of the applicable versions; an empty input collection
     * yields an empty list.
     */
    private List<com.atlassian.jira.project.version.Version> checkIsVersionCorrect(Collection<com.atlassian.jira.project.version.Version> versionsToCheck,
                                                                                   List<Version> applicableVersions,
                                                                                   boolean statusCheck,
                                                                                   boolean isAffectsVersionField)
    {
        List<com.atlassian.jira.project.version.Version> invalidVersions = new ArrayList<com.atlassian.jira.project.version.Version>();
        for (com.atlassian.jira.project.version.Version version : versionsToCheck)
        {
            boolean found = false;
            for (Version applicableVersion : applicableVersions)
            {
                if(validVersion(version, applicableVersion, statusCheck, isAffectsVersionField))
                {
                    found = true;
                }
            }
            if(!found)
            {
                invalidVersions.add(version);
            }
        }

        return invalidVersions;
    }

    private boolean validVersion(com.atlassian.jira.project.version.Version version, Version applicableVersion, boolean statusCheck, boolean isAffectsVersionField)
    {
        // Without the status check, matching IDs are enough. With it, an affects version must be
        // released and a fix version must be unreleased; for example, a fix version with ID 10020
        // that is in the list but already released fails.
        return applicableVersion.getId().equals(version.getId())
                && (
                !statusCheck
                        || (applicableVersion.isReleased() && isAffectsVersionField)
                        || (!applicableVersion.isReleased() && !isAffectsVersionField)
        );
    }

    private void throwInvalidInputException(List<String> errorMessages) throws InvalidInputException
    {
        // Joins the messages with ", " and uses the result as the exception message.
        StringBuilder errorMessageHTML = new StringBuilder(100);
        for (String errorMessage : errorMessages)
        {
            errorMessageHTML.append(errorMessage);
            errorMessageHTML.append(", ");
        }
        // drop the trailing ", "
        errorMessageHTML.setLength(errorMessageHTML.length() - 1);
        errorMessageHTML.setLength(errorMessageHTML.length() - 1);
        throw new InvalidInputException(errorMessageHTML);
    }

    private String combineVersionNamesToString(List<com.atlassian.jira.project.version.Version> invalidVersions)
    {
        StringBuilder builder = new StringBuilder(30);
        for (com.atlassian.jira.project.version.Version version : invalidVersions)
        {
            builder.append(version.getName());
            builder.append(',');
        }
        builder.setLength(builder.length() - 1);
        return builder.toString();
    }
}
