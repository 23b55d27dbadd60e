/*
 * Holds one issue line of a release note: its type, key and summary. The fields are serialized
 * directly, and unknown properties are ignored when JSON is read back into it.
 */
package com.jalrivia.jira.versioning.releasenotes;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD )
@JsonIgnoreProperties(ignoreUnknown = true)
public class IssueForReleaseNote {
    IssueTypeForReleaseNote issueType;
    String key;
    String summary;

    public IssueForReleaseNote(IssueTypeForReleaseNote issueType, String key, String summary) {
        this.issueType = issueType;
        this.key = key;
        this.summary = summary;
    }

}
