// Stand-in Jira: CustomFieldManager over the in-memory custom fields, and FieldVisibilityManager (no field is hidden
// until a test hides one). Field types and searchers are looked up by their complete module key (standin.Modules).
package standin.jira;

import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.context.JiraContextNode;
import com.atlassian.jira.issue.customfields.CustomFieldSearcher;
import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.web.FieldVisibilityManager;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import standin.Modules;

public final class MemCustomFields implements CustomFieldManager, FieldVisibilityManager {
    private final MemJira store;
    private final Set<String> hidden = ConcurrentHashMap.newKeySet();

    MemCustomFields(MemJira store) { this.store = store; }

    @Override public CustomField createCustomField(String name, String description, CustomFieldType type, CustomFieldSearcher searcher,
                                                   List<JiraContextNode> contexts, List<IssueType> issueTypes) {
        if (type == null) throw new IllegalArgumentException("a custom field needs a field type");
        // The contexts and issue types are ignored here, so the field applies everywhere; Jira
        // limits it to those contexts and issue types.
        return store.addCustomField(name, description, type, searcher);
    }

    /** By id: "customfield_10000" or "10000". */
    @Override public CustomField getCustomFieldObject(String id) {
        if (id == null) return null;
        String num = id.trim().startsWith("customfield_") ? id.trim().substring("customfield_".length()) : id.trim();
        for (CustomField f : store.customFields()) if (String.valueOf(f.getIdAsLong()).equals(num)) return f;
        return null;
    }

    public CustomField getCustomFieldObject(Long id) { return id == null ? null : getCustomFieldObject(String.valueOf(id)); }

    @Override public List<CustomField> getCustomFieldObjects() { return store.customFields(); }

    @Override public Collection<CustomField> getCustomFieldObjectsByName(String name) {
        List<CustomField> out = new ArrayList<>();
        if (name == null) return out;
        for (CustomField f : store.customFields()) if (name.equals(f.getFieldName())) out.add(f);
        return out;
    }

    @Override public CustomFieldSearcher getCustomFieldSearcher(String key) {
        Object o = key == null ? null : Modules.byKey(key);
        return o instanceof CustomFieldSearcher ? (CustomFieldSearcher) o : null;
    }

    @Override public CustomFieldType getCustomFieldType(String key) {
        Object o = key == null ? null : Modules.byKey(key);
        return o instanceof CustomFieldType ? (CustomFieldType<?, ?>) o : null;
    }

    public boolean removeCustomField(CustomField field) { return store.removeCustomField(field); }

    // ---- FieldVisibilityManager

    @Override public boolean isFieldHiddenInAllSchemes(Long projectId, String fieldId, List<String> issueTypes) {
        // The issue types are ignored here; Jira decides from the field layouts of the project and
        // those issue types.
        if (fieldId == null) return false;
        return hidden.contains("*/" + fieldId) || (projectId != null && hidden.contains(projectId + "/" + fieldId));
    }

    /** Hides (or shows again) a field ("fixVersions", "components", "customfield_N") in a project (null: everywhere). */
    public void setFieldHidden(Long projectId, String fieldId, boolean hide) {
        String k = (projectId == null ? "*" : projectId.toString()) + "/" + fieldId;
        if (hide) hidden.add(k); else hidden.remove(k);
    }
}
