/*
 * Base for a Structure grouper that files each issue row under one folder per bundle matched by
 * its versions and components. createGrouperFunction hands out a new BundleGrouperFunction for
 * each generation. For each row, getGroups loads the issue and pairs the versions chosen by the
 * subclass's getVersions with the issue's components. It then asks BundleService for the matching
 * bundles, whose display strings become folder identities. Subclasses choose both the version
 * field and the JQL operand the name formatter uses. Rows that aren't issues fall into a localized
 * "not applicable" folder, and issues without bundles fall into a "none" folder.
 */
package com.jalrivia.jira.versioning.bundles;

import com.almworks.integers.LongOpenHashSet;
import com.almworks.jira.structure.api.forest.item.ItemListBuilder;
import com.almworks.jira.structure.api.generator.StructureGenerator;
import com.almworks.jira.structure.api.generator.util.AbstractGenerator;
import com.almworks.jira.structure.api.generator.util.BasicItemChangeFilter;
import com.almworks.jira.structure.api.item.CoreIdentities;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.item.ItemIdentitySet;
import com.almworks.jira.structure.api.row.StructureRow;
import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.rest.json.beans.JiraBaseUrls;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.project.version.VersionManager;
import com.atlassian.jira.util.I18nHelper;
import com.jalrivia.jira.versioning.BundleImp;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Groups the issues in Structure by the bundles that are comprised
 * of the issue's versions and components, and displays the bundle
 * name in the group line.
 * An issue can be in more than one group.
 */
public abstract class AbstractBundleGrouper extends AbstractGenerator.Grouper {

    private final BundleService bundleService;
    private final JiraBaseUrls jiraBaseUrls;
    private final I18nHelper i18nHelper;
    private final VersionManager versionManager;

    public AbstractBundleGrouper(BundleService bundleService, JiraBaseUrls jiraBaseUrls, I18nHelper i18nHelper, VersionManager versionManager) {
        this.bundleService = bundleService;
        this.jiraBaseUrls = jiraBaseUrls;
        this.i18nHelper = i18nHelper;
        this.versionManager = versionManager;
    }

    @Nullable
    @Override
    public GrouperFunction createGrouperFunction(@NotNull Map<String, Object> parameters, @NotNull StructureGenerator.GenerationContext context) {
        // A fresh function per generation means the sets it records into through recordItem start
        // empty each time.
        return new BundleGrouperFunction();
    }

    @Nullable
    @Override
    public String getSemanticLabel(@NotNull Map<String, Object> parameters) {
        // No semantic label is offered for this grouping.
        return null;
    }

    /**
     * JQL operand used when formatting the bundle names.
     */
    abstract public BundleNameFormatter.JQLOperand getJQLOperand();

    /**
     * Versions of the issue that the bundles are looked up for.
     */
    abstract public Collection<Version> getVersions(Issue issue);

    private class BundleGrouperFunction extends BasicItemChangeFilter implements GrouperFunction {
        /**
         * Folder identities are built from text looked up in the injected I18nHelper, so the
         * folder id is the translated label itself.
         */
        private final ItemIdentity INAPPLICABLE_GROUP =
                ItemIdentity.stringId("com.almworks.jira.structure:type-folder", i18nHelper.getText("com.jalrivia.jira.cbsv.not-applicable"));

        private final ItemIdentity NO_BUNDLE_GROUP =
                ItemIdentity.stringId("com.almworks.jira.structure:type-folder", i18nHelper.getText("com.jalrivia.jira.cbsv.none"));

        /**
         * Immutable single-element sets, reused for every row that lands in one of the two
         * fallback folders.
         */
        private final Set<ItemIdentity> inapplicableGroup = Collections.singleton(INAPPLICABLE_GROUP);

        private final Set<ItemIdentity> noBundleGroup = Collections.singleton(NO_BUNDLE_GROUP);

        BundleGrouperFunction() {
            // The change filter starts from empty sets; createGroupRows feeds it each group
            // identity through recordItem.
            super(new LongOpenHashSet(), new HashSet<>());
        }

        @Override
        public Set<ItemIdentity> getGroups(@NotNull StructureRow row) {
            // The formatter is rebuilt for each row, using whatever operand the subclass returns.
            BundleNameFormatter bundleNameFormatter = new BundleNameFormatter(versionManager, jiraBaseUrls, getJQLOperand());
            if (CoreIdentities.isIssue(row.getItemId())) {
                Issue issueItem = row.getItem(Issue.class);
                // An issue row whose Issue object can't be loaded falls through to the "not
                // applicable" folder as well.
                if (issueItem != null) {
                    Collection<Version> versions = getVersions(issueItem);
                    Collection<ProjectComponent> components = issueItem.getComponents();
                    List<BundleImp> bundles = bundleService.getBundles(bundleNameFormatter, versions, components);
                    // Each matched bundle's display string becomes a folder id. An issue whose
                    // versions and components match two bundles gets two folders and appears under
                    // both, which is why no group is exclusive.
                    return bundles.isEmpty()
                            ? noBundleGroup
                            : ItemIdentitySet.of("com.almworks.jira.structure:type-folder", bundles.stream().map(BundleImp::getDisplayString).collect(Collectors.toList()));
                }
            }
            //A row that cannot have a group is put into the "not applicable" group
            return inapplicableGroup;
        }

        /**
         * An item can belong to more than one bundle group, so no group is exclusive.
         */
        @Override
        public boolean isExclusiveGroup(@NotNull ItemIdentity group) {
            return false;
        }


        @Override
        public void createGroupRows(Set<ItemIdentity> groups, @NotNull ItemListBuilder builder) {
            // Copies the set into a list and, for each group, records it with the change filter
            // before adding its row. Rows follow the set's iteration order.
            ArrayList<ItemIdentity> itemIds = new ArrayList<>(groups);
            for (ItemIdentity itemId : itemIds) {
                recordItem(itemId);
                builder.nextRow(itemId);
            }
        }
    }
}
