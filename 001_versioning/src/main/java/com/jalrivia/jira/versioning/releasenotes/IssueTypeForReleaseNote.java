/*
 * Pairs an issue type's id and name for embedding in an issue entry. Issues whose type is null
 * never get one.
 */
package com.jalrivia.jira.versioning.releasenotes;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD )
@JsonIgnoreProperties(ignoreUnknown = true)
public class IssueTypeForReleaseNote {
    String id;
    String name;

    public IssueTypeForReleaseNote(String id, String name) {
        this.id = id;
        this.name = name;
    }

}
