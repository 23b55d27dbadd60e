package com.jalrivia.jira.versioning;

/**
 * Thrown when a mapping, bundle, version, project or other plug-in object is not found.
 * Unchecked; NotFoundExceptionMapper turns it into 404 for the REST resources.
 */
public class NotFoundException extends RuntimeException {
    public NotFoundException(String message) {
        super(message);
    }
}
