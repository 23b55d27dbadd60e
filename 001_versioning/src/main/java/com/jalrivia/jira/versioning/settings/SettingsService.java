/*
 * Loads the plugin's global settings from SAL plugin settings into a PluginConfiguration, and
 * saves edited configurations back under the same "com.jalrivia.jira.versioning.*" keys. Reads go
 * through a cluster-wide cache whose loader parses the stored strings and fills in defaults for
 * absent keys, so getPluginConfiguration reads storage only on a cache miss. A save first
 * validates the highlight color. Only a valid configuration is written, after which a
 * SettingsUpdatedEvent is published and the cache is emptied so the next read reloads from
 * storage. Values are stored as strings: booleans as "true"/"false" and enums by their toString
 * names.
 */
package com.jalrivia.jira.versioning.settings;

import com.atlassian.cache.Cache;
import com.atlassian.cache.CacheManager;
import com.atlassian.cache.CacheSettings;
import com.atlassian.cache.CacheSettingsBuilder;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.jalrivia.jira.versioning.Errors;
import com.jalrivia.jira.versioning.settings.PluginConfiguration.NoComponentBehavior;
import com.jalrivia.jira.versioning.settings.PluginConfiguration.VersionSortStrategy;
import com.jalrivia.jira.versioning.settings.PluginConfiguration.VersionsInMultiComponentIssues;

import java.io.Serializable;

/**
 * Responsible for loading and storing the global plugin settings
 */
public class SettingsService {

	/**
	 * Assigned once in createCaches from the constructor. It holds only the "PLUGIN_SETTINGS"
	 * entry, whose value is built by loadPluginConfiguration.
	 */
	private Cache<Object, PluginConfiguration> settingsCache;
	
	private final I18nResolver i18nResolver;
	private final PluginSettingsFactory pluginSettingsFactory;
	private final EventPublisher eventPublisher;
	
	/**
	 * Empty marker event published by updatePluginConfiguration after a successful save. It
	 * carries no data, so listeners read the new values through getPluginConfiguration.
	 */
	public static class SettingsUpdatedEvent {
		
	}

	public SettingsService(I18nResolver i18nResolver, PluginSettingsFactory pluginSettingsFactory, EventPublisher eventPublisher, CacheManager cacheManager) {
		this.i18nResolver = i18nResolver;
		this.pluginSettingsFactory = pluginSettingsFactory;
		this.eventPublisher = eventPublisher;
		
		// The cache must exist before any call to getPluginConfiguration, which uses settingsCache
		// without a null check.
		createCaches(cacheManager);
	}
	
	private void createCaches(CacheManager cacheManager) {
		// Remote with invalidation replication means that when one node clears the entry, other
		// nodes drop theirs too. Each node then reloads from the shared plugin settings instead of
		// receiving copied values.
		CacheSettings cacheSettings  = new CacheSettingsBuilder()
			    .remote() // allow cluster to share the cache
			    .replicateViaInvalidation() // share entries using invalidation
			    .maxEntries(2) // allow maximum 2 entries in the cache (we have just 1, but leave some head room)
			    .build();
		
		// The loader ignores the key it is given and builds the one global configuration. The
		// cache is looked up by the class name, so each service instance using the same
		// CacheManager gets the same named cache.
		settingsCache = cacheManager.getCache(SettingsService.class.getName(), o -> loadPluginConfiguration(), cacheSettings);
	}

	/**
	 * Returns the cached configuration, loading it on first access
	 */
	public PluginConfiguration getPluginConfiguration() {
		// Any constant key would work because the loader ignores it; using one key keeps the cache
		// at a single entry. On a miss, or after updatePluginConfiguration cleared the cache, this
		// call runs loadPluginConfiguration.
		return settingsCache.get("PLUGIN_SETTINGS");
	}
	
	/**
	 * Reads the configuration from the global plugin settings
	 */
	private synchronized PluginConfiguration loadPluginConfiguration() {

		// Runs as the cache loader. The synchronized method serialises concurrent loads on this
		// instance. Each setting starts at the default below and is replaced only when its key is
		// present in the global settings.
		final PluginSettings settings = pluginSettingsFactory.createGlobalSettings();

		// Several of these defaults are true, for example highlighting invalid versions,
		// subcomponents and subprojects, so a never-saved installation has those features on.
		boolean appendBundleNameToVersion = false;
		boolean isComponentLeadsAllowedToManageComponentVersion = false;
		boolean isInvalidVersionsHighlighted = true;
		boolean isBundleVersionsAreAlwaysShown = false;
		boolean projectVersionIsUsedForUnversionedComponents = true;
		boolean doNotAllowInvalidVersions = false;
		boolean synchProjectAndComponentVersions = true;
		boolean subcomponentsEnabled = true;
		boolean subprojectsEnabled = true;
		boolean doNotShowArchivedVersions = true;
		String suffixToAppendInvalidVersions = " (Invalid)";
		String invalidVersionHighlightColor = "C0392B";
		PluginConfiguration.VersionsInMultiComponentIssues versionsInMultiComponentIssues = VersionsInMultiComponentIssues.INTERSECTION;
		NoComponentBehavior noComponentBehavior = NoComponentBehavior.ALL_PROJECT_VERSIONS_IF_NO_BUNDLE_DEFINED;
		PluginConfiguration.VersionSortStrategy versionSortStrategy = PluginConfiguration.VersionSortStrategy.VERSION_ADD_DATE;

		// Each key is read up front. A null result means the key was never stored, or, for
		// cmRoleId, that it was removed on save.
		final Object isInvalidVersionsHighlightedObj = settings.get("com.jalrivia.jira.versioning.isInvalidVersionsHighlighted");
		final Object isComponentLeadsAllowedToManageComponentVersionObj = settings.get("com.jalrivia.jira.versioning.componentLeadsAllowedToManageComponentVersion");
		final Object invalidVersionHighlightColorObj = settings.get("com.jalrivia.jira.versioning.invalidVersionHighlightColor");
		final Object appendBundleNameToVersionObj = settings.get("com.jalrivia.jira.versioning.appendBundleNameToVersion");
		final Object suffixToAppendInvalidVersionsObj = settings.get("com.jalrivia.jira.versioning.suffixToAppendInvalidVersions");
		final Object doNotAllowInvalidVersionsObj = settings.get("com.jalrivia.jira.versioning.doNotAllowInvalidVersions");
		final Object subcomponentsEnabledObj = settings.get("com.jalrivia.jira.versioning.subcomponentsEnabled");
		final Object subprojectsEnabledObj = settings.get("com.jalrivia.jira.versioning.subprojectsEnabled");
		final Object doNotShowArchivedVersionsObj = settings.get("com.jalrivia.jira.versioning.doNotShowArchivedVersions");
		final Object synchProjectAndComponentVersionsObj = settings.get("com.jalrivia.jira.versioning.synchProjectAndComponentVersions");
		final Object projectVersionIsUsedForUnversionedComponentsObj = settings.get("com.jalrivia.jira.versioning.projectVersionIsUsedForUnversionedComponents");
		final Object versionsInMultiComponentIssuesObj = settings.get("com.jalrivia.jira.versioning.versionsInMultiComponentIssues");
		final Object noComponentBehaviorObj = settings.get("com.jalrivia.jira.versioning.noComponentBehavior");
		final Object versionSortStrategyObj = settings.get("com.jalrivia.jira.versioning.versionSortStrategy");
		final Object customVersionFieldIdListObj = settings.get("com.jalrivia.jira.versioning.customVersionFieldIdList");
		final Object removeReleasedUnReleasedGroupsObj = settings.get("com.jalrivia.jira.versioning.versionGroupsRemovedFrom");
		final Object cmRoleIdObj = settings.get("com.jalrivia.jira.versioning.cmRoleId");
		final Object isBundleVersionsAreAlwaysShownObj = settings.get("com.jalrivia.jira.versioning.bundleVersionsAreAlwaysShown");

		// A boolean setting counts as true only for the exact text "true". A stored "false",
		// "TRUE" or any other text gives false, even for settings whose default is true.
		if (isBundleVersionsAreAlwaysShownObj != null) {
			isBundleVersionsAreAlwaysShown = (isBundleVersionsAreAlwaysShownObj.toString().equals("true"));
		}
		if (isComponentLeadsAllowedToManageComponentVersionObj != null) {
			isComponentLeadsAllowedToManageComponentVersion = (isComponentLeadsAllowedToManageComponentVersionObj.toString().equals("true"));
		}
		if (isInvalidVersionsHighlightedObj != null) {
			isInvalidVersionsHighlighted = (isInvalidVersionsHighlightedObj.toString().equals("true"));
		}
		if (invalidVersionHighlightColorObj != null) {
			// The stored color is taken as a String with no reformatting.
			// updatePluginConfiguration stores it already trimmed and stripped of a leading "#".
			invalidVersionHighlightColor = (String) invalidVersionHighlightColorObj;
		}
		if (appendBundleNameToVersionObj != null) {			
			appendBundleNameToVersion = (appendBundleNameToVersionObj.toString().equals("true"));
		}
		if (doNotAllowInvalidVersionsObj != null) {			
			doNotAllowInvalidVersions = (doNotAllowInvalidVersionsObj.toString().equals("true"));
		}
		if (subcomponentsEnabledObj != null) {			
			subcomponentsEnabled = (subcomponentsEnabledObj.toString().equals("true"));
		}
		if (subprojectsEnabledObj != null) {			
			subprojectsEnabled = (subprojectsEnabledObj.toString().equals("true"));
		}
		if (doNotShowArchivedVersionsObj != null) {			
			doNotShowArchivedVersions = (doNotShowArchivedVersionsObj.toString().equals("true"));
		}
		if (synchProjectAndComponentVersionsObj != null) {			
			synchProjectAndComponentVersions = (synchProjectAndComponentVersionsObj.toString().equals("true"));
		}
		// Unlike the booleans, the suffix is copied as stored, so a stored empty string replaces
		// the " (Invalid)" default with no suffix.
		if (suffixToAppendInvalidVersionsObj != null) {
			suffixToAppendInvalidVersions = suffixToAppendInvalidVersionsObj.toString();
		}
		if (projectVersionIsUsedForUnversionedComponentsObj != null) {
			projectVersionIsUsedForUnversionedComponents = (projectVersionIsUsedForUnversionedComponentsObj.toString().equals("true"));
		}
		if (versionsInMultiComponentIssuesObj != null) {
			// Only the exact text "INTERSECTION" selects INTERSECTION. Any other stored value,
			// including an unknown one, gives UNION.
			versionsInMultiComponentIssues = versionsInMultiComponentIssuesObj.equals("INTERSECTION") ? PluginConfiguration.VersionsInMultiComponentIssues.INTERSECTION : PluginConfiguration.VersionsInMultiComponentIssues.UNION;
		}
		if (versionSortStrategyObj != null) {
			// The stored text is compared with each constant's toString text, which is what
			// updatePluginConfiguration writes. An unrecognised value such as "FOO" gives
			// VERSION_ADD_DATE, the same as the default.
			if (versionSortStrategyObj.equals(VersionSortStrategy.ALPHABETICAL_ASC.toString())) {
				versionSortStrategy = VersionSortStrategy.ALPHABETICAL_ASC;
			} else if (versionSortStrategyObj.equals(VersionSortStrategy.ALPHABETICAL_DSC.toString())) {
				versionSortStrategy = VersionSortStrategy.ALPHABETICAL_DSC;
			} else {
				versionSortStrategy = VersionSortStrategy.VERSION_ADD_DATE;
			}
		}
		if (noComponentBehaviorObj != null) {
			
			// An unrecognised stored value maps to ALL_PROJECT_VERSIONS, not to the
			// ALL_PROJECT_VERSIONS_IF_NO_BUNDLE_DEFINED default that applies when the key is
			// absent.
			if (noComponentBehaviorObj.equals("ONLY_BUNDLE_VERSIONS")) {
				noComponentBehavior = NoComponentBehavior.ONLY_BUNDLE_VERSIONS;
			} else if (noComponentBehaviorObj.equals("ALL_PROJECT_VERSIONS_IF_NO_BUNDLE_DEFINED")) {
				noComponentBehavior = NoComponentBehavior.ALL_PROJECT_VERSIONS_IF_NO_BUNDLE_DEFINED;				
			} else {
				noComponentBehavior = NoComponentBehavior.ALL_PROJECT_VERSIONS;				
			}

		}

		// The field ids are stored as one comma-separated string. An absent key or "" gives an
		// empty array, and "a,b" gives {"a","b"}. Parts are not trimmed, and String.split drops
		// trailing empty parts, so "a,b," also gives {"a","b"}.
		String[] fieldIdArr = new String[] {};
		if (customVersionFieldIdListObj != null) {
			String customVersionFieldIdListString = (String) customVersionFieldIdListObj;
			if (customVersionFieldIdListString.length() != 0) {
				fieldIdArr = customVersionFieldIdListString.split(",");
			}

		}

		// "none" is used when this setting was never saved.
		String removeReleasedUnReleasedGroups = "none";
		if (removeReleasedUnReleasedGroupsObj != null) {
			removeReleasedUnReleasedGroups = (String) removeReleasedUnReleasedGroupsObj;
		}
		
		// A null role id means no role is configured: either the key was removed on save or its
		// text is not a base-10 long. A parse failure is swallowed so loading still succeeds. For
		// example, "10002" gives 10002L and "abc" gives null.
		Long cmRoleId = null;
		if (cmRoleIdObj != null) {
			try {
				cmRoleId = Long.parseLong(cmRoleIdObj.toString(), 10);
			} catch (NumberFormatException e) { }
		}
		
		// Arguments are positional and many are booleans or Strings, so reordering them here would
		// still compile but would swap settings.
		return new PluginConfiguration(
				isInvalidVersionsHighlighted,
				invalidVersionHighlightColor,
				appendBundleNameToVersion,
				projectVersionIsUsedForUnversionedComponents,
				suffixToAppendInvalidVersions,
				doNotAllowInvalidVersions,
				versionsInMultiComponentIssues,
				noComponentBehavior,
				versionSortStrategy,
				doNotShowArchivedVersions,
				fieldIdArr,
				removeReleasedUnReleasedGroups,
				subcomponentsEnabled,
				subprojectsEnabled, 
				cmRoleId,
				isBundleVersionsAreAlwaysShown,
				synchProjectAndComponentVersions,
				isComponentLeadsAllowedToManageComponentVersion
				);
	}

	/**
	 * Null becomes "", then surrounding whitespace is trimmed and one leading "#" removed. For
	 * example, " #C0392B " becomes "C0392B".
	 */
	private String normalizeColor(String color) {
		if (color == null) {
			color = "";
		}

		color = color.trim();
		if (color.startsWith("#")) {
			color = color.substring(1);
		}
		return color;
	}

	/**
	 * Returns an Errors holding one message under "invalidVersionHighlightColor" when the
	 * normalized color is not exactly 3 or 6 hex digits; otherwise returns an empty Errors. For
	 * example, "C0392B" and "fff" pass, while "C0392" (5 digits) and "" fail.
	 */
	private Errors validateColorString(String color) {

		color = normalizeColor(color);

		final Errors errors = new Errors();

		if (color == null || !color.matches("[a-fA-F0-9]{3}|[a-fA-F0-9]{6}")) {
			// The message comes from the i18n key, with the normalized color as its argument.
			errors.add("invalidVersionHighlightColor", i18nResolver.getText("com.jalrivia.jira.versioning.invalid-color", new Serializable[] { color }));
		}

		return errors;
	}

	/**
	 * Stores the configuration into the global plugin settings
	 */
	public Errors updatePluginConfiguration(final PluginConfiguration pluginConfiguration) {
		// The color is normalized here so the value written to settings is the stripped form that
		// the loader and the validator expect.
		String invalidVersionHighlightColor = normalizeColor(pluginConfiguration.getInvalidVersionHighlightColor());
		final Errors errors = validateColorString(invalidVersionHighlightColor);

		// Nothing is written when validation fails, so the stored settings and the cache stay
		// unchanged and the caller gets the color error.
		if (errors.size() > 0) {
			return errors;
		}

		// Each key read by loadPluginConfiguration is written here, or removed in the case of
		// cmRoleId, so a save replaces the whole stored configuration.
		final PluginSettings settings = pluginSettingsFactory.createGlobalSettings();
		// Booleans are written as "true"/"false" to match the loader's equals("true") test.
		settings.put("com.jalrivia.jira.versioning.isInvalidVersionsHighlighted", pluginConfiguration.isInvalidVersionsHighlighted() ? "true" : "false");
		settings.put("com.jalrivia.jira.versioning.invalidVersionHighlightColor", invalidVersionHighlightColor);
		settings.put("com.jalrivia.jira.versioning.suffixToAppendInvalidVersions", pluginConfiguration.getSuffixToAppendInvalidVersions());
		settings.put("com.jalrivia.jira.versioning.appendBundleNameToVersion", pluginConfiguration.isAppendBundleNameToVersion() ? "true" : "false");
		settings.put("com.jalrivia.jira.versioning.projectVersionIsUsedForUnversionedComponents", pluginConfiguration.isProjectVersionUsedForUnversionedComponents() ? "true" : "false");
		settings.put("com.jalrivia.jira.versioning.doNotAllowInvalidVersions", pluginConfiguration.isDoNotAllowInvalidVersions() ? "true" : "false");
		settings.put("com.jalrivia.jira.versioning.subcomponentsEnabled", pluginConfiguration.isSubcomponentsEnabled() ? "true" : "false");
		settings.put("com.jalrivia.jira.versioning.subprojectsEnabled", pluginConfiguration.isSubprojectsEnabled() ? "true" : "false");
		settings.put("com.jalrivia.jira.versioning.doNotShowArchivedVersions", pluginConfiguration.isDonNotShowArchivedVersions() ? "true" : "false");
		settings.put("com.jalrivia.jira.versioning.synchProjectAndComponentVersions", pluginConfiguration.isSynchProjectAndComponentVersions() ? "true" : "false");
		// Enums are stored via toString so that the loader's text comparisons map them back to
		// constants.
		settings.put("com.jalrivia.jira.versioning.versionsInMultiComponentIssues", pluginConfiguration.getVersionsInMultiComponentIssues().toString());
		settings.put("com.jalrivia.jira.versioning.versionSortStrategy", pluginConfiguration.getVersionSortStrategy().toString());
		settings.put("com.jalrivia.jira.versioning.noComponentBehavior", pluginConfiguration.getNoComponentBehavior().toString());
		settings.put("com.jalrivia.jira.versioning.customVersionFieldIdList", pluginConfiguration.getCustomVersionFieldIdListCommaSeparated());
		settings.put("com.jalrivia.jira.versioning.versionGroupsRemovedFrom", pluginConfiguration.getVersionGroupsRemovedFrom());
		settings.put("com.jalrivia.jira.versioning.bundleVersionsAreAlwaysShown", pluginConfiguration.isBundleVersionsAreAlwaysShown() ? "true" : "false");
		settings.put("com.jalrivia.jira.versioning.componentLeadsAllowedToManageComponentVersion", pluginConfiguration.isComponentLeadsAllowedToManageComponentVersion() ? "true" : "false");

		// Removing the key instead of storing a placeholder makes the next load see it as absent
		// and return a null role id.
		if (pluginConfiguration.getConfigurationManagementRoleId() != null) {
			settings.put("com.jalrivia.jira.versioning.cmRoleId", String.valueOf(pluginConfiguration.getConfigurationManagementRoleId()));
		} else {
			settings.remove("com.jalrivia.jira.versioning.cmRoleId");
		}
		
		// The event is published, then the cached entry is dropped. With invalidation replication
		// the removal also clears other cluster nodes, and the next getPluginConfiguration reloads
		// the saved values.
		eventPublisher.publish(new SettingsUpdatedEvent());
		settingsCache.removeAll();
		
		// At this point the Errors is empty, which tells the caller the save succeeded.
		return errors;

	}

}
