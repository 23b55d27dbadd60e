// Stand-in Jira: a custom field of the in-memory Jira (id "customfield_N"), made of a plug-in field type and searcher.
// Its value on an issue: for a calculated type (CalculatedCFType) the type's getValueFromIssue; else what is stored on
// the issue, turned into the type's object for a single-value type (a number through getObjectFromDbValue, as the
// database value, and a string through getSingularObjectFromString); any other stored object as it is.
package standin.jira;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.customfields.CustomFieldSearcher;
import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.customfields.impl.AbstractSingleFieldType;
import com.atlassian.jira.issue.customfields.impl.CalculatedCFType;
import com.atlassian.jira.issue.customfields.impl.FieldValidationException;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.search.ClauseNames;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public final class MemCustomField implements CustomField {
    private final MemJira store;
    private final long id;
    private final String name;
    private final String description;
    private final CustomFieldType<?, ?> type;
    private final Object searcher;

    MemCustomField(MemJira store, long id, String name, String description, CustomFieldType<?, ?> type, Object searcher) {
        this.store = store;
        this.id = id;
        this.name = name;
        this.description = description;
        this.type = type;
        this.searcher = searcher;
    }

    @Override public String getId() { return "customfield_" + id; }
    @Override public Long getIdAsLong() { return id; }
    @Override public String getFieldName() { return name; }
    @Override public String getNameKey() { return name; }
    public String getName() { return name; }
    public String getDescription() { return description; }
    @Override public CustomFieldType<?, ?> getCustomFieldType() { return type; }
    public CustomFieldSearcher getCustomFieldSearcher() { return searcher instanceof CustomFieldSearcher ? (CustomFieldSearcher) searcher : null; }
    @Override public ClauseNames getClauseNames() { return new ClauseNames("cf[" + id + "]"); }

    @SuppressWarnings({"unchecked", "rawtypes"})
    @Override public Object getValue(Issue issue) {
        if (issue == null) return null;
        if (type instanceof CalculatedCFType) return ((CalculatedCFType) type).getValueFromIssue(this, issue);
        // Only calculated types have getValueFromIssue called here, and other types get the stored
        // value converted by this stub; Jira's custom field asks every field type's
        // getValueFromIssue for the value.
        Object stored = store.storedCustomFieldValue(issue, this);
        if (stored == null || !(type instanceof AbstractSingleFieldType)) return stored;
        AbstractSingleFieldType single = (AbstractSingleFieldType) type;
        try {
            if (stored instanceof String) return single.getSingularObjectFromString((String) stored);
            if (stored instanceof Number) return fromDbValue(single, stored);
            return stored;
        } catch (FieldValidationException e) {
            return null;
        }
    }

    private static Object fromDbValue(AbstractSingleFieldType<?> type, Object dbValue) {
        try {
            Method m = AbstractSingleFieldType.class.getDeclaredMethod("getObjectFromDbValue", Object.class);
            m.setAccessible(true);
            return m.invoke(type, dbValue);
        } catch (InvocationTargetException e) {
            Throwable c = e.getCause();
            if (c instanceof FieldValidationException) return null;
            if (c instanceof RuntimeException) throw (RuntimeException) c;
            if (c instanceof Error) throw (Error) c;
            throw new IllegalStateException(c);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override public boolean equals(Object o) { return o instanceof CustomField && getId().equals(((CustomField) o).getId()); }
    @Override public int hashCode() { return Long.hashCode(id); }
    @Override public String toString() { return name + " (" + getId() + ")"; }
}
