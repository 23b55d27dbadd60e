/*
 * JAXB-serializable id and name of a virtual project, used as a REST request and response body and
 * converted to and from VirtualProject.
 */
package com.jalrivia.jira.versioning.subprojects;

import com.jalrivia.jira.versioning.data.WithID;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class VirtualProjectImp implements WithID {
    private Integer id;
    private String name;

    void copyFrom(VirtualProject copyFrom) {
        setID(copyFrom.getID());
        setName(copyFrom.getName());
    }

    /**
     * Copies only the name, so the target's id stays unchanged whatever id this object holds.
     */
    void copyTo(VirtualProject copyTo) {
        copyTo.setName(getName());
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }


    @Override
    public Integer getID() {
        return id;
    }

    public void setID(Integer id) {
        this.id = id;
    }
}
