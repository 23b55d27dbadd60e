/*
 * Cache loader keyed by a Long; it builds the mapping list for that key through the service's
 * getMappingImpsForProject, with load delegating to loadMappings.
 */
package com.jalrivia.jira.versioning;

import com.atlassian.cache.CacheLoader;

import java.util.List;

import javax.annotation.Nonnull;

class ProjectMappingsCacheLoader
implements CacheLoader<Long, List<CmpVersionMappingImp>> {
	final CmpVersionMappingServiceImpl service;

	ProjectMappingsCacheLoader(CmpVersionMappingServiceImpl service) {
		this.service = service;
	}

	@Nonnull
	public List<CmpVersionMappingImp> loadMappings(@Nonnull Long cacheKey) {
		return this.service.getMappingImpsForProject(cacheKey);
	}

	@Override
	@Nonnull
	public List<CmpVersionMappingImp> load(@Nonnull Long cacheKey) {
		return loadMappings(cacheKey);
	}
}
