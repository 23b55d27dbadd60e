/*
 * Copies the id, name and project id of a VirtualComponent once, when it is built, so later
 * changes to that component do not show here. Field access makes these three fields its JSON form,
 * and getID fulfils the WithID contract.
 */
package com.jalrivia.jira.versioning.subcomponents;

import com.jalrivia.jira.versioning.data.WithID;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * JSON bean of a {@link VirtualComponent}, as VirtualProjectImp is of a VirtualProject.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class VirtualComponentImp implements WithID {
    private Integer id;
    private String name;
    private Long projectId;

    public VirtualComponentImp(VirtualComponent virtualComponent) {
        this.id = virtualComponent.getID();
        this.name = virtualComponent.getName();
        this.projectId = virtualComponent.getProjectId();
    }

    @Override
    public Integer getID() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Long getProjectId() {
        return projectId;
    }
}
