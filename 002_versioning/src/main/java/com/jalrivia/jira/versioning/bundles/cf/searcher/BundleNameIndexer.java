/*
 * Writes the bundle value of an issue into a Lucene document, one field entry per bundle holding
 * its ID as a string under the field's document field ID. The searchable path indexes the ID as a
 * single exact token, while the other path only stores it. The field value may be a single
 * BundleImp or an Iterable of them; anything else, including null, adds nothing.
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
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BundleNameIndexer extends AbstractCustomFieldIndexer {

    private static final Logger logger = LoggerFactory.getLogger(BundleNameIndexer.class);

    private final CustomField customField;

    public BundleNameIndexer(FieldVisibilityManager fieldVisibilityManager, CustomField customField) {
        // Assertions.notNull rejects a null field before the superclass is built.
        super(fieldVisibilityManager, Assertions.notNull("field", customField));
        this.customField = customField;
    }

    @Override
    public void addDocumentFieldsSearchable(Document doc, Issue issue) {
    	// NOT_ANALYZED_NO_NORMS keeps "42" as one untokenized term, so an equality query on the ID
    	// string matches it exactly.
    	addIndexedValues(doc, issue, Field.Index.NOT_ANALYZED_NO_NORMS);
    }


    @Override
    public void addDocumentFieldsNotSearchable(Document doc, Issue issue) {
    	// Field.Index.NO stores the value without making it searchable.
    	addIndexedValues(doc, issue, Field.Index.NO);
    }

	private void addIndexedValues(Document doc, Issue issue, Field.Index indexedOption) {
		Object value = customField.getValue(issue);
        // instanceof is false for null, so an issue with no value adds no fields.
        if(value instanceof BundleImp) {
        	addBundleField(doc, indexedOption, (BundleImp)value);
        } else if(value instanceof Iterable) {
	        Iterable<BundleImp> bundles = (Iterable<BundleImp>)value;
	        for (BundleImp bundle : bundles) {
	        	addBundleField(doc, indexedOption, bundle);
			}
        }
	}

	private void addBundleField(Document doc, Field.Index indexedOption, BundleImp bundle) {
		// Store.YES keeps the value retrievable; the ID string has the same form that the index
		// resolver produces with String.valueOf.
		doc.add(new Field(getDocumentFieldId(), String.valueOf(bundle.getId()), Field.Store.YES, indexedOption));
	}
}
