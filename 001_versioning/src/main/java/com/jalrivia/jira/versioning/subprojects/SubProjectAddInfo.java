/*
 * Carries three long ids, parentProjectId, afterProjectId and projectId, which the resource passes
 * whole to SubprojectsService.addToSubprojectsHierarchy. The no-argument constructor lets the
 * deserialiser create an instance and then fill the public fields.
 */
package com.jalrivia.jira.versioning.subprojects;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class SubProjectAddInfo
{
    public long parentProjectId;
    public long afterProjectId;
    public long projectId;

    public SubProjectAddInfo(long parentProjectId, long afterProjectId, long projectId)
    {
        this.parentProjectId = parentProjectId;
        this.afterProjectId = afterProjectId;
        this.projectId = projectId;
    }

    public SubProjectAddInfo()
    {
    }
}
