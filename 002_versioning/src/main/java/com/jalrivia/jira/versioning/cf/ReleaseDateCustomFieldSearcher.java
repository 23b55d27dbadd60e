/*
 * Date-range searcher that adds no behavior of its own to Jira's DateRangeSearcher. Range
 * searching, JQL handling and rendering all come from the superclass, so this class exists only to
 * give the searcher its own type and constructor.
 */
package com.jalrivia.jira.versioning.cf;

import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.datetime.DateTimeFormatterFactory;
import com.atlassian.jira.issue.customfields.searchers.DateRangeSearcher;
import com.atlassian.jira.issue.customfields.searchers.transformer.CustomFieldInputHelper;
import com.atlassian.jira.jql.operand.JqlOperandResolver;
import com.atlassian.jira.jql.util.JqlLocalDateSupport;
import com.atlassian.jira.util.velocity.VelocityRequestContextFactory;
import com.atlassian.jira.web.FieldVisibilityManager;
import com.atlassian.jira.web.action.util.CalendarLanguageUtil;
import com.atlassian.velocity.VelocityManager;

public class ReleaseDateCustomFieldSearcher extends DateRangeSearcher {

    public ReleaseDateCustomFieldSearcher(
    		JqlOperandResolver jqlOperandResolver,
    		JqlLocalDateSupport jqlLocalDateSupport,
    		CustomFieldInputHelper customFieldInputHelper,
    		DateTimeFormatterFactory dateTimeFormatterFactory,
    		VelocityRequestContextFactory velocityRequestContextFactory,
    		ApplicationProperties applicationProperties,
    		VelocityManager velocityManager,
    		CalendarLanguageUtil calendarLanguageUtil,
    		FieldVisibilityManager fieldVisibilityManager) {
		// Every injected dependency is passed on unchanged and in the order the superclass
		// constructor takes them.
		super(jqlOperandResolver, jqlLocalDateSupport, customFieldInputHelper, dateTimeFormatterFactory,
				velocityRequestContextFactory , applicationProperties, velocityManager, calendarLanguageUtil,
				fieldVisibilityManager);
	}
    
}
