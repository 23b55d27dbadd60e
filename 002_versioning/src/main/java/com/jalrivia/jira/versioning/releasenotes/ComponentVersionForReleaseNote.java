/*
 * Represents one section of release notes: a component and version by id and name with the issues
 * listed under them. It is serialized through its fields, and the bundle endpoint also uses it
 * with the bundle's id and name in the component slots.
 */
package com.jalrivia.jira.versioning.releasenotes;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@JsonIgnoreProperties(ignoreUnknown=true)
public class ComponentVersionForReleaseNote {
	/**
	 * Fields are package-private and have no getters; JAXB field access still serializes them.
	 */
	long componentId;
	String componentName;
	long versionId;
	String versionName;
	/**
	 * Starts empty so a note with no matching issues serializes as an empty list.
	 */
	List<IssueForReleaseNote> issues = new ArrayList<IssueForReleaseNote>();
	
	public ComponentVersionForReleaseNote(long componentId, String componentName, long versionId, String versionName) {
		super();
		this.componentId = componentId;
		this.componentName = componentName;
		this.versionId = versionId;
		this.versionName = versionName;
	}
	
	public void addIssue(IssueForReleaseNote issue) {
		issues.add(issue);
	}
}
