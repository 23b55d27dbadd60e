/*
 * Plain view of a bundle that can be serialised to XML and JSON; BundleService returns it from
 * toBundleImp and getBundles. It is filled either from a stored Bundle row or from a Jira Version.
 * The display fields (version name, project key and name, date strings and display string) are set
 * only through setters. Identity rests on id alone: equals, hashCode and compareTo all use it.
 */
package com.jalrivia.jira.versioning;

import java.util.Date;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import com.atlassian.jira.project.version.Version;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.jetbrains.annotations.NotNull;

/**
 * Unknown JSON properties are ignored on read, so extra fields from a client do not make binding
 * fail.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.PROPERTY)
@JsonIgnoreProperties( ignoreUnknown = true )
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
    /**
     * No-argument constructor for XML and JSON binding; every field keeps its default until
     * setters run.
     */
    public BundleImp() {}

    /**
     * Builds a bundle view from a Jira version.
     * @param bundleName
     * @param version
     */
    public BundleImp(String bundleName, Version version){
        // Only the version's state is copied. id stays 0 and versionId stays null for the caller
        // to set.
        this.bundleName = bundleName;
        this.released = version.isReleased();
        this.archived = version.isArchived();
        this.releaseDate = version.getReleaseDate();
        this.startDate = version.getStartDate();
        this.description = version.getDescription();
         projectId = version.getProjectId();
    }

    /**
     * Copies the persisted columns, including the entity id; project key, names and formatted
     * strings stay unset.
     */
    public BundleImp(Bundle bundle) {
        this.id = bundle.getID();
        this.projectId = bundle.getProjectId();
        this.startDate = bundle.getStartDate();
        this.releaseDate = bundle.getReleaseDate();
        this.released = bundle.isReleased();
        this.bundleName = bundle.getBundleName();
        this.versionId = bundle.getVersionId();
        this.archived = bundle.isArchived();
        this.description = bundle.getDescription();
    }

    /**
     * Matches equals by using only id, so two views of one bundle with different field values are
     * equal and hash alike.
     */
    @Override
    public int hashCode() {
        return getId();
    }

    @Override
    public boolean equals(Object obj) {
        return (obj instanceof BundleImp) && getId() == ((BundleImp) obj).getId();
    }

    /**
     * Orders by ascending id; ids 3 and 7 give 3 - 7 = -4, so 3 sorts first.
     */
    @Override
    public int compareTo(@NotNull BundleImp other) {
        return this.id - other.id;
    }

    public Long getVersionId() {
        return versionId;
    }

    public String getVersionName() {
        return versionName;
    }

    public int getId() {
        return id;
    }

    public String getProjectKey() {
        return projectKey;
    }

    public Long getProjectId() {
        return projectId;
    }

    public String getProjectName() {
        return projectName;
    }

    public Date getReleaseDate() {
        return releaseDate;
    }

    public boolean isReleased() {
        return released;
    }

    public boolean isArchived() {
        return archived;
    }

    public String getBundleName() {
        return bundleName;
    }

    public String getReleaseDateStr() {
        return releaseDateStr;
    }

    public String getDisplayString() {
        return displayString;
    }

    public Date getStartDate() {
        return startDate;
    }

    public String getStartDateStr() {
        return startDateStr;
    }

    public String getDescription() {
        return description;
    }

    public void setVersionId(Long versionId) {
        this.versionId = versionId;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setProjectKey(String projectKey) {
        this.projectKey = projectKey;
    }

    public void setProjectId(Long projectId) {
        this.projectId = projectId;
    }

    public void setProjectName(String projectName) {
        this.projectName = projectName;
    }

    public void setReleaseDate(Date releaseDate) {
        this.releaseDate = releaseDate;
    }

    public void setReleased(boolean released) {
        this.released = released;
    }

    public void setArchived(boolean archived) {
        this.archived = archived;
    }

    public void setBundleName(String bundleName) {
        this.bundleName = bundleName;
    }

    public void setReleaseDateStr(String releaseDateStr) {
        this.releaseDateStr = releaseDateStr;
    }

    public void setDisplayString(String displayString) {
        this.displayString = displayString;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public void setStartDateStr(String startDateStr) {
        this.startDateStr = startDateStr;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    @Override
    public String toString() {
        // Reads every field through its getter and prints unset ones as null.
        return "BundleImp(versionId=" + this.getVersionId() + ", versionName=" + this.getVersionName() + ", id=" + this.getId() + ", projectKey=" + this.getProjectKey() + ", projectId=" + this.getProjectId() + ", projectName=" + this.getProjectName() + ", releaseDate=" + this.getReleaseDate() + ", released=" + this.isReleased() + ", archived=" + this.isArchived() + ", bundleName=" + this.getBundleName() + ", releaseDateStr=" + this.getReleaseDateStr() + ", displayString=" + this.getDisplayString() + ", startDate=" + this.getStartDate() + ", startDateStr=" + this.getStartDateStr() + ", description=" + this.getDescription() + ")";
    }
}
