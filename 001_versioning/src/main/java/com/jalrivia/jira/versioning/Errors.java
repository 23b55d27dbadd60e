/*
 * Holds error messages keyed by field name, and JAXB serializes it through its field; from()
 * builds one with a single entry under the key "message".
 */
package com.jalrivia.jira.versioning;

import java.util.HashMap;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class Errors {
	/**
	 * Only one message per field is kept; adding again for the same field replaces the earlier
	 * message.
	 */
	private Map<String, String> errors = new HashMap<String, String>(5);

    public Errors() {		
	}

    public void add(final String field, final String error) {
        errors.put(field, error);
    }


    public int size() {
        return errors.size();
    }

    public String get(final String key) {
        return errors.get(key);
    }


    public static Errors from(String message) {
        Errors errors = new Errors();
        errors.add("message", message);
        return errors;
    }
}
