/*
 * Carries one bundle, with its linked version, project and dates, for serialisation through
 * property accessors to XML and JSON. Lombok generates the accessors, but equality, hash code and
 * ordering are overridden here to use only the numeric id.
 */
package com.jalrivia.jira.versioning;

import java.util.Date;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.Data;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.jetbrains.annotations.NotNull;

import com.atlassian.jira.project.version.Version;

@XmlRootElement
@XmlAccessorType(XmlAccessType.PROPERTY)
@JsonIgnoreProperties(ignoreUnknown = true)
@Data
public class BundleImp implements Comparable<BundleImp> {
    private Long versionId;
    private String versionName;
    private int id;
    private String projectKey;
    private Long projectId;
    private String projectName;
    private Date releaseDate;
    private boolean released;
    private boolean archived;
    private String bundleName;
    private String releaseDateStr;
    private String displayString;
    private Date startDate;
    private String startDateStr;
    private String description;

    public BundleImp() {

    }

    /**
     * Copies the version's state and project but not an id, versionId or versionName. id therefore
     * stays 0, and two instances built this way compare equal.
     */
    public BundleImp(String bundleName, Version version) {
        this.bundleName = bundleName;
        this.released = version.isReleased();
        this.archived = version.isArchived();
        this.releaseDate = version.getReleaseDate();
        this.startDate = version.getStartDate();
        this.description = version.getDescription();
        this.projectId = version.getProjectId();
    }

    /**
     * Copies the stored bundle's own fields. projectKey, projectName, versionName, the date
     * strings and displayString stay null until set.
     */
    public BundleImp(Bundle bundle) {
        id = bundle.getID();
        projectId = bundle.getProjectId();
        startDate = bundle.getStartDate();
        releaseDate = bundle.getReleaseDate();
        released = bundle.isReleased();
        bundleName = bundle.getBundleName();
        versionId = bundle.getVersionId();
        archived = bundle.isArchived();
        description = bundle.getDescription();
    }

    /**
     * Hashing by id alone keeps hashCode consistent with equals, so sets and maps treat bundles
     * with the same id as one entry.
     */
    @Override
    public int hashCode() {
        return getId();
    }

    @Override
    public boolean equals(Object object) {
        return object instanceof BundleImp && getId() == ((BundleImp)object).getId();
    }

    /**
     * Orders bundles by ascending id. For example, ids 3 and 7 give 3 - 7 = -4, so bundle 3 sorts
     * first.
     */
    @Override
    public int compareTo(@NotNull BundleImp o) {
        return id - o.id;
    }
}
