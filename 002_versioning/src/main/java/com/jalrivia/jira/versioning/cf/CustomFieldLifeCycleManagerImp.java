/*
 * Creates a global "Fix Release Date" custom field and puts it on the first tab of the default
 * screen. The bean registers with the event publisher after Spring sets its properties and
 * unregisters on destroy. While registered, every plugin-enabled event triggers the creation
 * attempt. A name lookup skips creation when a field with that name already exists, and any
 * failure is logged instead of thrown.
 */
package com.jalrivia.jira.versioning.cf;

import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.context.GlobalIssueContext;
import com.atlassian.jira.issue.context.JiraContextNode;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.screen.FieldScreen;
import com.atlassian.jira.issue.fields.screen.FieldScreenManager;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.plugin.event.events.PluginEnabledEvent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;

public class CustomFieldLifeCycleManagerImp implements DisposableBean,
		InitializingBean {
	private static final String FIX_RELEASE_DATE_FIELD_NAME = "Fix Release Date";
	protected final CustomFieldManager customFieldManager;
	protected final FieldScreenManager fieldScreenManager;
	protected final EventPublisher eventPublisher;
	private Logger logger;

	public CustomFieldLifeCycleManagerImp(
			final CustomFieldManager customFieldManager,
			final FieldScreenManager fieldScreenManager,
			final EventPublisher eventPublisher) {
        logger = LoggerFactory.getLogger(CustomFieldLifeCycleManagerImp.class);
		this.customFieldManager = customFieldManager;
		this.fieldScreenManager = fieldScreenManager;
		this.eventPublisher = eventPublisher;
	}

	@Override
	public void destroy() {
		// Undoes the registration from afterPropertiesSet, so the publisher stops delivering
		// events to this bean once it is destroyed.
		this.eventPublisher.unregister(this);
	}

	@EventListener
	public void onPluginEnabled(final PluginEnabledEvent pluginEnabledEvent) {
		createFixReleaseDateField();
	}

	@Override
	public void afterPropertiesSet() {
		// Until this runs, onPluginEnabled receives no events.
		this.eventPublisher.register(this);

	}

	private void createFixReleaseDateField() {
		try {

			// a single null entry stands for all issue types
			final List<IssueType> issueTypes = new ArrayList<IssueType>();
			issueTypes.add(null);
			final List<JiraContextNode> contexts = new ArrayList<JiraContextNode>();
			contexts.add(GlobalIssueContext.getInstance());

			// Matches by display name only: any existing field named "Fix Release Date", whatever
			// its type, makes the method return without creating or placing anything.
			if (customFieldManager
					.getCustomFieldObjectsByName(
							CustomFieldLifeCycleManagerImp.FIX_RELEASE_DATE_FIELD_NAME)
					.size() > 0) {
				return;
			}
			// The new field gets the global context and the all-types entry built above, and is
			// passed straight to the default-screen step.
			addFieldToDefaultScreen(customFieldManager.createCustomField(
					CustomFieldLifeCycleManagerImp.FIX_RELEASE_DATE_FIELD_NAME,
					"Shows first release date of an issue", customFieldManager
							.getCustomFieldType("com.jalrivia.jira.versioning:release-date-custom-field"),
					customFieldManager
							.getCustomFieldSearcher("com.jalrivia.jira.versioning:release-date-custom-field-searcher"),
					contexts, issueTypes));

		} catch (final Exception e) {
			// Every exception, including one from placing the field on the screen, stops here and
			// does not propagate out of the event handler.
			logger.error("can not create field", e);
		}
	}

	private void addFieldToDefaultScreen(final CustomField field) {
		final FieldScreen fieldScreen = fieldScreenManager
				.getFieldScreen(FieldScreen.DEFAULT_SCREEN_ID);

		// Field is not already on the default screen
		if (fieldScreen != null && !fieldScreen.containsField(field.getId())) {
			// Assumes the default screen has at least one tab.
			fieldScreen.getTab(0).addFieldScreenLayoutItem(field.getId());
		}
	}

	/**
	 * Same placement rule as addFieldToDefaultScreen, applied to every screen that lacks the
	 * field.
	 */
	private void addFieldToAllScreens(final CustomField field) {
		final Collection<FieldScreen> fieldScreens = fieldScreenManager
				.getFieldScreens();

		for (final FieldScreen fs : fieldScreens) {
			if (!fs.containsField(field.getId())) {
				// will always add to the first tab
				fs.getTab(0).addFieldScreenLayoutItem(field.getId());
			}
		}
	}

}
