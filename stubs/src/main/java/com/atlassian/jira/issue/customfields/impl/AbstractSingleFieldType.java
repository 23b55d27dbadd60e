// Stand-in for the Jira API: declares only the members this plug-in calls (see README, "Stand-ins").
package com.atlassian.jira.issue.customfields.impl;

import java.util.*;

public abstract class AbstractSingleFieldType<T> implements com.atlassian.jira.issue.customfields.CustomFieldType<T, T> {
    protected AbstractSingleFieldType(com.atlassian.jira.issue.customfields.persistence.CustomFieldValuePersister a0, com.atlassian.jira.issue.customfields.manager.GenericConfigManager a1) { }
    public String getChangelogString(com.atlassian.jira.issue.fields.CustomField a0, T a1) { return null; }
    public String getChangelogValue(com.atlassian.jira.issue.fields.CustomField a0, T a1) { return null; }
    protected com.atlassian.jira.issue.customfields.persistence.PersistenceFieldType getDatabaseType() { return null; }
    protected Object getDbValueFromObject(T a0) { return null; }
    protected T getObjectFromDbValue(Object a0) throws com.atlassian.jira.issue.customfields.impl.FieldValidationException { return null; }
    public T getSingularObjectFromString(String a0) throws com.atlassian.jira.issue.customfields.impl.FieldValidationException { return null; }
    public String getStringFromSingularObject(T a0) { return null; }
    public Map<String, Object> getVelocityParameters(com.atlassian.jira.issue.Issue a0, com.atlassian.jira.issue.fields.CustomField a1, com.atlassian.jira.issue.fields.layout.field.FieldLayoutItem a2) { return null; }
    public String getKey() { return standin.Modules.keyOf(this); }
}
