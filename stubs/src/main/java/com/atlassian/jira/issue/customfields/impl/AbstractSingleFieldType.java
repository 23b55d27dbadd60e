// Stand-in for the Jira API: declares only the members this plug-in calls (see README, "Stand-ins").
// A field type with one stored value per issue. The stand-in keeps the database value (getDbValueFromObject) on its
// issue and turns it back with getObjectFromDbValue when the field's value is read (standin.jira.MemCustomField).
package com.atlassian.jira.issue.customfields.impl;

import java.util.*;

public abstract class AbstractSingleFieldType<T> implements com.atlassian.jira.issue.customfields.CustomFieldType<T, T> {
    private final com.atlassian.jira.issue.customfields.persistence.CustomFieldValuePersister customFieldValuePersister;
    private final com.atlassian.jira.issue.customfields.manager.GenericConfigManager genericConfigManager;

    protected AbstractSingleFieldType(com.atlassian.jira.issue.customfields.persistence.CustomFieldValuePersister a0, com.atlassian.jira.issue.customfields.manager.GenericConfigManager a1) {
        this.customFieldValuePersister = a0;
        this.genericConfigManager = a1;
    }
    public String getChangelogString(com.atlassian.jira.issue.fields.CustomField a0, T a1) { return null; }
    public String getChangelogValue(com.atlassian.jira.issue.fields.CustomField a0, T a1) { return a1 == null ? null : getStringFromSingularObject(a1); }
    protected com.atlassian.jira.issue.customfields.persistence.PersistenceFieldType getDatabaseType() { return null; }
    protected Object getDbValueFromObject(T a0) { return a0; }
    @SuppressWarnings("unchecked")
    protected T getObjectFromDbValue(Object a0) throws com.atlassian.jira.issue.customfields.impl.FieldValidationException { return (T) a0; }
    public T getSingularObjectFromString(String a0) throws com.atlassian.jira.issue.customfields.impl.FieldValidationException { return null; }
    public String getStringFromSingularObject(T a0) { return a0 == null ? null : a0.toString(); }
    /** The parameters every field view gets (a fresh map the subclass adds to). */
    public Map<String, Object> getVelocityParameters(com.atlassian.jira.issue.Issue a0, com.atlassian.jira.issue.fields.CustomField a1, com.atlassian.jira.issue.fields.layout.field.FieldLayoutItem a2) {
        return new HashMap<>();
    }
    public String getKey() { return standin.Modules.keyOf(this); }
}
