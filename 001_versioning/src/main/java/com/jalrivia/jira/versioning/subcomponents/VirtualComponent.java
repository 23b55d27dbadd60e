/*
 * Active Objects entity in table VirtualComponent: a named component stored apart from Jira
 * components and linked to a project by id.
 */
package com.jalrivia.jira.versioning.subcomponents;

import net.java.ao.Entity;
import net.java.ao.schema.Table;

@Table("VirtualComponent")
public interface VirtualComponent extends Entity {
    String getName();
    void setName(String name);

    Long getProjectId();
    void setProjectId(Long projectId);
}
