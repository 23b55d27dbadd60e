/*
 * Writes an issue's bundle field value into a Lucene document as bundle id text. The value may be
 * a single bundle or an iterable of bundles; any other value, including null, adds nothing. In
 * searchable mode each id is written as an untokenised stored string, and only the first bundle
 * also gets a sorted doc-values entry. In non-searchable mode each id is stored as an int only.
 */
package com.jalrivia.jira.versioning.bundles.cf.searcher;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.index.indexers.impl.AbstractCustomFieldIndexer;
import com.atlassian.jira.util.dbc.Assertions;
import com.atlassian.jira.web.FieldVisibilityManager;
import com.jalrivia.jira.versioning.BundleImp;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.SortedDocValuesField;
import org.apache.lucene.document.StoredField;
import org.apache.lucene.document.StringField;
import org.apache.lucene.util.BytesRef;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BundleNameIndexer extends AbstractCustomFieldIndexer
{
    private final static Logger log = LoggerFactory.getLogger(BundleNameIndexer.class);
    private final CustomField field;

    public BundleNameIndexer(FieldVisibilityManager fieldVisibilityManager, CustomField customField)
    {
        // The null check runs before the superclass constructor, so a null field fails at
        // construction time.
        super(fieldVisibilityManager, Assertions.notNull("field", customField));
        this.field = customField;
    }

    @Override
    public void addDocumentFieldsSearchable(final Document doc, final Issue issue)
    {
        addDocumentFields(doc, issue, true);
    }

    @Override
    public void addDocumentFieldsNotSearchable(final Document doc, final Issue issue)
    {
        addDocumentFields(doc, issue, false);
    }

    private void addDocumentFields(final Document doc, final Issue issue, final boolean searchable)
    {
        Object value = field.getValue(issue);
        if (value instanceof BundleImp) {
            indexBundle(doc, searchable, (BundleImp) value, true);
        } else if (value instanceof Iterable) {
            // The elements of the iterable are cast to bundles when the loop reads them, so an
            // iterable holding other types throws at that point.
            Iterable<BundleImp> bundles = (Iterable<BundleImp>) value;
            // Lucene allows only one sorted doc-values entry per field name in a document, so only
            // the first bundle adds one and sorting uses that first bundle.
            boolean addSortedDocValuesField = true;
            for (BundleImp bundle : bundles) {
                indexBundle(doc, searchable, bundle, addSortedDocValuesField);
                addSortedDocValuesField = false;
            }
        }

    }

    private void indexBundle(Document doc, boolean searchable, BundleImp value, boolean addSortedDocValuesField) {

        int bundleId = value.getId();
        if (log.isDebugEnabled())
            log.debug("indexing bundle:{} as searchable:{}", bundleId, searchable);
        if (searchable)
        {
            // A StringField is not tokenised, so a query must match the exact id text, for example
            // "12".
            doc.add(new StringField(getDocumentFieldId(), String.valueOf(bundleId), Field.Store.YES));
            if (addSortedDocValuesField) {
                doc.add(new SortedDocValuesField(getDocumentFieldId(), new BytesRef(String.valueOf(bundleId))));
            }
        }
        else {
            // The id is stored numerically for retrieval but is not indexed, so it cannot be
            // searched.
            doc.add(new StoredField(getDocumentFieldId(), bundleId));
        }
    }
}
