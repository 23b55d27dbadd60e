/*
 * Carries one containment record as a plain object whose fields are bound directly to XML.
 * copyFrom fills the record id and both version ids from a stored VersionContainsVersion, while
 * the two names start null and must be set separately.
 */
package com.jalrivia.jira.versioning.versiongraph;

import com.jalrivia.jira.versioning.data.WithID;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class VersionContainsVersionImp implements WithID
{
	private Integer id;
	private Long versionId;
	private String versionName;

	private Long containedVersionId;
	private String containedVersionName;

	/**
	 * Copies neither the component id nor the project id, so this object does not carry them.
	 */
	void copyFrom(VersionContainsVersion other)
	{
		setID(other.getID());
		setVersionId(other.getVersionId());
		setContainedVersionId(other.getContainedVersionId());
	}

	public Long getVersionId()
	{
		return versionId;
	}

	public void setVersionId(Long versionId)
	{
		this.versionId = versionId;
	}

	Long getContainedVersionId()
	{
		return containedVersionId;
	}

	/**
	 * Private, so within this class the contained id is set only through copyFrom.
	 */
	private void setContainedVersionId(Long containedVersionId)
	{
		this.containedVersionId = containedVersionId;
	}

	@Override
	public Integer getID()
	{
		return id;
	}

	public void setID(Integer id)
	{
		this.id = id;
	}

	public String getVersionName()
	{
		return versionName;
	}

	public void setVersionName(String versionName)
	{
		this.versionName = versionName;
	}

	public String getContainedVersionName()
	{
		return containedVersionName;
	}

	void setContainedVersionName(String containedVersionName)
	{
		this.containedVersionName = containedVersionName;
	}
}
