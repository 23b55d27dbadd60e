/*
 * Detached bean that implements the mapping entity interface, carrying a mapping together with
 * display data the entity lacks: project, component and version names, formatted date strings, and
 * a lead. JAXB binds it through its getter and setter pairs. The copy constructor fills only the
 * stored fields, so the display fields stay null until callers set them. Equality follows the
 * entity ID when both sides have one; otherwise it compares the project, component and version
 * IDs.
 */
package com.jalrivia.jira.versioning;

import com.jalrivia.jira.versioning.data.UserWithAvatar;

import java.beans.PropertyChangeListener;
import java.util.Date;
import java.util.Objects;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import net.java.ao.EntityManager;

@XmlRootElement
@XmlAccessorType(value = XmlAccessType.PROPERTY)
public class CmpVersionMappingImp implements CmpVersionMapping
{
	private int id;
	private Long projectId;
	private String projectName;
	private String projectKey;
	private Long componentId;
	private String componentName;
	private Long versionId;
	private String versionName;
	private Date releaseDate;
	/**
	 * Text form of releaseDate for display; nothing in this class keeps the two in step.
	 */
	private String releaseDateStr;
    private Date startDate;
    private String startDateStr;
    private boolean isReleased;
    private boolean isArchived;
    private String description;
	private UserWithAvatar lead;

	public CmpVersionMappingImp()
	{
	}
	/**
	 * Copies the ID and stored fields from an entity; projectName, projectKey, componentName,
	 * versionName, both date strings and lead are left null.
	 */
	public CmpVersionMappingImp(CmpVersionMapping mapping)
	{
		this.projectId = mapping.getProjectId();
		this.componentId = mapping.getComponentId();
		this.versionId = mapping.getVersionId();
		this.releaseDate = mapping.getReleaseDate();
		this.startDate = mapping.getStartDate();
		this.id = mapping.getID();
		this.isReleased = mapping.isReleased();
		this.description = mapping.getDescription();
		this.isArchived = mapping.isArchived();
	}
	
	public UserWithAvatar getLead()
	{
		return lead;
	}
	
	public void setLead(UserWithAvatar lead)
	{
		this.lead = lead;
	}
	
	public String getProjectName()
	{
		return projectName;
	}
	
	public void setProjectName(String projectName)
	{
		this.projectName = projectName;
	}
	
	@Override
	public Long getProjectId()
	{
		return projectId;
	}
	
	@Override
	public void setProjectId(Long projectId)
	{
		this.projectId = projectId;
	}
	
	@Override
	public Long getComponentId()
	{
		return componentId;
	}
	
	@Override
	public void setComponentId(Long componentId)
	{
		this.componentId = componentId;
	}
	
	@Override
	public Long getVersionId()
	{
		return versionId;
	}
	
	@Override
	public void setVersionId(Long versionId)
	{
		this.versionId = versionId;
	}
	
	@Override
	public Date getReleaseDate()
	{
		return releaseDate;
	}
	
	@Override
	public void setReleaseDate(Date releaseDate)
	{
		this.releaseDate = releaseDate;
	}
	
	@Override
	public boolean isReleased()
	{
		return isReleased;
	}
	
	@Override
	public void setReleased(boolean released)
	{
		isReleased = released;
	}

	public void setReleaseDateStr(String releaseDateStr)
	{
		this.releaseDateStr = releaseDateStr;
	}

	public String getReleaseDateStr()
	{
		return releaseDateStr;
	}
	
	@Override
	public Date getStartDate()
	{
		return startDate;
	}
	
	@Override
	public void setStartDate(Date startDate)
	{
		this.startDate = startDate;
	}
	
	public String getStartDateStr()
	{
		return startDateStr;
	}
	
	public void setStartDateStr(String startDateStr)
	{
		this.startDateStr = startDateStr;
	}
	
	public void setComponentName(String componentName)
	{
		this.componentName = componentName;
	}
	
	public String getComponentName()
	{
		return componentName;
	}
	
	public String getVersionName()
	{
		return versionName;
	}
	
	public void setVersionName(String versionName)
	{
		this.versionName = versionName;
	}
	
	public String getProjectKey()
	{
		return projectKey;
	}
	
	public void setProjectKey(String projectKey)
	{
		this.projectKey = projectKey;
	}
	
	public void setId(int id)
	{
		this.id = id;
	}
	
	@Override
	public int getID()
	{
		return id;
	}

	@Override
	public String getDescription()
	{
		return description;
	}

	@Override
	public void setDescription(String description)
	{
		this.description = description;
	}

	@Override
	public boolean isArchived()
	{
		return this.isArchived;
	}

	@Override
	public void setArchived(boolean archived)
	{
		this.isArchived = archived;
	}

	/**
	 * The Entity methods below have empty bodies or return null, so calling save on this bean
	 * writes nothing.
	 */
	public void init()
	{

	}

	@Override
	public void save()
	{

	}

	public EntityManager getEntityManager()
	{
		return null;
	}

	public void addPropertyChangeListener(PropertyChangeListener propertyChangeListener)
	{

	}

	public void removePropertyChangeListener(PropertyChangeListener propertyChangeListener)
	{

	}

	public Class getEntityType()
	{
		return null;
	}
	
	@Override
	public boolean equals(Object o)
	{
		if (this == o) return true;
		// Accepts any CmpVersionMapping, including live entities, not only this class.
		if ( !(o instanceof CmpVersionMapping) ) return false;

		CmpVersionMapping that = (CmpVersionMapping) o;

		// An ID of 0 means no entity ID yet, and two mappings that both have IDs compare by ID
		// alone. Example: this object has ID 0 and IDs 10000, 10100, 10200; the other has ID 7 and
		// the same three IDs, so the else branch runs and they are equal.
		if (this.id != 0 && that.getID() != 0)
		{
			if (this.id != that.getID()) return false;
		}
		else
		{
			if (!Objects.equals(projectId, that.getProjectId())) return false;
			if (!Objects.equals(componentId, that.getComponentId())) return false;
			if (!Objects.equals(versionId, that.getVersionId())) return false;
		}

		return true;
	}
	
	@Override
	public int hashCode()
	{
		// Sums the hashes of the three IDs, with null counting as 0; for small positive Longs the
		// hash is the value itself, so 10000, 10100 and 10200 give 30300. Because the entity ID is
		// left out, an unsaved copy and a saved mapping with the same three IDs hash alike.
		return Objects.hashCode(projectId) + Objects.hashCode(componentId) + Objects.hashCode(versionId);
	}
	
	@Override
	public String toString()
	{
		// Includes every field, display fields too.
		return "CmpVersionMappingImp{" + "id=" + id + ", projectId=" + projectId + ", projectName='" + projectName + '\'' + ", projectKey='" + projectKey + '\'' + ", componentId=" + componentId + ", componentName='" + componentName + '\''
		+ ", versionId=" + versionId + ", versionName='" + versionName + '\'' + ", releaseDate=" + releaseDate + ", releaseDateStr='" + releaseDateStr + '\'' + ", startDate=" + startDate + ", startDateStr='"
		+ startDateStr + '\'' + ", released=" + isReleased + ", archived=" + isArchived + ", description='" + description + '\'' + ", lead=" + lead + '}';
	}

}
