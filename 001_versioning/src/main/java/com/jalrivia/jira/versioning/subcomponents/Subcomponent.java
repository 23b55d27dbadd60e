/*
 * Active Objects entity in table Subcomponent. Each row links one component under a parent within
 * a project. Separate flags mark whether the parent and the child are virtual components, and
 * there are indexed project id and seq columns.
 */
package com.jalrivia.jira.versioning.subcomponents;

import net.java.ao.Entity;
import net.java.ao.schema.Indexed;
import net.java.ao.schema.Table;

@Table("Subcomponent")
public interface Subcomponent extends Entity {
    Long getParentId();
    void setParentId(Long parentId);

    Long getComponentId();
    void setComponentId(Long componentId);

    boolean isParentVirtual();
    void setParentVirtual(boolean parentVirtual);

    boolean isVirtualCmp();
    void setVirtualCmp(boolean virtualCmp);

    @Indexed
    Long getProjectId();
    void setProjectId(Long projectId);

    @Indexed
    int getSeq();
    void setSeq(int seq);
}
