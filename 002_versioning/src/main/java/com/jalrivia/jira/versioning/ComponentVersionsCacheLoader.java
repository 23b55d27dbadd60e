/*
 * Fills a component-versions cache: for a key it asks CmpVersionMappingServiceImpl for the
 * versions of the key's component ids, honouring the key's includeAllVersions flag. load only
 * delegates to loadVersions.
 */
package com.jalrivia.jira.versioning;

import com.atlassian.cache.CacheLoader;
import com.jalrivia.jira.versioning.componentversions.CmpVersionMappingCacheKey;

import java.util.List;

import javax.annotation.Nonnull;

class ComponentVersionsCacheLoader
implements CacheLoader<CmpVersionMappingCacheKey, List<Version>> {
	final CmpVersionMappingServiceImpl service;

	ComponentVersionsCacheLoader(CmpVersionMappingServiceImpl service) {
		this.service = service;
	}

	@Nonnull
	public List<Version> loadVersions(@Nonnull CmpVersionMappingCacheKey key) {
		return this.service.getVersionsForComponents(key.componentIds, key.includeAllVersions);
	}

	@Override
	@Nonnull
	public List<Version> load(@Nonnull CmpVersionMappingCacheKey key) {
		return loadVersions(key);
	}
}
