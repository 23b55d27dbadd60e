/*
 * Carries the new description, released and archived flags, and release and start dates of a
 * version in a form a JSON body can fill. The public no-argument constructor lets the binder
 * create it, and ignoreUnknown lets a body carry extra keys without failing. Each date comes both
 * as a Long and as a string. The string forms have getters but no setters here, so only
 * field-level binding fills them.
 */
package com.jalrivia.jira.versioning.data;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * New values of a component version (JSON body of PUT /{mappingId}), also used to update the project version.
 * Dates are in milliseconds; when a date is not given its string form (releaseDateStr, startDateStr) is parsed.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@JsonIgnoreProperties(ignoreUnknown = true)
public class CmpVersionUpdateInfo {
    private String description;
    /**
     * These flags are primitives, so a body that leaves out released or archived gives false
     * rather than null, and a reader cannot tell an absent flag from false.
     */
    private boolean released;
    private boolean archived;
    /**
     * This is null when the body has no number for it, and the matching string field is then the
     * only form of the date left to read.
     */
    private Long releaseDate;
    private String releaseDateStr;
    private Long startDate;
    private String startDateStr;

    /**
     * The empty constructor is needed so the binder can create the object before it sets the
     * fields.
     */
    public CmpVersionUpdateInfo() {
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public boolean isReleased() {
        return released;
    }

    public void setReleased(boolean released) {
        this.released = released;
    }

    public boolean isArchived() {
        return archived;
    }

    public void setArchived(boolean archived) {
        this.archived = archived;
    }

    public Long getReleaseDate() {
        return releaseDate;
    }

    public void setReleaseDate(Long releaseDate) {
        this.releaseDate = releaseDate;
    }

    public String getReleaseDateStr() {
        return releaseDateStr;
    }

    public Long getStartDate() {
        return startDate;
    }

    public void setStartDate(Long startDate) {
        this.startDate = startDate;
    }

    public String getStartDateStr() {
        return startDateStr;
    }

    /**
     * Every field is listed, including the null ones, so a log line shows exactly what the body
     * carried.
     */
    @Override
    public String toString() {
        return "CmpVersionUpdateInfo{" +
                "description='" + description + '\'' +
                ", released=" + released +
                ", archived=" + archived +
                ", releaseDate=" + releaseDate +
                ", releaseDateStr='" + releaseDateStr + '\'' +
                ", startDate=" + startDate +
                ", startDateStr='" + startDateStr + '\'' +
                '}';
    }
}
