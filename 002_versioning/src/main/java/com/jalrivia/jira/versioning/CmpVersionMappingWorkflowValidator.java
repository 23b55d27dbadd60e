/*
 * Workflow validator that blocks a transition when the issue's affects or fix versions are not
 * among the versions applicable to its components. It returns without checking when the license
 * status message is non-empty, when the "do not allow invalid versions" setting is off, or when no
 * versions are applicable. The versionType and versionStatusCheck arguments it reads are the ones
 * written by CmpVersionMappingWorkflowValidatorFactory. Every failure message is collected first
 * and then raised together as one InvalidInputException.
 */
package com.jalrivia.jira.versioning;

import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.project.Project;
import com.atlassian.sal.api.message.I18nResolver;
import com.jalrivia.jira.versioning.licensing.LicenseManager;
import com.jalrivia.jira.versioning.settings.SettingsService;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.workflow.InvalidInputException;
import com.opensymphony.workflow.Validator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CmpVersionMappingWorkflowValidator implements Validator {

    private static final Logger log = LoggerFactory.getLogger(CmpVersionMappingWorkflowValidator.class);

    private final CmpVersionMappingService versionMappingService;
    private final LicenseManager licenseManager;
    private final SettingsService settingsService;
    private final I18nResolver i18nResolver;


    public CmpVersionMappingWorkflowValidator(CmpVersionMappingService versionMappingService, LicenseManager licenseManager, SettingsService settingsService, I18nResolver i18nResolver) {
        this.versionMappingService = versionMappingService;
        this.licenseManager = licenseManager;
       this.settingsService = settingsService;
       this.i18nResolver = i18nResolver;
    }

    /*
     * Checks a mapping between components and versions.
     */
    public void validate(Map transientVars, Map args, PropertySet ps) {
       
        String licenseMessage = licenseManager.getLicenseStatusMessage();
        
        // Any non-empty status message counts as a license problem; the message must not be null.
        if ( licenseMessage.length()>0)
        {
            // license problem reported, skip validation
            return;            
        }
        
        if (!settingsService.getPluginConfiguration().isDoNotAllowInvalidVersions()) {
           return;
        }
        // Only the exact value "affects" checks affects versions; any other value checks fix
        // versions.
        String versionType = (String) args.get("versionType");
        // Only the string "true" turns on the release-status check; a missing argument leaves it
        // off.
        boolean doReleaseCheck = "true".equals((String) args.get("versionStatusCheck"));
        Issue issue = (Issue) transientVars.get("issue");
        Collection<ProjectComponent> components = issue.getComponents();
        Project project = issue.getProjectObject();
        List<String> errorMessages = new ArrayList(3);

        // Collects the component ids (Longs) to ask the service which versions those components
        // may use.
        List componentIds = new ArrayList(components.size());
        for (ProjectComponent component : components) {
            componentIds.add( component.getId());
        }
        List<Version> applicableVersions = versionMappingService.getApplicableVersions( componentIds, project.getId(), false);
        // When the components yield no applicable versions there is nothing to compare against, so
        // the issue passes.
        if (applicableVersions.size() == 0)
        {
            return;
        }
        if (versionType.equals("affects"))
        {
            // isAffectsCheck true: a release check then demands released component versions.
            List<com.atlassian.jira.project.version.Version> unmappedVersions = this.filterUnmatchedVersions( issue.getAffectedVersions(), applicableVersions, doReleaseCheck, true);
            if (unmappedVersions.size()>0)
            {
                String versionList = joinVersionNames( unmappedVersions);
                errorMessages.add( this.i18nResolver.getText( "com.jalrivia.jira.mapping.invalid-affected-mapping", versionList));
            }
        }
        else
        {
            List<com.atlassian.jira.project.version.Version> unmappedVersions = this.filterUnmatchedVersions( issue.getFixVersions(), applicableVersions, doReleaseCheck, false);
            if (unmappedVersions.size()>0)
            {
                String versionList = joinVersionNames( unmappedVersions);
                errorMessages.add( this.i18nResolver.getText( "com.jalrivia.jira.mapping.invalid-fixed-mapping", versionList));
            }
        }
       
        if ( errorMessages.size()>0)
        {
            throwValidationErrors(errorMessages);
        }
    }
    
    /**
     * Returns, in input order, each issue version that matches no component version; an empty
     * input gives an empty result.
     */
    private List<com.atlassian.jira.project.version.Version> filterUnmatchedVersions(
            Collection<com.atlassian.jira.project.version.Version> projectVersions,
            List<Version> componentVersions,boolean doReleaseCheck, boolean isAffectsCheck)
    {
        List<com.atlassian.jira.project.version.Version> result = new ArrayList();
        for (com.atlassian.jira.project.version.Version version : projectVersions) {
            boolean isMatched = false;
            for (Version componentVersion : componentVersions) {
                if (matchesVersion(version, componentVersion, doReleaseCheck, isAffectsCheck))
                {
                    isMatched = true;
                }
            } 
            if (!isMatched)
            {
                result.add(version);
            }
        }
        return result;
    }
    
    /**
     * Ids must be equal. With the release check on, an affects version must map to a released
     * component version, and a fix version to an unreleased one. For example, a fix version whose
     * component version is released fails, and is then reported.
     */
    private boolean matchesVersion(com.atlassian.jira.project.version.Version pVersion, Version cVersion, boolean doReleaseCheck, boolean isAffectsCheck) {
        return (cVersion.getId().equals(pVersion.getId()) && (!doReleaseCheck || 
                (cVersion.isReleased() && isAffectsCheck) ||
                (!cVersion.isReleased() && !isAffectsCheck)));
    }
    
    /**
     * Each message is followed by ", " and the two one-character trims drop that trailing
     * separator, e.g. "A, B, " becomes "A, B"; only called with at least one message.
     */
    private void throwValidationErrors(List<String> errorMessages) {
        StringBuilder errorBuf = new StringBuilder(100);
        for (String error : errorMessages) {
            errorBuf.append(error).append(", ");
        }
        errorBuf.setLength(errorBuf.length() - 1);
        errorBuf.setLength(errorBuf.length() - 1);
        throw new InvalidInputException(errorBuf);
    }

    /**
     * Joins names with a bare comma and trims the last one, e.g. "1.0,1.1"; callers pass a
     * non-empty list, since trimming an empty buffer would throw.
     */
    private String joinVersionNames(List<com.atlassian.jira.project.version.Version> versions) {
        StringBuilder buffer = new StringBuilder(30);
        for (com.atlassian.jira.project.version.Version version : versions) {
            buffer.append(version.getName()).append(',');
        }
        buffer.setLength(buffer.length() - 1);
        return buffer.toString();
    }

}
