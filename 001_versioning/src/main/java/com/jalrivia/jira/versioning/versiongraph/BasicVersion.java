/*
 * Holds a version's id, name and released flag, plus a set of components the version applies to
 * that is created on first use. Equality and hashing use only the id, so two objects with the same
 * id but different names or flags count as one entry in a set.
 */
package com.jalrivia.jira.versioning.versiongraph;

import com.jalrivia.jira.versioning.Component;

import java.util.HashSet;
import java.util.Set;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class BasicVersion
{
	private final long versionId;
	private final String versionName;
	private final boolean released;
	/**
	 * Stays null until the first addApplicableComponent call creates it.
	 */
	private Set<Component> applicableComponents;

	public BasicVersion(long versionId, String versionName, boolean released)
	{
		this.versionId = versionId;
		this.versionName = versionName;
		this.released = released;
	}

	public long getVersionId()
	{
		return versionId;
	}

	public String getVersionName()
	{
		return versionName;
	}

	@Override
	public boolean equals(Object o)
	{
		if (this == o) return true;
		if (!(o instanceof BasicVersion)) return false;

		BasicVersion that = (BasicVersion) o;

		return versionId == that.versionId;

	}

	@Override
	public int hashCode()
	{
		// Folds the 64-bit id into an int by XOR of its high and low halves, e.g. id 4294967297
		// (high 1, low 1) gives 0.
		return (int) (versionId ^ (versionId >>> 32));
	}

	public boolean isReleased()
	{
		return released;
	}

	/**
	 * Returns false when an equal component is already present, as HashSet.add does.
	 */
	public boolean addApplicableComponent(Component component)
	{
		if(applicableComponents == null)
			applicableComponents = new HashSet<Component>();

		return applicableComponents.add(component);

	}
}
