/*
 * Calculated date field whose value is the earliest release date among an issue's fix versions.
 * For each pair of a fix version and one of the issue's components, a date from
 * CmpVersionMappingService overrides the version's own date. Issues without components use the
 * version dates alone. The result is stored as an attribute of the current HTTP request under a
 * per-issue key, so later reads in the same request can skip the computation. DatePickerConverter
 * turns dates into text for the Velocity "releaseDate" parameter and for string conversion, and
 * turns text back into dates. The REST handler offers no operations.
 */
package com.jalrivia.jira.versioning.cf;

import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueInputParameters;
import com.atlassian.jira.issue.context.IssueContext;
import com.atlassian.jira.issue.customfields.SortableCustomField;
import com.atlassian.jira.issue.customfields.converters.DatePickerConverter;
import com.atlassian.jira.issue.customfields.impl.CalculatedCFType;
import com.atlassian.jira.issue.customfields.impl.FieldValidationException;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.DateField;
import com.atlassian.jira.issue.fields.config.FieldConfig;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutItem;
import com.atlassian.jira.issue.fields.rest.FieldOperationHolder;
import com.atlassian.jira.issue.fields.rest.RestFieldOperations;
import com.atlassian.jira.issue.fields.rest.RestFieldOperationsHandler;
import com.atlassian.jira.issue.fields.rest.json.JsonData;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.SimpleErrorCollection;
import com.jalrivia.jira.versioning.CmpVersionMapping;
import com.jalrivia.jira.versioning.CmpVersionMappingService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;
import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import webwork.action.ServletActionContext;

public class ReleaseDateCustomField extends
		CalculatedCFType<Date, Date> implements
		SortableCustomField<Date>, DateField, RestFieldOperations {
	protected final CmpVersionMappingService cmpVersionMappingService;
	private final DatePickerConverter datePickerConverter;
	private static final Logger logger = LoggerFactory
			.getLogger(ReleaseDateCustomField.class);
	/**
	 * Read back by identity: a cached value that is this exact instance is returned as null, while
	 * any other epoch date is not.
	 */
	private static final Date EMPTY_DATE_MARKER = new Date(0L);

	public ReleaseDateCustomField(
			CmpVersionMappingService cmpVersionMappingService,
			DatePickerConverter datePickerConverter) {
		this.cmpVersionMappingService = cmpVersionMappingService;
		this.datePickerConverter = datePickerConverter;
	}

	public String formatDate(final Date date) {
		// A null date becomes an empty string rather than going to the converter.
		return date == null ? "" : datePickerConverter.getString(date);
	}

	public Date parseDate(final String dateString) {
		try {
			// Text the converter cannot parse yields null instead of a FieldValidationException.
			return datePickerConverter.getTimestamp(dateString);
		} catch (final FieldValidationException e) {
			return null;
		}

	}

	public int compareDates(Date firstDate, Date secondDate,
			FieldConfig fieldConfig) {
		// A null date orders before any real date; the first argument is checked first.
		if (firstDate == null)
			return -1;
		if (secondDate == null)
			return 1;
		return firstDate.compareTo(secondDate);
	}

	public Date getFirstReleaseDate(CustomField customField, @Nullable Issue issue) {
		if (issue == null) {
			return null;
		}
		// Null when no servlet request is bound to the thread; then nothing is read from or
		// written to the cache, and the value is computed every time.
		HttpServletRequest request = ServletActionContext.getRequest();
		// The issue key makes each issue in the request get its own entry.
		String cacheKey = "com.jalrivia.jira.cbsv.release-date-cf-" + issue.getKey();
		logger.debug("Cache Key: {}", cacheKey);
		Object obCacheValue = null;
		if (request != null) {
			obCacheValue = request.getAttribute(cacheKey);
		}
		if (obCacheValue != null) {
			if (obCacheValue == EMPTY_DATE_MARKER) {
				return null;
			} else {
				return (Date) obCacheValue;
			}
		}

		logger.debug("Cache miss");

		Collection<Version> versions = issue.getFixVersions();
		Date releaseDate;

		// No fix versions means no date, whatever components the issue has.
		if(versions == null || versions.size() == 0) {
			releaseDate = null;
		}else {
			List<Date> releaseDates = new ArrayList<Date>();

			Collection<ProjectComponent> projectComponents = issue.getComponents();
			// Without components only the versions' own dates count, and versions with no release
			// date are skipped.
			if (projectComponents == null || projectComponents.size() == 0) {
				for (Version version : versions) {
					if (version.getReleaseDate() != null) {
						releaseDates.add(version.getReleaseDate());
					}
				}
			} else {
				// fixversions available with component
				for (Version version : versions) {
					// Each version/component pair adds one date: the mapping's date if it has one,
					// else the version's date if set. Example: a version dated day 10 with
					// component A mapped to day 5 and component B unmapped adds day 5 and day 10,
					// so the result is day 5.
					for (ProjectComponent component : projectComponents) {
						CmpVersionMapping mapping = cmpVersionMappingService
								.getMapping(component.getId(), version.getId());
						if (mapping != null && mapping.getReleaseDate() != null) {
							releaseDates.add(mapping.getReleaseDate());
						} else {
							if (version.getReleaseDate() != null) {
								releaseDates.add(version.getReleaseDate());
							}
						}

					}
				}
			}

			if(releaseDates.size() > 0){
				// An ascending sort makes index 0 the earliest date, and duplicate dates do no
				// harm.
				Collections.sort(releaseDates);
				releaseDate = releaseDates.get(0);
			}
			else{
				releaseDate = null;
			}
		}

		if (request != null) {
			logger.debug("Caching value:{}", releaseDate);
			// Stores the computed value, null included, under the per-issue key for later calls in
			// this request.
			request.setAttribute(cacheKey, releaseDate);
		}

		return releaseDate;
	}

	@Override
	public Map<String, Object> getVelocityParameters(Issue issue, CustomField field,
			FieldLayoutItem fieldLayoutItem) {
		// The superclass parameters are kept; "releaseDate" is added only when an issue is given,
		// as formatted text or an empty string.
		Map<String, Object> velocityParams = super.getVelocityParameters(issue, field, fieldLayoutItem);
		if (issue == null) {
			return velocityParams;
		} else {
			Date date = this.getFirstReleaseDate(field, issue);
			String dateStr = formatDate(date);
			velocityParams.put("releaseDate", dateStr);
			return velocityParams;
		}
	}

	@Override
	public RestFieldOperationsHandler getRestFieldOperation() {
		// The empty set of supported operations means REST offers no way to change this field, and
		// the update method reports no errors and changes nothing.
		return new RestFieldOperationsHandler() {
			
			@Override
			public Set<String> getSupportedOperations() {
				return Collections.emptySet();
			}
			
			@Override
			public ErrorCollection updateIssueInputParameters(IssueContext issueContext, Issue issue, String s,
					IssueInputParameters issueInputParameters, List<FieldOperationHolder> list) {
				
				return new SimpleErrorCollection();
			}
		};
	}

	@Override
	public JsonData getJsonDefaultValue(final IssueContext issueContext) {
		// The field has no default value in REST.
		return null;
	}

	@Override
	public int compare(final Date a, final Date b, final FieldConfig fieldConfig) {
	    return compareDates(a, b, fieldConfig);
	}

	@Override
	public Date getValueFromIssue(final CustomField field, @Nullable final Issue issue) {
		return getFirstReleaseDate(field, issue);
	}

	@Override
	public Date getSingularObjectFromString(final String string) {
		return parseDate(string);
	}

	@Override
	public String getStringFromSingularObject(final Date obj) {
		return formatDate(obj);
	}

}
