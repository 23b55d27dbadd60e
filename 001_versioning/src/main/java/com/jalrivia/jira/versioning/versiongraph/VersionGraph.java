/*
 * One node of a version tree as built by getVersionGraph: a BasicVersion plus child nodes,
 * serialized by JAXB through its fields. getContainedVersions returns the live list, so callers
 * can change the tree directly.
 */
package com.jalrivia.jira.versioning.versiongraph;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class VersionGraph {

    private BasicVersion version;
    private List<VersionGraph> containedVersions;

    public VersionGraph() {
        containedVersions = new ArrayList<>();
    }

    public void setVersion(BasicVersion version) {
        this.version = version;
    }

    public void addContainedVersion(VersionGraph version) {
        containedVersions.add(version);
    }

    public BasicVersion getVersion() {
        return version;
    }

    public List<VersionGraph> getContainedVersions() {
        return containedVersions;
    }


}
