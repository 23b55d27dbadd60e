/*
 * Pairs one version with the versions it contains, as a payload for the graph list endpoint. Field
 * access means the two fields themselves, not the getters, decide the serialized shape.
 */
package com.jalrivia.jira.versioning.versiongraph;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class VersionGraphNode
{
    private BasicVersion version;

    /**
     * Starts as an empty list, so addContainedVersion can append at once and a node with no
     * children serializes as an empty list. The getter hands out this same list.
     */
    private List<BasicVersion> containedVersions=new ArrayList<>();

    public VersionGraphNode()
    {

    }
    public void setVersion(BasicVersion version)
    {
        this.version = version;
    }

    public void addContainedVersion(BasicVersion version)
    {
        this.containedVersions.add(version);
    }

    public BasicVersion getVersion()
    {
        return version;
    }

    public List<BasicVersion> getContainedVersions()
    {
        return containedVersions;
    }
}
