package com.jalrivia.jira.versioning;

/**
 * Thrown when user input is not valid (e.g. a virtual project name that is missing or already taken).
 */
public class ValidationException extends RuntimeException {
    public ValidationException(String message) {
        super(message);
    }
}
