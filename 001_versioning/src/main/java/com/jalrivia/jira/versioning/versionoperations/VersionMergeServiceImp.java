/*
 * Merges one version into another within a single component. Both versions must already be mapped
 * to the component. Fix and affected version references on the component's issues then move from
 * the deleted version to the target, and the deleted version's component mapping is dropped. The
 * Jira version itself is deleted only when VersionUsageChecker finds no other use of it.
 */
package com.jalrivia.jira.versioning.versionoperations;

import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.project.version.VersionManager;
import com.jalrivia.jira.versioning.CmpVersionMapping;
import com.jalrivia.jira.versioning.CmpVersionMappingService;
import com.jalrivia.jira.versioning.NotFoundException;

public class VersionMergeServiceImp implements VersionMergeService {
    private final CmpVersionMappingService cmpVersionMappingService;
    private final VersionManager versionManager;
    private final VersionUsageChecker versionUsageChecker;
    private final VersionTransferService versionTransferService;


    public VersionMergeServiceImp(CmpVersionMappingService cmpVersionMappingService, VersionManager versionManager, VersionUsageChecker versionUsageChecker, VersionTransferService versionTransferService) {
        this.cmpVersionMappingService = cmpVersionMappingService;
        this.versionManager = versionManager;
        this.versionUsageChecker = versionUsageChecker;
        this.versionTransferService = versionTransferService;
    }

    /**
     * Each mapping lookup returns null when the version is not mapped to this component, and
     * either case stops the merge before any issue is touched.
     */
    public void mergeComponentVersion(long componentId, long deletedVersionId, long targetVersionId) throws NotFoundException {
        CmpVersionMapping mappingForDeletedVersion = cmpVersionMappingService.getMapping(componentId, deletedVersionId);
        if (mappingForDeletedVersion == null) {
            throw new NotFoundException("Version you are trying to merge from is not valid for the component");
        }
        CmpVersionMapping mappingForTargetVersion = cmpVersionMappingService.getMapping(componentId, targetVersionId);
        if (mappingForTargetVersion == null) {
            throw new NotFoundException("Version you are trying to merge to is not valid for the component");
        }

        // SearchException is checked, but the interface method only declares NotFoundException, so
        // a failed search is rethrown unchecked; NotFoundException from the transfer passes
        // straight through. The mapping is deleted only after the transfer returns normally.
        try {
            versionTransferService.transferFixAndAffectedVersions(componentId, deletedVersionId, targetVersionId);
        } catch (SearchException e) {
            throw new MergeFailedException(e, deletedVersionId, targetVersionId);
        }
        // The mapping must go before the usage check, because isVersionUsed counts component
        // mappings for the version; checked first, the version would always look used and never be
        // deleted.
        cmpVersionMappingService.deleteMapping(mappingForDeletedVersion.getID());
        // A version still referenced elsewhere, such as by another component's mapping, a bundle
        // or the version graph, is kept and only unlinked from this component.
        if (!versionUsageChecker.isVersionUsed(deletedVersionId)) {
            versionManager.deleteVersion(versionManager.getVersion(deletedVersionId));
        }
    }

    /**
     * Only this service can construct it, through the private constructor. The message carries
     * both ids and the search error's localized text, and the SearchException is kept as the
     * cause.
     */
    public class MergeFailedException extends RuntimeException {
        private MergeFailedException(SearchException rootCause, long deletedVersionId, long targetVersionId) {
            super(String.format("Can't merge version %s with %s. Because of %s", deletedVersionId, targetVersionId, rootCause.getLocalizedMessage()), rootCause);
        }
    }
}
