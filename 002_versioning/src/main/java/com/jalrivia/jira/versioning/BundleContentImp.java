/*
 * Holds one bundle content row, meaning the pairing of a bundle with a component and a version,
 * together with display details such as names, lead and dates. It is serialised to XML field by
 * field and to JSON with unknown properties ignored. Lombok's @Data generates the accessors,
 * equals, hashCode and toString from all of these fields.
 */
package com.jalrivia.jira.versioning;

import com.jalrivia.jira.versioning.data.UserWithAvatar;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.Data;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@JsonIgnoreProperties(ignoreUnknown = true)
@Data
public class BundleContentImp {
    /**
     * Starts at -1 and no constructor assigns it, so it stays -1 until a setter is called.
     */
    private int id = -1;
    private int mappingId;
    private int bundleId;
    private Long componentId;
    private Long versionId;
    private String componentName;
    private String versionName;
    private UserWithAvatar lead;
    private String description;
    private String releaseDate;
    private String startDate;
    private boolean released;
    private boolean archived;

    public BundleContentImp() {

    }

    public BundleContentImp(int bundleId, Long versionId, Long componentId) {
        this.bundleId = bundleId;
        this.versionId = versionId;
        this.componentId = componentId;
    }

    /**
     * Copies only the three key ids. Names, dates, lead and flags keep their defaults, and id
     * stays -1.
     */
    public BundleContentImp(BundleContent bundleContent) {
        bundleId = bundleContent.getBundleId();
        componentId = bundleContent.getComponentId();
        versionId = bundleContent.getVersionId();
    }
}
