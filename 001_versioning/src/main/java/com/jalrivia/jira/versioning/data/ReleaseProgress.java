/*
 * Holds three issue counts for a release (done, in progress, to do), with Lombok generating the
 * accessors, equals, hashCode and toString.
 */
package com.jalrivia.jira.versioning.data;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@JsonIgnoreProperties(ignoreUnknown = true)
@Data
@AllArgsConstructor
@NoArgsConstructor
public class ReleaseProgress {
    /**
     * The declaration order of these fields is the parameter order of the all-arguments
     * constructor.
     */
    private long doneCount, inProgressCount, todoCount;
}
