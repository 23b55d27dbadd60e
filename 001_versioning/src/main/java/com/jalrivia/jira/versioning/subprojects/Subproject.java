/*
 * Defines an Active Objects entity row that links a project id to a parent project id with an int
 * sequence, and all three columns are indexed.
 */
package com.jalrivia.jira.versioning.subprojects;

import net.java.ao.Entity;
import net.java.ao.schema.Indexed;

public interface Subproject extends Entity
{
    @Indexed
    Long getProjectId();

    void setProjectId(Long projectId);

    @Indexed
    int getSeq();

    void setSeq(int seq);

    @Indexed
    Long getParentProjectId();

    void setParentProjectId(Long parentProjectId);
}
