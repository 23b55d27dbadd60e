package com.jalrivia.jira.versioning.settings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Bound with field access, so the JSON/XML property names are the field names as written, not the
 * getter names. Renaming a field changes the payload the client reads and sends.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class PluginConfiguration {

    /**
     * Static, so field-access binding leaves it out of the payload. The pattern gives year, month
     * and day with zero-padded digits.
     */
    public static String BACKEND_DATE_FORMAT = "yyyy-MM-dd";

    public enum VersionsInMultiComponentIssues {
        INTERSECTION, UNION;
    }

    /**
     * Different strategies for handling issues that has no component selected
     */
    public enum NoComponentBehavior {
        /**
         * If there is no component tied to the issue, then admin wants to use only 'Version' field during versions search
         */
        ONLY_BUNDLE_VERSIONS,
        /**
         * If there is no component tied to the issue, then admin wants to use different bundles'/components' versions altogether
         * if one of those versions is tied to a fix version of the issue.
         * But if the issue has no Version field selected, then only show the versions of the issue's project
         */
        ALL_PROJECT_VERSIONS_IF_NO_BUNDLE_DEFINED,
        /**
         * If there is no component tied to the issue, then admin wants to use all versions of projects that are tied to this
         * issue during version search.
         */
        ALL_PROJECT_VERSIONS
    }
    
    /**
     * Each constant carries a fixed integer, read back through getSortDirection. VERSION_ADD_DATE
     * holds 0, and the two alphabetical orders hold opposite signs.
     */
    public enum VersionSortStrategy {
    	VERSION_ADD_DATE(0),
    	ALPHABETICAL_ASC(-1),
    	ALPHABETICAL_DSC(1);
    	
    	final private int _sortDirection;
    	
    	private VersionSortStrategy(int sortDirection){
    		_sortDirection = sortDirection;
    	}

		public int getSortDirection() {
			return _sortDirection;
		}
    }

    /**
     * Do not show invalid versions in the version sections? Or do it but highlight the versions.
     */
    private boolean isInvalidVersionsHighlighted = true;
    /**
     * Six hex digits with no leading '#'.
     */
    private String invalidVersionHighlightColor = "C0392B";

    /**
     * If this is selected, then append bundle name to Fix Versions
     */
    private boolean appendBundleNameToVersion = true;

    // If there is no component -> bundle association, then user want to use
    // Version as a single fix version value
    private boolean projectVersionIsUsedForUnversionedComponents = true;
    /**
     * Starts with a space so it can be appended straight to a name, giving "1.0 (Invalid)" for
     * "1.0".
     */
    private String suffixToAppendInvalidVersions = " (Invalid)";

    /**
     * In case a metadata-unaware editor-user tries to set fix/affect version that is marked invalid, do not allow to save the
     * issue
     */
    private boolean doNotAllowInvalidVersions = false;

    /**
     * If a single issue relates to multiple components; if it has versions from all of the components, then this issue will
     * have valid version if this flag is set to 'true'. Select this typically when you use 'Unreleased Versions' or 'All
     * Versions' but use AND logic for that.
     */

    private VersionsInMultiComponentIssues versionsInMultiComponentIssues = VersionsInMultiComponentIssues.INTERSECTION;

    /**
     * If an issue does not have any COMPONENTS selected but has VERSIONS selected, then these versions may mean something in
     * actual.
     */

    private NoComponentBehavior noComponentBehavior = NoComponentBehavior.ALL_PROJECT_VERSIONS_IF_NO_BUNDLE_DEFINED;

    /*
     * 'Archived' Versions; Do not show removed versions in version picker
     */
    private boolean donNotShowArchivedVersions = true;

    /**
     * Sort the versions in the version picker in a certain sort order
     */
    private VersionSortStrategy versionSortStrategy = VersionSortStrategy.VERSION_ADD_DATE;

    /**
     * Use some custom field for versions other than regular fix version or version field on the issue.
     */
    private List<String> customVersionFieldIdList = new ArrayList<String>();

    /**
     * Version groups removed from <code>none</code>, or <code>affects</code> or <code>fix</code> drop-down
     */
    private String versionGroupsRemovedFrom = "none";

    /**
     * User is allowed to edit Components of an issue if needed
     */
    private boolean subcomponentsEnabled = true;

    /**
     * User is allowed to edit Subprojects of an issue if needed
     */
    private boolean subprojectsEnabled = true;
    /**
     * No default, so this stays null until it is set through the full constructor or the payload.
     */
    private Long cmRoleId;

    private boolean bundleVersionsAreAlwaysShown = false;

    /**
     * Keep project versions and component versions in sync.
     */
    private boolean synchProjectAndComponentVersions = true;

    private boolean componentLeadsAllowedToManageComponentVersion = false;

    /**
     * Public field so it binds without accessors. It is not a constructor parameter, so it always
     * keeps its default after construction.
     */
    public static class UserPreferences {
        public boolean autoSelectSubcomponents = true;
    }

    /**
     * Created up front so getUserPreferences returns an object after either constructor.
     */
    private UserPreferences userPreferences = new UserPreferences();
    
    /**
     * The binder needs this no-argument constructor. Every setting then keeps its
     * field-initializer default.
     */
    public PluginConfiguration() {

    }

    /**
     * Parameters are positional and do not follow field order, for example versionSortStrategy
     * comes before donNotShowArchivedVersions. Callers must match this list exactly.
     * customVersionFields must not be null, or Collections.addAll throws.
     */
    public PluginConfiguration(boolean isInvalidVersionsHighlighted, String invalidVersionHighlightColor,
            boolean appendBundleNameToVersion, boolean projectVersionIsUsedForUnversionedComponents,
            String suffixToAppendInvalidVersions, boolean doNotAllowInvalidVersions,
            VersionsInMultiComponentIssues versionsInMultiComponentIssues, NoComponentBehavior noComponentBehavior,
            VersionSortStrategy versionSortStrategy, boolean donNotShowArchivedVersions, String[] customVersionFields,
            String versionGroupsRemovedFrom, boolean subcomponentsEnabled, boolean subprojectsEnabled, Long cmRoleId, boolean bundleVersionsAreAlwaysShown, boolean synchProjectAndComponentVersions, boolean componentLeadsAllowedToManageComponentVersion) {
        this.isInvalidVersionsHighlighted = isInvalidVersionsHighlighted;
        this.invalidVersionHighlightColor = invalidVersionHighlightColor;
        this.appendBundleNameToVersion = appendBundleNameToVersion;
        this.projectVersionIsUsedForUnversionedComponents = projectVersionIsUsedForUnversionedComponents;
        this.suffixToAppendInvalidVersions = suffixToAppendInvalidVersions;
        this.doNotAllowInvalidVersions = doNotAllowInvalidVersions;
        this.versionsInMultiComponentIssues = versionsInMultiComponentIssues;
        this.noComponentBehavior = noComponentBehavior;
        this.versionSortStrategy = versionSortStrategy;
        this.donNotShowArchivedVersions = donNotShowArchivedVersions;
        this.subcomponentsEnabled = subcomponentsEnabled;
        this.subprojectsEnabled = subprojectsEnabled;
        this.componentLeadsAllowedToManageComponentVersion = componentLeadsAllowedToManageComponentVersion;
        // Elements are copied into this instance's own list, so later changes to the array do not
        // reach it.
        Collections.addAll(this.customVersionFieldIdList, customVersionFields);
        this.versionGroupsRemovedFrom = versionGroupsRemovedFrom;
        this.cmRoleId = cmRoleId;
        this.bundleVersionsAreAlwaysShown = bundleVersionsAreAlwaysShown;
        this.synchProjectAndComponentVersions = synchProjectAndComponentVersions;
    }

    public boolean isInvalidVersionsHighlighted() {
        return isInvalidVersionsHighlighted;
    }

    public String getInvalidVersionHighlightColor() {
        return this.invalidVersionHighlightColor;
    }

    public boolean isAppendBundleNameToVersion() {
        return appendBundleNameToVersion;
    }

    public boolean isProjectVersionUsedForUnversionedComponents() {
        return projectVersionIsUsedForUnversionedComponents;
    }

    public String getSuffixToAppendInvalidVersions() {
        return suffixToAppendInvalidVersions;
    }

    public boolean isDoNotAllowInvalidVersions() {
        return doNotAllowInvalidVersions;
    }

    public VersionsInMultiComponentIssues getVersionsInMultiComponentIssues() {
        return versionsInMultiComponentIssues;
    }

    public boolean isDonNotShowArchivedVersions() {
        return donNotShowArchivedVersions;
    }

    public boolean isSynchProjectAndComponentVersions() {
        return this.synchProjectAndComponentVersions;
    }

    public boolean isSubcomponentsEnabled() {
        return this.subcomponentsEnabled;
    }

    public NoComponentBehavior getNoComponentBehavior() {
        return noComponentBehavior;
    }

    public VersionSortStrategy getVersionSortStrategy() {
    	return versionSortStrategy;
    }
    
    /**
     * Returns the live list, so changes made by a caller change this configuration.
     */
    public List<String> getCustomVersionFieldIdList() {
        return customVersionFieldIdList;
    }

    /**
     * Joins with a bare comma and no spaces. ["a","b","c"] gives "a,b,c", a single id gives just
     * that id, and an empty list gives "".
     */
    private static String convertToCommaSeparatedString(final List<String> customVersionFieldIdList) {
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < customVersionFieldIdList.size(); i++) {
            String fieldId = customVersionFieldIdList.get(i);
            result.append(fieldId);
            if (i != (customVersionFieldIdList.size() - 1)) {
                result.append(",");
            }
        }
        return result.toString();
    }

    public String getCustomVersionFieldIdListCommaSeparated() {
        return convertToCommaSeparatedString(this.customVersionFieldIdList);
    }

    public String getVersionGroupsRemovedFrom() {
        return versionGroupsRemovedFrom;
    }

    public boolean isSubprojectsEnabled() {
        return this.subprojectsEnabled;
    }

    public Long getConfigurationManagementRoleId() {
        return this.cmRoleId;
    }

    public boolean isBundleVersionsAreAlwaysShown() {
        return this.bundleVersionsAreAlwaysShown;
    }

    public boolean isComponentLeadsAllowedToManageComponentVersion() {
        return this.componentLeadsAllowedToManageComponentVersion;
    }

    public UserPreferences getUserPreferences() {
        return this.userPreferences;
    }
}
