/*
 * Calls the bundle custom fields and the bundle-name searcher directly, as Jira would, after
 * creating bundles through the plug-in's "bundles" REST resource. A bundle is tied either to a
 * versionId or to a projectKey, and component/version pairs are added to it at
 * bundles/{id}/components. The calculated "Fixed In Bundle" and "Affects Bundle" fields and the
 * manually set "Bundle Name" field are read four ways: through the in-memory Jira, the search REST
 * endpoint, BundleNameIndexer, and each part of the searcher. Those parts are the clause handler's
 * validator, query factory and values generator, plus the statistics mapper, the renderer and the
 * input transformer. Every test runs licensed, and the licence is reset afterwards.
 */
package com.jalrivia.jira.versioning.bundles.cf.searcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.atlassian.jira.issue.customfields.impl.CalculatedCFType;
import com.atlassian.jira.issue.customfields.searchers.renderer.CustomFieldRenderer;
import com.atlassian.jira.issue.customfields.view.CustomFieldParams;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.transport.FieldValuesHolder;
import com.atlassian.jira.jql.query.ClauseQueryFactory;
import com.atlassian.jira.jql.values.ClauseValuesGenerator;
import com.atlassian.jira.jql.validator.ClauseValidator;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.MessageSetImpl;
import com.atlassian.jira.util.SimpleErrorCollection;
import com.atlassian.jira.web.bean.I18nBean;
import com.atlassian.query.clause.TerminalClauseImpl;
import com.jalrivia.jira.versioning.BundleImp;
import com.jalrivia.jira.versioning.PluginTestSupport;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.apache.lucene.document.Document;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import standin.jira.InMemoryJira;
import standin.jira.MemCustomField;
import standin.search.QueryContext;
import standin.search.SimpleSearchContext;
import standin.upm.Licences;

/** Job 35: the bundle custom fields, the bundle-name indexer and the parts of the bundle-name searcher, called as Jira calls them. */
public class BundleFieldsTest extends PluginTestSupport {
    /**
     * The user passed as the searcher or viewer in every searcher call.
     */
    private final ApplicationUser admin = InMemoryJira.user("admin");

    @Before
    public void license() { Licences.setLicensedForTest(true); }

    @After
    public void unlicense() { Licences.setLicensedForTest(false); }

    private static int bundle(String json) {
        Reply reply = post("bundles", json);
        // The bundle's id is taken from the first "id":digits in the created bundle's JSON, and
        // the assertion fails unless the status is 201 and an id is found.
        Matcher m = Pattern.compile("\"id\":(\\d+)").matcher(reply.body);
        assertTrue(reply.toString(), reply.status == 201 && m.find());
        return Integer.parseInt(m.group(1));
    }

    private static MemCustomField field(String name) {
        // Fields are matched on display name, and the first match is returned.
        for (CustomField f : InMemoryJira.customFields()) if (f.getFieldName().equals(name)) return (MemCustomField) f;
        throw new AssertionError("no field " + name);
    }

    /** A part the host's clause handler holds (Jira's getClauseValidator(), getClauseQueryFactory(), getClauseValuesGenerator()). */
    @SuppressWarnings("unchecked")
    private static <T> T part(Object handler, String name) throws Exception {
        // The walk goes from the concrete class up through its superclasses, because
        // getDeclaredField sees only a class's own fields and the wanted field may be inherited. A
        // wrong type surfaces as a ClassCastException at the caller, since the cast is unchecked.
        for (Class<?> c = handler.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return (T) f.get(handler);
            } catch (NoSuchFieldException ignored) { }
        }
        throw new AssertionError("no " + name);
    }

    /**
     * A FieldValuesHolder is a map from field id to values, so a plain HashMap that implements the
     * interface is enough.
     */
    private static final class Holder extends HashMap<String, Object> implements FieldValuesHolder { }

    private static CustomFieldParams params(String... values) {
        return new CustomFieldParams() {
            // Only the null key has values; any other key gives null. Each call returns a fresh,
            // modifiable copy of the values.
            public Collection<String> getValuesForKey(String key) { return key == null ? getValuesForNullKey() : null; }
            public Collection<String> getValuesForNullKey() { return new ArrayList<>(Arrays.asList(values)); }
        };
    }

    @Test
    public void computesStoresIndexesAndSearchesBundleFields() throws Exception {
        // "Fixed" is tied to version 10002 (2.0) and "Affects" to project APP. Component 10000 is
        // paired with 10002 in the first and with 10001 in the second.
        int fixed = bundle("{\"bundleName\":\"Fixed\",\"versionId\":10002}");
        post("bundles/" + fixed + "/components", "{\"componentId\":10000,\"versionId\":10002}");
        int affects = bundle("{\"bundleName\":\"Affects\",\"projectKey\":\"APP\"}");
        post("bundles/" + affects + "/components", "{\"componentId\":10000,\"versionId\":10001}");
        MemCustomField affectsField = field("Affects Bundle"), fixedField = field("Fixed In Bundle"), manual = field("Bundle Name");

        // The calculated type works out the bundles from the issue, and the display string adds
        // the version name in parentheses: "Fixed (2.0)".
        List<?> value = ((CalculatedCFType<List<BundleImp>, BundleImp>) fixedField.getCustomFieldType()).getValueFromIssue(fixedField, InMemoryJira.issue("APP-3"));
        assertEquals("Fixed (2.0)", ((BundleImp) value.get(0)).getDisplayString());
        // APP-4 has no manual Bundle Name until the next line stores the Fixed bundle's id on it.
        assertNull(fixedField.getValue(InMemoryJira.issue("APP-4")));
        InMemoryJira.setCustomFieldValue("APP-4", manual, fixed);
        Reply search = get("/rest/api/2/search?jql=key%20in%20(APP-3,APP-4)");
        // APP-3's Affects Bundle comes back as a JSON array of bundle objects, so [^]]* keeps the
        // match inside that array; APP-4's manual field is a single object.
        assertTrue(search.body, search.body.matches(".*\"key\":\"APP-3\".*\"" + affectsField.getId() + "\":\\[\\{[^]]*\"bundleName\":\"Affects\".*"));
        assertTrue(search.body, search.body.matches(".*\"key\":\"APP-4\".*\"" + manual.getId() + "\":\\{[^}]*\"bundleName\":\"Fixed\".*"));
        // cf[<numeric id>] = Fixed finds the bundle by name and matches only APP-4, the one issue
        // holding it manually.
        assertEquals("[APP-4]", keys(get("/rest/api/2/search?jql=cf%5B" + manual.getIdAsLong() + "%5D%20%3D%20Fixed")));

        Document doc = new Document();
        // The indexer writes the bundle id as a string under the field id, in both the searchable
        // and the stored-only document. The first constructor argument is left null.
        new BundleNameIndexer(null, manual).addDocumentFieldsSearchable(doc, InMemoryJira.issue("APP-4"));
        assertEquals(String.valueOf(fixed), doc.get(manual.getId()));
        Document stored = new Document();
        new BundleNameIndexer(null, manual).addDocumentFieldsNotSearchable(stored, InMemoryJira.issue("APP-4"));
        assertEquals(String.valueOf(fixed), stored.get(manual.getId()));
        Document affectsDoc = new Document();
        // The calculated Affects Bundle field is indexed by bundle id in the same way.
        new BundleNameIndexer(null, affectsField).addDocumentFieldsSearchable(affectsDoc, InMemoryJira.issue("APP-3"));
        assertEquals(String.valueOf(affects), affectsDoc.get(affectsField.getId()));
    }

    @Test
    public void callsTheSearcherPartsAsJiraDoes() throws Exception {
        int notes = bundle("{\"bundleName\":\"Notes\",\"versionId\":10002}");
        // "Other" belongs to project LIB and is there to show the edit renderer filtering by
        // project.
        bundle("{\"bundleName\":\"Other\",\"projectKey\":\"LIB\"}");
        MemCustomField manual = field("Bundle Name");
        BundleNameSearcher searcher = (BundleNameSearcher) manual.getCustomFieldSearcher();
        Object handler = searcher.getCustomFieldSearcherClauseHandler();
        String clause = "cf[" + manual.getIdAsLong() + "]";

        ClauseValidator validator = part(handler, "validator");
        // The validator accepts a bundle either by display string or by id string; an unknown name
        // yields Jira's "option does not exist" message.
        assertEquals("[]", errors(validator, clause, "Notes (2.0)"));
        assertEquals("[]", errors(validator, clause, String.valueOf(notes)));
        assertEquals("[The option \"Nope\" for field \"" + clause + "\" does not exist.]", errors(validator, clause, "Nope"));
        ClauseQueryFactory queryFactory = part(handler, "queryFactory");
        // The query factory turns the display string "Notes (2.0)" into a term query on the bundle
        // id under the field id.
        assertEquals("+" + manual.getId() + ":[" + notes + "]",
                queryFactory.getQuery(new QueryContext(admin, null), new TerminalClauseImpl(clause, "Notes (2.0)")).toString());
        ClauseValuesGenerator values = part(handler, "valuesGenerator");
        // The prefix "no" matches "Notes", so prefix matching ignores case; "Other" is left out,
        // and at most 10 values are asked for.
        assertEquals("[Notes (2.0)]", values.getPossibleValues(admin, clause, "no", 10).toString());

        BundleNameStatisticsMapper mapper = (BundleNameStatisticsMapper) searcher.getStatisticsMapper(manual);
        // The mapper rebuilds a bundle from its indexed id string and searches by display string;
        // an empty index value gives null.
        BundleImp fromIndex = (BundleImp) mapper.getValueFromLuceneField(String.valueOf(notes));
        assertEquals("Notes (2.0)", fromIndex.getDisplayString());
        assertEquals("Notes (2.0)", mapper.getSearchValue(fromIndex));
        assertNull(mapper.getValueFromLuceneField(""));

        Holder holder = new Holder();
        holder.put(manual.getId(), params(String.valueOf(notes)));
        CustomFieldRenderer renderer = (CustomFieldRenderer) searcher.getSearchRenderer();
        // With a search context limited to project 10000, the edit HTML shows Notes selected, with
        // the id as its value and the bare name as its text, and leaves out LIB's Other.
        String edit = renderer.getEditHtml(admin, new SimpleSearchContext(Collections.singletonList(10000L)), holder, new HashMap<>(), null);
        assertTrue(edit, edit.contains("<option value=\"" + notes + "\" selected=\"selected\">Notes</option>") && !edit.contains("Other"));
        // The view HTML links the bundle by data-bundle-id and shows its display string; here the
        // context has no projects.
        String view = renderer.getViewHtml(admin, new SimpleSearchContext(null), holder, new HashMap<>(), null);
        assertTrue(view, view.contains("Bundle Name: <a class='cbsv-bundle-name-field' data-bundle-id='" + notes + "'") && view.contains(">Notes (2.0)</a>"));

        BundleNameSearchInputTransformer transformer = (BundleNameSearchInputTransformer) searcher.getSearchInputTransformer();
        // The "-1" entry does not show up in the clause, which names the bundle by its display
        // string.
        assertEquals(clause + " = Notes (2.0)", transformer.getClauseFromParams(admin, params(String.valueOf(notes), "-1")).toString());
        SimpleErrorCollection errors = new SimpleErrorCollection();
        // A known id adds no error. The same collection is reused below, so the single error seen
        // afterwards comes from "Nope" alone and is keyed by the field id.
        transformer.validateParams(admin, new SimpleSearchContext(null), holder, new I18nBean(admin), errors);
        assertEquals("{}", errors.getErrors().toString());
        Holder unknown = new Holder();
        unknown.put(manual.getId(), params("Nope"));
        transformer.validateParams(admin, new SimpleSearchContext(null), unknown, new I18nBean(admin), errors);
        assertEquals("{" + manual.getId() + "=Can't find bundle}", errors.getErrors().toString());
    }

    @Test
    public void escapesBundleNamesInTheSearchView() throws Exception {
        // The name holds &, < and >, and the view must show them HTML-escaped.
        int bundle = bundle("{\"bundleName\":\"R&D <1>\",\"projectKey\":\"APP\"}");
        MemCustomField manual = field("Bundle Name");
        Holder holder = new Holder();
        holder.put(manual.getId(), params(String.valueOf(bundle)));
        CustomFieldRenderer renderer = (CustomFieldRenderer) ((BundleNameSearcher) manual.getCustomFieldSearcher()).getSearchRenderer();
        String view = renderer.getViewHtml(admin, new SimpleSearchContext(null), holder, new HashMap<>(), null);
        assertTrue(view, view.contains(">R&amp;D &lt;1&gt;</a>"));
    }

    private String errors(ClauseValidator validator, String clause, String value) {
        // The validator's MessageSet is cast to MessageSetImpl to read the error messages; "[]"
        // means none.
        return ((MessageSetImpl) validator.validate(admin, new TerminalClauseImpl(clause, value))).getErrorMessages().toString();
    }

    private static String keys(Reply reply) {
        List<String> keys = new ArrayList<>();
        // Issue keys are collected in the order they appear in the search reply.
        Matcher m = Pattern.compile("\"key\":\"([A-Z]+-\\d+)\"").matcher(reply.body);
        while (m.find()) keys.add(m.group(1));
        return keys.toString();
    }
}
