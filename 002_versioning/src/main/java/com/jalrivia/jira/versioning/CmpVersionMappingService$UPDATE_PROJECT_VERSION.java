package com.jalrivia.jira.versioning;

public enum CmpVersionMappingService$UPDATE_PROJECT_VERSION {
    ONE_TO_ONE,
    ALWAYS,
    NEVER;

}
