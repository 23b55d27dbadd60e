/*
 * Reads the logged-in user's version-list preferences, stored as JSON text in Jira's extended user
 * preferences. It turns them into a VersionFilters bean and a subcomponent auto-select flag. Each
 * call looks up the current user's preferences again; nothing is cached.
 */
package com.jalrivia.jira.versioning.settings;

import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.preferences.ExtendedPreferences;
import com.atlassian.jira.user.preferences.UserPreferencesManager;
import com.google.gson.Gson;

import java.util.HashMap;

import javax.xml.bind.annotation.XmlRootElement;

public class UserPreferencesSupport {
	@XmlRootElement
	public static class VersionFilters {
		public boolean showArchived = false;
		public boolean showReleased = false;
		public boolean showUnReleased = true;

		public boolean isShowArchived() {
			return showArchived;
		}

		public void setShowArchived(boolean showArchived) {
			this.showArchived = showArchived;
		}

		public boolean isShowReleased() {
			return showReleased;
		}

		public void setShowReleased(boolean showReleased) {
			this.showReleased = showReleased;
		}

		public boolean isShowUnReleased() {
			return showUnReleased;
		}

		public void setShowUnReleased(boolean showUnReleased) {
			this.showUnReleased = showUnReleased;
		}
	};

	private final UserPreferencesManager userPreferencesManager;
	private final JiraAuthenticationContext authenticationContext;

	public UserPreferencesSupport(UserPreferencesManager userPreferencesManager,
			JiraAuthenticationContext authenticationContext) {
		this.userPreferencesManager = userPreferencesManager;
		this.authenticationContext = authenticationContext;
	}

	public VersionFilters getVersionFilters() {
		
		final VersionFilters versionFilters = new VersionFilters();
		
		// get user preferences for filtering versions
		final ExtendedPreferences extendedPreferences = userPreferencesManager.getExtendedPreferences(authenticationContext.getLoggedInUser());
		final String cbsvVersionFilterText = extendedPreferences.getText("cbsv_version_filter");

		// Null or blank text keeps the bean defaults. Otherwise the JSON is parsed into a map,
		// where Gson yields Boolean for JSON true/false. For example, {"showReleased":false} gives
		// showArchived true, showReleased false and showUnReleased true, so a stored filter
		// missing a key shows more than the defaults would.
		if (cbsvVersionFilterText != null && cbsvVersionFilterText.trim().length() > 0) {
			@SuppressWarnings("unchecked")
			final HashMap<String, Object> cbsvVersionFilter = new Gson().fromJson(cbsvVersionFilterText, HashMap.class);
			final Object showArchived = cbsvVersionFilter.get("showArchived");
			final Object showReleased = cbsvVersionFilter.get("showReleased");
			final Object showUnReleased = cbsvVersionFilter.get("showUnReleased");
			
			// A filter that is missing from the stored preferences counts as enabled
			versionFilters.showArchived = showArchived == null || ((Boolean) showArchived == true);
			versionFilters.showReleased = showReleased == null || ((Boolean) showReleased == true);
			versionFilters.showUnReleased = showUnReleased == null || ((Boolean) showUnReleased == true);
			
			
		}
		
		return versionFilters;
	}
	
	public boolean getSubcomponentSelectionMode() {
		final ExtendedPreferences extendedPreferences = userPreferencesManager.getExtendedPreferences(authenticationContext.getLoggedInUser());
		final String autoSelectTxt = extendedPreferences.getText("cbsv_auto_select_subcomponents");
		
		// With no stored preference, subcomponents are auto-selected.
		if (autoSelectTxt == null) {
			// Default value
			return true;
		}
		
		@SuppressWarnings("unchecked")
		HashMap<String, Object> map = new Gson().fromJson(autoSelectTxt,HashMap.class);
		
		// Returns the "autoSelectSubcomponents" entry from the stored JSON, unboxed from the
		// Boolean that Gson produces.
		return (boolean) (map.get("autoSelectSubcomponents"));
	}
}
