/*
 * Implemented by types that expose an Integer identifier.
 */
package com.jalrivia.jira.versioning.data;

public interface WithID {

    Integer getID();

}
