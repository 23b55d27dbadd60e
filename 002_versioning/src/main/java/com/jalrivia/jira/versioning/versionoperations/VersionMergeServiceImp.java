/*
 * Merges one version into another for a single component. Both versions must be mapped to the
 * component before anything changes. The component's issues are then moved by the transfer service
 * and the source mapping is dropped. The source version itself is deleted only when the usage
 * checker finds nothing else referring to it. Search failures during the transfer are rewrapped as
 * an unchecked merge exception carrying both ids, and any other exception propagates unchanged.
 */
package com.jalrivia.jira.versioning.versionoperations;

import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.project.version.VersionManager;
import com.jalrivia.jira.versioning.CmpVersionMapping;
import com.jalrivia.jira.versioning.CmpVersionMappingService;
import com.jalrivia.jira.versioning.NotFoundException;
import lombok.SneakyThrows;

public class VersionMergeServiceImp implements VersionMergeService {

    private final CmpVersionMappingService mappingService;
    private final VersionManager           versionManager;
    private final VersionUsageChecker      usageChecker;
    private final VersionTransferService   transferService;

    public VersionMergeServiceImp(CmpVersionMappingService mappingService, VersionManager versionManager, VersionUsageChecker usageChecker, VersionTransferService transferService) {
        this.mappingService = mappingService;
        this.versionManager = versionManager;
        this.usageChecker = usageChecker;
        this.transferService = transferService;
    }

    /**
     * Moves the issues of the component from one version to another, removes the component mapping of the
     * source version and deletes the source version if nothing uses it anymore.
     */
    @SneakyThrows
    public void merge(long cmpID, long from, long to) {
        // Both mappings are checked before any issue is touched, so an invalid id fails the merge
        // with nothing changed.
        final CmpVersionMapping fromMapping = mappingService.getMapping(cmpID, from);
        if(fromMapping == null){
            throw new NotFoundException("Version you are trying to merge from is not valid for the component");
        }

        final CmpVersionMapping toMapping = mappingService.getMapping(cmpID, to);
        if(toMapping == null){
            throw new NotFoundException("Version you are trying to merge to is not valid for the component");
        }
        try {
            // If this throws, the source mapping and the source version are both kept.
            transferService.transferIssues(cmpID,from, to);
        } catch (Exception e) {
            // the transfer may throw SearchException without declaring it
            if (e instanceof SearchException) {
                throw new MergeFailedException((SearchException) e, from, to);
            }
            // The @SneakyThrows on merge lets this rethrow of a plain Exception compile without a
            // throws clause.
            throw e;
        }

        // The mapping has to go before the usage check, because the checker looks at the version's
        // component mappings and the source's own mapping would count as a usage.
        mappingService.deleteMapping(fromMapping.getID());
        // The version is fetched again by id and deleted only when no issue, bundle, mapping or
        // contains record refers to it.
        if (!usageChecker.hasUsages(from)) {
            versionManager.deleteVersion(versionManager.getVersion(from));
        }
    }

    /**
     * Unchecked wrapper whose message names both version ids and the search error, and which keeps
     * the SearchException as its cause.
     */
    public static class MergeFailedException extends RuntimeException {
        MergeFailedException(SearchException e, long from, long to) {
            super(String.format("Can't merge version %s with %s. Because of %s", from, to, e.getLocalizedMessage()), e);
        }
    }
}
