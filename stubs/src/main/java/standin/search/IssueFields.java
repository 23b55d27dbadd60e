// Stand-in Jira search: the fields JQL can search, and each issue's values for them. A value matches a literal when
// its id or one of its names equals it (ignoring case), as Jira resolves ids and names.
// System fields come from the Jira Issue API; resolution and status are not on that API, so they are read from the
// stand-in's issue class by name when it has them: getResolution()/getResolutionObject()/getResolutionId()/
// getResolutionName() (null: unresolved) or isResolved(); getStatus()/getStatusObject()/getStatusName() (a String or an
// object with getName()/getId() and optionally getStatusCategory()); getStatusCategory() (String or object).
// Custom fields: cf[N] or the field's name; their values are CustomField.getValue(issue) (a collection: each element).
package standin.search;

import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.jql.operand.QueryLiteral;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.version.Version;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class IssueFields {
    private IssueFields() { }

    /** One value of a field: its id (may be null) and names (key, name, ...). */
    public static final class Val {
        final String id;
        final List<String> names;
        Val(Object id, Object... names) {
            this.id = id == null ? null : id.toString();
            List<String> n = new ArrayList<>();
            for (Object o : names) if (o != null && !n.contains(o.toString())) n.add(o.toString());
            this.names = n;
        }
        boolean matches(String literal) {
            if (literal == null) return false;
            if (literal.equalsIgnoreCase(id)) return true;
            for (String n : names) if (n.equalsIgnoreCase(literal)) return true;
            return false;
        }
        /** What sorting and display use: the first name, else the id. */
        public String display() { return names.isEmpty() ? id : names.get(0); }
        @Override public String toString() { return display(); }
    }

    /** A searchable field. */
    public interface Field {
        List<Val> values(Issue issue);
        /** A literal that stands for "no value" for this field (resolution = Unresolved). */
        default boolean meansEmpty(QueryLiteral literal) { return false; }
    }

    private static final Pattern CF = Pattern.compile("(?i)cf\\[(\\d+)\\]");

    /** The field of this JQL name, or null when there is none. */
    public static Field find(String name, Collection<CustomField> customFields) {
        if (name == null) return null;
        switch (name.trim().toLowerCase(Locale.ROOT)) {
            case "project": return issue -> {
                Project p = issue.getProjectObject();
                if (p != null) return Collections.singletonList(new Val(p.getId(), p.getKey(), p.getName()));
                return issue.getProjectId() == null ? Collections.emptyList() : Collections.singletonList(new Val(issue.getProjectId()));
            };
            case "component": case "components": return issue -> {
                List<Val> out = new ArrayList<>();
                for (ProjectComponent c : nonNull(issue.getComponents())) out.add(new Val(c.getId(), c.getName()));
                return out;
            };
            case "fixversion": case "fixversions": return issue -> versions(issue.getFixVersions());
            case "affectedversion": case "affectedversions": return issue -> versions(issue.getAffectedVersions());
            case "issue": case "issuekey": case "key": case "id":
                return issue -> Collections.singletonList(new Val(issue.getId(), issue.getKey()));
            case "summary": return issue -> issue.getSummary() == null ? Collections.emptyList() : Collections.singletonList(new Val(null, issue.getSummary()));
            case "type": case "issuetype": return issue -> {
                IssueType t = issue.getIssueType();
                return t == null ? Collections.emptyList() : Collections.singletonList(new Val(t.getId(), t.getName()));
            };
            case "resolution": return new Field() {
                public List<Val> values(Issue issue) {
                    Object r = resolution(issue);
                    return r == null ? Collections.<Val>emptyList() : Collections.singletonList(val(r));
                }
                public boolean meansEmpty(QueryLiteral l) {
                    return "unresolved".equalsIgnoreCase(l.getStringValue()) || Long.valueOf(-1).equals(l.getLongValue());
                }
            };
            case "status": return issue -> {
                Object s = status(issue);
                return s == null ? Collections.emptyList() : Collections.singletonList(val(s));
            };
            case "statuscategory": return issue -> Collections.singletonList(statusCategory(issue));
            default:
        }
        List<CustomField> fields = new ArrayList<>();
        Matcher m = CF.matcher(name.trim());
        for (CustomField cf : nonNull(customFields)) {
            if (m.matches() ? Long.valueOf(m.group(1)).equals(cf.getIdAsLong()) || ("customfield_" + m.group(1)).equals(cf.getId())
                            : name.trim().equalsIgnoreCase(cf.getFieldName())) fields.add(cf);
        }
        if (fields.isEmpty()) return null;
        return issue -> {
            List<Val> out = new ArrayList<>();
            for (CustomField cf : fields) out.addAll(customValues(cf.getValue(issue)));
            return out;
        };
    }

    /** The values of a custom field value: each element of a collection or array, else the value itself. */
    public static List<Val> customValues(Object value) {
        List<Val> out = new ArrayList<>();
        if (value == null) return out;
        Collection<?> items = value instanceof Collection ? (Collection<?>) value
                : value instanceof Object[] ? Arrays.asList((Object[]) value) : Collections.singletonList(value);
        for (Object o : items) if (o != null) out.add(val(o));
        return out;
    }

    private static List<Val> versions(Collection<Version> versions) {
        List<Val> out = new ArrayList<>();
        for (Version v : nonNull(versions)) out.add(new Val(v.getId(), v.getName()));
        return out;
    }

    private static <T> Collection<T> nonNull(Collection<T> c) { return c == null ? Collections.emptyList() : c; }

    /** Any object as a value: String/Number as it is; a date (a date field's value) as its day, "yyyy-MM-dd" or
     *  "yyyy/MM/dd" as JQL writes dates; else its getId(), getName(), getKey(), getBundleName(), toString. */
    static Val val(Object o) {
        if (o instanceof String || o instanceof Number || o instanceof Boolean || o instanceof Enum) return new Val(null, o.toString());
        if (o instanceof Date) return new Val(null, new SimpleDateFormat("yyyy-MM-dd").format(o), new SimpleDateFormat("yyyy/MM/dd").format(o));
        Object id = simple(call(o, "getId"));
        return new Val(id, simple(call(o, "getName")), simple(call(o, "getKey")), simple(call(o, "getBundleName")), o.toString());
    }

    private static Object simple(Object o) { return o instanceof String || o instanceof Number ? o : null; }

    // ---- resolution and status, read from the issue class by name ----

    private static final Object NONE = new Object();

    /** The result of the first of these no-argument methods the object has, or NONE. */
    static Object call(Object target, String... names) {
        if (target == null) return NONE;
        for (String name : names) {
            Method m;
            try { m = target.getClass().getMethod(name); } catch (NoSuchMethodException e) { continue; }
            try {
                m.trySetAccessible();
                return m.invoke(target);
            } catch (InvocationTargetException e) {
                Throwable c = e.getCause();
                if (c instanceof RuntimeException) throw (RuntimeException) c;
                if (c instanceof Error) throw (Error) c;
                throw new IllegalStateException(c);
            } catch (IllegalAccessException e) {
                continue;
            }
        }
        return NONE;
    }

    /** The issue's resolution (a name, id or object), or null when it is unresolved. */
    static Object resolution(Issue issue) {
        boolean known = false;
        for (String getter : new String[] {"getResolution", "getResolutionObject", "getResolutionName", "getResolutionId"}) {
            Object r = call(issue, getter);
            if (r == NONE) continue;
            known = true;
            if (r != null && !r.toString().trim().isEmpty()) return r;
        }
        Object resolved = call(issue, "isResolved");
        if (resolved != NONE) return Boolean.TRUE.equals(resolved) ? "Done" : null;
        return !known && "done".equals(explicitCategoryKey(issue)) ? "Done" : null;
    }

    static Object status(Issue issue) {
        Object s = call(issue, "getStatus", "getStatusObject", "getStatusName");
        return s == NONE ? null : s;
    }

    private static final Val TO_DO = new Val(2L, "To Do", "new");
    private static final Val IN_PROGRESS = new Val(4L, "In Progress", "indeterminate");
    private static final Val DONE = new Val(3L, "Done", "done");

    /** The status category: the issue's own when it names one, else Done when resolved, else by the status name. */
    static Val statusCategory(Issue issue) {
        String key = explicitCategoryKey(issue);
        if (key == null) {
            if (resolution(issue) != null) key = "done";
            else {
                Object s = status(issue);
                String name = s == null ? null : val(s).display();
                key = name != null && name.toLowerCase(Locale.ROOT).contains("progress") ? "indeterminate" : "new";
            }
        }
        return key.equals("done") ? DONE : key.equals("indeterminate") ? IN_PROGRESS : TO_DO;
    }

    private static String explicitCategoryKey(Issue issue) {
        Object c = call(issue, "getStatusCategory", "getStatusCategoryKey", "getStatusCategoryName");
        if (c == NONE || c == null) {
            Object s = status(issue);
            c = s == null || s instanceof String ? NONE : call(s, "getStatusCategory");
        }
        if (c == NONE || c == null) return null;
        for (Val v : Arrays.asList(DONE, IN_PROGRESS, TO_DO)) {
            Val given = val(c);
            if (v.matches(given.id) || given.names.stream().filter(Objects::nonNull).anyMatch(v::matches)) return v.names.get(1);
        }
        return null;
    }
}
