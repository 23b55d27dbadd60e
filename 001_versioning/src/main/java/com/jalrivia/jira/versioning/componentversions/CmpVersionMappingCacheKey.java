/*
 * A serializable cache key made of a list of component ids, an includeAllVersions flag and a
 * project id. Equality and hashing look only at the set of component ids and the flag, so ids
 * given in a different order give the same key, and the project id never affects matching.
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

    public CmpVersionMappingCacheKey(Long projectId, List<Long> componentIds, boolean includeAllVersions) {
        this.componentIds = componentIds;
        this.includeAllVersions = includeAllVersions;
        // A null project id is stored as -1L, so projectId is never null after construction.
        if (projectId == null) {
            this.projectId = -1L;
        }
        else {
            this.projectId = projectId;
        }
    }

    public boolean containsMappingForComponent(long componentId) {
        return componentIds.contains(componentId);
    }

    @Override
    public int hashCode() {
        // The hash is built from a HashSet of the ids so that order does not matter, which agrees
        // with equals treating lists like [1,2] and [2,1] as equal.
        int result = new HashSet<>(componentIds).hashCode();
        result = 31 * result + (includeAllVersions ? 1 : 0);
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        CmpVersionMappingCacheKey that = (CmpVersionMappingCacheKey) o;

        // Lists are equal here when their sizes match and each of the other's ids is contained in
        // this one.
        if (!(componentIds.size() == that.componentIds.size() && componentIds.containsAll(that.componentIds))) {
            return false;
        }
        if (includeAllVersions != that.includeAllVersions) {
            return false;
        }

        return true;
    }

}
