/*
 * Declares the operations on version containment records: adding and removing records, reading the
 * raw records of a version, and walking the containment graph to collect versions contained in,
 * containing, or lying between given versions.
 */
package com.jalrivia.jira.versioning.versiongraph;

import com.jalrivia.jira.versioning.DontObfuscateMethods;
import com.jalrivia.jira.versioning.NotFoundException;

import java.util.List;
import java.util.Set;

@DontObfuscateMethods
public interface VersionContainsVersionService
{
	boolean isVersionGraphInUse(long versionId);
	List<VersionGraph> getVersionGraph(long versionId);
	/**
	 * Declared to throw NotFoundException, like the recursive and range queries below.
	 */
	void add(VersionContainsVersionImp imp) throws NotFoundException;
	VersionContainsVersion[] getRecordsForVersion(Long versionId);
	Set<BasicVersion> getVersionsContainedRecursively(long versionID) throws NotFoundException;
	Set<BasicVersion> getVersionsContainingRecursively(long versionId) throws NotFoundException;
	Set<BasicVersion> getVersionsBetween(long versionId, long containingVersionId) throws NotFoundException;
	Set<BasicVersion> getVersionsBetweenUsingSemanticVersioning(Long startVersionId, Long endVersionId) throws NotFoundException;
	Set<BasicVersion> getVersionsGreaterThan(Long startVersionId) throws NotFoundException;
	Set<BasicVersion> getVersionsLessThan(Long endVersionId) throws NotFoundException;

	/**
	 * Takes an int record id, matching the Integer id exposed by VersionContainsVersionImp.getID.
	 */
	void remove(int id);

}
