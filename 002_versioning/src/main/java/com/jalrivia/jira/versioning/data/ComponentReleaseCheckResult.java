/*
 * Holds the result of checking a component version before release, serialized through its fields
 * by JAXB and read by Jackson, which skips unknown properties. Callers fill it piece by piece
 * through the setters and addUnreleasedVersion.
 */
package com.jalrivia.jira.versioning.data;

import com.jalrivia.jira.versioning.Version;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@JsonIgnoreProperties(ignoreUnknown = true)
public class ComponentReleaseCheckResult {
	
	private int numberOfUnresolvedIssues;
	
	private String query;
	
	/**
	 * Starts as an empty list rather than null, so adding needs no null check and an unfilled
	 * result serializes as an empty list.
	 */
	private List<Version> unreleasedVersions = new ArrayList<Version>();

	private Version versionToBeReleased;

	public void setVersionToBeReleased(Version versionToBeReleased) {
		this.versionToBeReleased = versionToBeReleased;
	}

	public String getQuery() {
		return query;
	}

	public boolean addUnreleasedVersion(Version version) {
		// Returns the list's add result, which for an ArrayList is always true; duplicates are
		// kept.
		return unreleasedVersions.add(version);
	}

	public void setNumberOfUnresolvedIssues(int numberOfUnresolvedIssues) {
		this.numberOfUnresolvedIssues = numberOfUnresolvedIssues;
	}

	public void setQuery(String query) {
		this.query = query;
	}

	public enum ReleaseStrategy {
		MOVE_ISSUES,
		PERFORM_RELEASE
	}

}
