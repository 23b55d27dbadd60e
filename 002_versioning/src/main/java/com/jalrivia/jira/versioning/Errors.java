package com.jalrivia.jira.versioning;

import java.util.HashMap;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Represents an error which occurred while handling a rest call.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class Errors {
    /**
     * One message per field: adding to the same field again replaces the earlier message.
     */
    private Map<String, String> errors = new HashMap<>(5);

    public Errors() {
    }

    /**
     * Add a field and an error message for that field.
     *
     * @param fieldName fieldName
     * @param message   error message
     */
    public void add(final String fieldName, final String message) {
        errors.put(fieldName, message);
    }

    public int size() {
        return errors.size();
    }

    public String get(final String fieldName) {
        return errors.get(fieldName);
    }



    /**
     * Wraps a single message under the key "message" for errors that belong to no field.
     */
    public static Errors from(String errorMessage) {
        final Errors errors = new Errors();
        errors.add("message", errorMessage);
        return errors;
    }
}
