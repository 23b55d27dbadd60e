/*
 * Serializable cache key for component–version mapping lookups. It holds a list of component ids,
 * an includeAllVersions flag and a project id, with null stored as -1. equals and hashCode use
 * only the component ids, taken without regard to order, and the flag, so keys for different
 * projects with the same components and flag are equal.
 */
package com.jalrivia.jira.versioning.componentversions;

import com.jalrivia.jira.versioning.DontObfuscateMethods;

import java.io.Serializable;
import java.util.HashSet;
import java.util.List;

@DontObfuscateMethods
public class CmpVersionMappingCacheKey implements Serializable {
	public static final long serialVersionUID = 421237897637232343L;
	public boolean includeAllVersions;
	public List<Long> componentIds;
	public Long projectId;

	public CmpVersionMappingCacheKey(final Long projectId, final List<Long> componentIds, final boolean includeAllVersions) {
		this.componentIds = componentIds;
		this.includeAllVersions = includeAllVersions;
		if(projectId == null) {
			this.projectId = -1l;
		} else {
			this.projectId = projectId;
		}
	}

	/**
	 * The long argument is autoboxed to Long, so it matches the list's Long elements.
	 */
	public boolean containsMappingForComponent(long componentId) {
		return this.componentIds.contains(componentId);
	}

	@Override
	public int hashCode() {
		// Hashing a HashSet copy makes the hash independent of list order, in line with equals:
		// [1, 2] and [2, 1] give the same hash.
		return 31 * new HashSet<>(this.componentIds).hashCode() + (this.includeAllVersions ? 1 : 0);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		CmpVersionMappingCacheKey that = (CmpVersionMappingCacheKey) o;

		// Equal sizes plus one-way containment, so [1, 2] equals [2, 1], but [1, 2] does not equal
		// [1, 2, 3].
		if(this.componentIds.size() != that.componentIds.size() || !this.componentIds.containsAll(that.componentIds)) {
			return false;
		}
		if (includeAllVersions != that.includeAllVersions) return false;

		return true;
	}
}
