// Stand-in Jira: the host's data (users, projects, components, versions, issues, custom fields) kept in memory,
// and the managers over it, registered in Host under the Jira/SAL/UPM interfaces the plug-in is given.
package standin.jira;

import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.user.ApplicationUser;
import java.io.InputStream;
import java.util.Collection;
import java.util.List;

public final class InMemoryJira {
    private InMemoryJira() { }

    /** Registers every host service in Host (fresh, empty data). */
    public static void install() { throw new UnsupportedOperationException("TODO"); }

    /** Loads users, projects, components, versions and issues from the seed data file (JSON). */
    public static void seed(InputStream data) { throw new UnsupportedOperationException("TODO"); }

    /** All issues, in creation order (the search evaluates over these). */
    public static Collection<MutableIssue> issues() { throw new UnsupportedOperationException("TODO"); }

    /** Creates a custom field of a plug-in's field type (its searcher may be null). */
    public static CustomField addCustomField(String name, CustomFieldType<?, ?> type, Object searcher) { throw new UnsupportedOperationException("TODO"); }

    public static List<CustomField> customFields() { throw new UnsupportedOperationException("TODO"); }

    /** The user with this name and password (HTTP Basic auth), or null. */
    public static ApplicationUser authenticate(String name, String password) { throw new UnsupportedOperationException("TODO"); }
}
