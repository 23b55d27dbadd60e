/*
 * Jira web action behind the plugin's global settings page. doDefault only renders the page.
 * doUpdate reads the submitted form, turns each field into a PluginConfiguration value, hands it
 * to SettingsService and copies back a color validation error. doInvalidateCaches clears the
 * caches of the mapping service and the bundle service. Each command records its name in action
 * and returns the same view. The getters read settingsService.getPluginConfiguration() on each
 * call rather than keeping a copy, and two nested classes carry selectable rows for the custom
 * field and project role lists.
 */
package com.jalrivia.jira.versioning;

import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.security.roles.ProjectRole;
import com.atlassian.jira.security.roles.ProjectRoleManager;
import com.atlassian.jira.security.xsrf.RequiresXsrfCheck;
import com.atlassian.jira.web.action.JiraWebActionSupport;
import com.jalrivia.jira.versioning.bundles.BundleService;
import com.jalrivia.jira.versioning.licensing.LicenseManager;
import com.jalrivia.jira.versioning.settings.PluginConfiguration;
import com.jalrivia.jira.versioning.settings.PluginConfiguration.NoComponentBehavior;
import com.jalrivia.jira.versioning.settings.PluginConfiguration.VersionSortStrategy;
import com.jalrivia.jira.versioning.settings.PluginConfiguration.VersionsInMultiComponentIssues;
import com.jalrivia.jira.versioning.settings.SettingsService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfigurePluginAction extends JiraWebActionSupport {
    private static final Logger log = LoggerFactory.getLogger(ConfigurePluginAction.class);

    /**
     * Every command returns this one result name, so the same view shows the display, update and
     * invalidate outcomes; the view tells them apart through getAction().
     */
    private static final String DISPLAY_SETTINGS = "displaySettings";
	
	private final CmpVersionMappingService cmpVersionMappingService;
	private final CustomFieldManager customFieldManager;
	private final ProjectRoleManager projectRoleManager;
    private final SettingsService settingsService;
    private final LicenseManager licenseManager;
    private final BundleService bundleService;

    /**
     * Set to "display", "update" or "invalidate" by whichever command ran, and null before any has
     * run; exposed to the view through getAction().
     */
    private String action;


    public ConfigurePluginAction(
    		CmpVersionMappingService cmpVersionMappingService,
    		CustomFieldManager customFieldManager,
    		ProjectRoleManager projectRoleManager,
			SettingsService settingsService,
			LicenseManager licenseManager, BundleService bundleService) {
    	this.cmpVersionMappingService = cmpVersionMappingService;
    	this.customFieldManager = customFieldManager;
    	this.projectRoleManager = projectRoleManager;
    	this.settingsService = settingsService;
    	this.licenseManager = licenseManager;
    	this.bundleService = bundleService;
    }
    
    public String doDefault() {
    	action = "display";
        return DISPLAY_SETTINGS;
    }
    
    /**
     * Follows HTML checkbox rules: a checked box sends "on" and an unchecked one sends nothing, so
     * a missing parameter gives false. The value is trimmed and lower-cased first, so " ON " gives
     * true, while "true" or "1" gives false.
     */
    private boolean isTrue(HttpServletRequest request, String parameterName) {
        String value = request.getParameter(parameterName);
        return value != null && value.trim().toLowerCase(Locale.ENGLISH).equals("on");
    }
    
    /**
     * Jira checks the XSRF token before this method runs. The settings are rebuilt entirely from
     * this request, so a checkbox left out of the form is stored as false.
     */
    @RequiresXsrfCheck
    public String doUpdate() {
        HttpServletRequest request = getHttpRequest();
        
        String invalidVersionHighlightColor = request.getParameter("invalidVersionHighlightColor");
        String suffixToAppendInvalidVersionsStr = request.getParameter("suffixToAppendInvalidVersions");
        String versionsInMultiComponentIssuesStr = request.getParameter("versionsInMultiComponentIssues");
        String noComponentBehaviorStr = request.getParameter("noComponentBehavior");
        String versionSortStrategyStr = request.getParameter("versionSortStrategy");
        String removeReleasedUnReleasedGroupsStr = request.getParameter("removeReleasedUnReleasedGroups");

        String[] customVersionIdList = request.getParameterValues("cmp-versions-custom-fields");
        // A multi-select with nothing chosen sends no parameter and getParameterValues returns
        // null; an empty array is used so the configuration receives an empty selection instead of
        // null.
        if (customVersionIdList == null) customVersionIdList = new String[0];


        String cmRoleIdStr = request.getParameter("cbsv-cm-role");
        boolean highlightInvalidVersions = isTrue(request, "highlightInvalidVersions");
        boolean componentLeadsAllowedToManageComponentVersion = isTrue(request, "componentLeadsAllowedToManageComponentVersion");
        boolean appendNameToBundleVersion = isTrue(request, "appendNameToBundleVersion");
        boolean doNotAllowInvalidVersions = isTrue(request, "doNotAllowInvalidVersions");
        boolean doNotShowArchivedVersions = isTrue(request, "doNotShowArchivedVersions");
        boolean synchProjectAndComponentVersions = isTrue(request, "synchProjectAndComponentVersions");
        boolean subcomponentsEnabled = isTrue(request, "subcomponentsEnabled");
        boolean subprojectsEnabled = isTrue(request, "subprojectsEnabled");
        boolean bundleVersionsAreAlwaysShown = isTrue(request, "bundleVersionsAreAlwaysShown");
        boolean useProjectNameForUnversionedComponents = isTrue(request, "useProjectNameForUnversionedComponents");
        
        // Only the exact string "INTERSECTION" selects intersection; null, any other value or a
        // different case such as "intersection" keeps UNION.
        PluginConfiguration.VersionsInMultiComponentIssues versionsInMultiComponentIssues = VersionsInMultiComponentIssues.UNION;
        if (versionsInMultiComponentIssuesStr != null && versionsInMultiComponentIssuesStr.equals("INTERSECTION")) {
        	versionsInMultiComponentIssues = VersionsInMultiComponentIssues.INTERSECTION;
        }
        
        VersionSortStrategy versionSortStrategy;
        // The parameter is matched against each constant's toString(), and any unmatched value
        // falls through to VERSION_ADD_DATE; for example "ALPHABETICAL_DSC" selects descending
        // order and "foo" selects add-date order.
        if (versionSortStrategyStr.equals(VersionSortStrategy.ALPHABETICAL_ASC.toString())) {
        	versionSortStrategy = VersionSortStrategy.ALPHABETICAL_ASC;
        } else if (versionSortStrategyStr.equals(VersionSortStrategy.ALPHABETICAL_DSC.toString())) {
        	versionSortStrategy = VersionSortStrategy.ALPHABETICAL_DSC;
        } else {
        	versionSortStrategy = VersionSortStrategy.VERSION_ADD_DATE;
        }
        
        NoComponentBehavior noComponentBehavior;
        // Same matching scheme as the sort strategy; an unmatched value such as "" selects
        // ALL_PROJECT_VERSIONS.
        if (noComponentBehaviorStr.equals(NoComponentBehavior.ONLY_BUNDLE_VERSIONS.toString())) {
        	noComponentBehavior = NoComponentBehavior.ONLY_BUNDLE_VERSIONS;
        } else if (noComponentBehaviorStr.equals(NoComponentBehavior.ALL_PROJECT_VERSIONS_IF_NO_BUNDLE_DEFINED.toString())) {
        	noComponentBehavior = NoComponentBehavior.ALL_PROJECT_VERSIONS_IF_NO_BUNDLE_DEFINED;
        } else {
        	noComponentBehavior = NoComponentBehavior.ALL_PROJECT_VERSIONS;
        }

        // Only "none", "all" and "custom" are kept, with case sensitivity; null, "All" or any
        // other value is stored as "none".
        if (!("none".equals(removeReleasedUnReleasedGroupsStr) || "all".equals(removeReleasedUnReleasedGroupsStr) || "custom".equals(removeReleasedUnReleasedGroupsStr))) {
            removeReleasedUnReleasedGroupsStr = "none";
        }
        
        // an unparsable or unknown role id leaves the configuration management role unset
        Long cmRoleId = null;
        // If parseLong throws, for example on null or "abc", the assignment never completes and
        // cmRoleId stays null; a parsed id that getProjectRole does not resolve is set back to
        // null on the next line.
        try {
        	cmRoleId = Long.parseLong(cmRoleIdStr, 10);
        	ProjectRole projectRole = this.projectRoleManager.getProjectRole(cmRoleId);
        	if (projectRole == null) cmRoleId = null;
        } catch (Exception e) {}


        // The constructor takes these values by position, and several neighbours are booleans or
        // Strings, so swapping two of them still compiles but stores each value under the other
        // setting.
        PluginConfiguration pluginConfiguration = new PluginConfiguration(
        		highlightInvalidVersions, invalidVersionHighlightColor,
        		appendNameToBundleVersion, useProjectNameForUnversionedComponents,
        		suffixToAppendInvalidVersionsStr,
        		doNotAllowInvalidVersions,
        		versionsInMultiComponentIssues,
        		noComponentBehavior,
        		versionSortStrategy,
        		doNotShowArchivedVersions,
        		customVersionIdList,
                removeReleasedUnReleasedGroupsStr,
                subcomponentsEnabled,
                subprojectsEnabled,
                cmRoleId,
        		bundleVersionsAreAlwaysShown,
        		synchProjectAndComponentVersions,
        		componentLeadsAllowedToManageComponentVersion);
        
        // SettingsService validates the configuration and returns the problems it finds. Only the
        // entry under "invalidVersionHighlightColor" is attached to the form field; other entries
        // are not shown here, and the action still returns the settings view.
        Errors errors = settingsService.updatePluginConfiguration(pluginConfiguration);
        if (errors.size() > 0) {
            addError("invalidVersionHighlightColor", errors.get("invalidVersionHighlightColor"));
        }

        action = "update";
        return DISPLAY_SETTINGS;
    }

    /**
     * Clears the component-version mapping caches first, then the bundle caches, and records
     * "invalidate" so the view can confirm the reset.
     */
    public String doInvalidateCaches() {
    	this.cmpVersionMappingService.invalidateAllCaches();
    	this.bundleService.invalidateAllCaches();
    	action = "invalidate";
    	return DISPLAY_SETTINGS;
    }
    
    /**
     * Each getter below fetches the current configuration from settingsService on every call, so
     * after doUpdate the page shows what the service returns, not the raw request values. This one
     * backs the useProjectNameForUnversionedComponents checkbox.
     */
    public boolean isProjectVersionUsedForUnversionedComponents() {
		return this.settingsService.getPluginConfiguration().isProjectVersionUsedForUnversionedComponents();
    }
    
    public boolean isHighlightInvalidVersions() {
    	return this.settingsService.getPluginConfiguration().isInvalidVersionsHighlighted();
    }
    
    public String getInvalidVersionHighlightColor() {
    	return this.settingsService.getPluginConfiguration().getInvalidVersionHighlightColor();
    }
    
    public boolean isDoNotAllowInvalidVersions() {
    	return this.settingsService.getPluginConfiguration().isDoNotAllowInvalidVersions();
    }

    public boolean isComponentLeadsAllowedToManageComponentVersion() {
        return this.settingsService.getPluginConfiguration().isComponentLeadsAllowedToManageComponentVersion();
    }

    public boolean isSynchProjectAndComponentVersions() {
    	return this.settingsService.getPluginConfiguration().isSynchProjectAndComponentVersions();
    }
    
    public String getSuffixToAppendInvalidVersions() {
    	return this.settingsService.getPluginConfiguration().getSuffixToAppendInvalidVersions();
    }
    
    /**
     * Backs the appendNameToBundleVersion checkbox, read through the configuration's
     * isAppendBundleNameToVersion().
     */
    public boolean isAppendNameToBundleVersion() {
    	return this.settingsService.getPluginConfiguration().isAppendBundleNameToVersion();
    }
    
    public String getAction() {
    	return this.action;
    }
    
    public String getLicenseCheckMessage() {
    	return licenseManager.getLicenseCheckMessage();
    }
    
    /**
     * Passed straight through from the mapping service.
     */
    public Integer getMajorVersion() {
    	return this.cmpVersionMappingService.getMajorVersion();
    }

    public PluginConfiguration.VersionsInMultiComponentIssues getVersionsInMultiComponentIssues() {
    	return this.settingsService.getPluginConfiguration().getVersionsInMultiComponentIssues();
    }
    
    public PluginConfiguration.NoComponentBehavior getNoComponentBehavior() {
    	return this.settingsService.getPluginConfiguration().getNoComponentBehavior();
    }
    
    /**
     * Backs the doNotShowArchivedVersions checkbox, read through isDonNotShowArchivedVersions().
     */
    public boolean isDoNotShowArchivedVersions() {
    	return this.settingsService.getPluginConfiguration().isDonNotShowArchivedVersions();
    }
    
    public boolean isSubcomponentsEnabled() {
        return this.settingsService.getPluginConfiguration().isSubcomponentsEnabled();
    }
    public boolean isSubprojectsEnabled() {
        return this.settingsService.getPluginConfiguration().isSubprojectsEnabled();
    }

    public boolean isBundleVersionsAreAlwaysShown() {
        return this.settingsService.getPluginConfiguration().isBundleVersionsAreAlwaysShown();
    }

    public PluginConfiguration.VersionSortStrategy getVersionSortStrategy() {
        return this.settingsService.getPluginConfiguration().getVersionSortStrategy();
    }

    /**
     * Returns the stored "none", "all" or "custom" value that doUpdate wrote for
     * removeReleasedUnReleasedGroups.
     */
    public String getVersionGroupsRemovedFrom() {
        return this.settingsService.getPluginConfiguration().getVersionGroupsRemovedFrom();
    }

    /**
     * One row of the custom version field picker. With FIELD access, JAXB binds the fields
     * directly rather than going through the getters.
     */
    @XmlRootElement
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class CustomVersionFieldTmp {
        public String name;
        public String id;
        /**
         * Package-private so getVersionCustomFields can switch it on after construction.
         */
        boolean selected;

        CustomVersionFieldTmp(String name, String id, boolean selected) {
            this.name = name;
            this.id = id;
            this.selected = selected;
        }

        public String getName() {
            return name;
        }

        public String getId() {
            return id;
        }

        public boolean isSelected() {
            return selected;
        }
    }
    
    /**
     * Keeps only custom fields whose type key is Jira's single or multi version picker, in the
     * order customFieldManager returns them, and marks a row selected when its id is in the stored
     * list. For example, with "customfield_10100" stored, a version field with that id gets
     * selected=true, a version field with another id gets false, and a text field is left out.
     */
    public Collection<CustomVersionFieldTmp> getVersionCustomFields() {
    	List<CustomVersionFieldTmp> result = new ArrayList<CustomVersionFieldTmp>();

    	List<String> customVersionFieldIdList = this.settingsService.getPluginConfiguration().getCustomVersionFieldIdList();

    	List<CustomField> customFieldObjects = this.customFieldManager.getCustomFieldObjects();
		for (CustomField customFieldObject : customFieldObjects) {
		    if (	customFieldObject.getCustomFieldType().getKey().equals("com.atlassian.jira.plugin.system.customfieldtypes:multiversion") ||
                    customFieldObject.getCustomFieldType().getKey().equals("com.atlassian.jira.plugin.system.customfieldtypes:version")
            ) {
                CustomVersionFieldTmp cft = new CustomVersionFieldTmp(customFieldObject.getFieldName(), customFieldObject.getId(), false);
		        // indexOf matches the exact id string, so an id stored with a different form never
		        // selects a row.
		        if (customVersionFieldIdList.indexOf(customFieldObject.getId()) > -1) {
		            cft.selected = true;
                }
				result.add(cft);
			}
		}


    	return result;
    }


    /**
     * One row of the configuration management role picker; the public no-argument constructor lets
     * JAXB create instances, and FIELD access binds the private fields.
     */
    @XmlRootElement
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class ProjectRoleImp {
        private String description;
        /**
         * A primitive, so the constructor unboxes its Long id argument when assigning it here.
         */
        private long id;
        private String name;
        private boolean selected;

        public ProjectRoleImp() {}

        ProjectRoleImp(Long id, String name, String description, boolean isSelected) {
            this.description = description;
            this.id = id;
            this.name = name;
            this.selected = isSelected;
        }

        public Long getId() { return this.id; }
        public String getName() { return this.name; }
        public String getDescription() { return this.description; }
        public boolean isSelected() { return this.selected; }
    }

    /**
     * Builds one entry per project role, in the order projectRoleManager returns them, with the
     * list presized to that count. An entry is selected when its id equals the stored
     * configuration management role id; when no role is stored, every entry is unselected.
     */
    public Collection<ProjectRoleImp> getProjectRoles() {
        Collection<ProjectRole> projectRoles = this.projectRoleManager.getProjectRoles();
        Long cmRoleId = this.settingsService.getPluginConfiguration().getConfigurationManagementRoleId();

        List<ProjectRoleImp> result = new ArrayList<>(projectRoles.size());

        for (ProjectRole projectRole : projectRoles) {
            // Long.equals compares the numeric values; == on two boxed Longs would compare
            // references and could fail for ids outside the small boxed cache.
            boolean isSelected = (cmRoleId != null && cmRoleId.equals(projectRole.getId()));
            ProjectRoleImp roleImp = new ProjectRoleImp(projectRole.getId(), projectRole.getName(), projectRole.getDescription(), isSelected);
            result.add(roleImp);
        }

        return result;
    }
}
