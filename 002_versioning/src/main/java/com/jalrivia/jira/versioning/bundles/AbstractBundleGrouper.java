/*
 * Groups the rows of a Structure forest into folders named after the bundles their issues belong
 * to. Subclasses choose which issue versions count and which JQL operand the bundle names are
 * formatted with. The grouper function then asks BundleService for the bundles that match those
 * versions and the issue's components, and returns one folder identity per bundle display string.
 * Issue rows with no matching bundle land in a single "none" folder. Rows that are not issues, or
 * whose issue cannot be loaded, land in a "not applicable" folder.
 */
package com.jalrivia.jira.versioning.bundles;

import com.almworks.integers.LongOpenHashSet;
import com.almworks.jira.structure.api.forest.item.ItemListBuilder;
import com.almworks.jira.structure.api.generator.StructureGenerator.GenerationContext;
import com.almworks.jira.structure.api.generator.StructureGenerator.Grouper.GrouperFunction;
import com.almworks.jira.structure.api.generator.util.AbstractGenerator.Grouper;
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

public abstract class AbstractBundleGrouper extends Grouper {

    final BundleService bundleService;
    final JiraBaseUrls jiraBaseUrls;
    final I18nHelper i18nHelper;
    final VersionManager versionManager;

    public AbstractBundleGrouper(BundleService bundleService, JiraBaseUrls jiraBaseUrls, I18nHelper i18nHelper, VersionManager versionManager) {
        this.bundleService = bundleService;
        this.jiraBaseUrls = jiraBaseUrls;
        this.i18nHelper = i18nHelper;
        this.versionManager = versionManager;
    }

    /**
     * A new function is built for each call; the parameters and context are not used.
     */
    @Nullable
    @Override
    public GrouperFunction createGrouperFunction(@NotNull Map<String, Object> parameters, @NotNull GenerationContext context) {
        return new BundleGrouperFunction(this);
    }

    @Nullable
    @Override
    public String getSemanticLabel(@NotNull Map<String, Object> parameters) {
        return null;
    }


    public abstract BundleNameFormatter.JQLOperand getJqlOperand();

    public abstract Collection<Version> getVersions(Issue issue);


    /**
     * Computes the folder identities for each row and emits the folder rows. As a non-static inner
     * class, it reads the outer grouper's services and abstract hooks directly.
     */
    class BundleGrouperFunction extends BasicItemChangeFilter implements GrouperFunction {

        private final ItemIdentity notApplicableGroup;
        private final ItemIdentity noneGroup;

        private final Set<ItemIdentity> notApplicableGroups;
        private final Set<ItemIdentity> noneGroups;

        final AbstractBundleGrouper grouper;

        BundleGrouperFunction(AbstractBundleGrouper grouper) {
            // Starts the change filter with empty sets of tracked ids.
            super(new LongOpenHashSet(), new HashSet<>());
            this.grouper = grouper;

            // Both fallback folders are identified by localized text, resolved once with the
            // grouper's I18nHelper when the function is built.
            notApplicableGroup = ItemIdentity.stringId("com.almworks.jira.structure:type-folder", grouper.i18nHelper.getText("com.jalrivia.jira.cbsv.not-applicable"));
            noneGroup = ItemIdentity.stringId("com.almworks.jira.structure:type-folder", grouper.i18nHelper.getText("com.jalrivia.jira.cbsv.none"));

            notApplicableGroups = Collections.singleton(notApplicableGroup);
            noneGroups = Collections.singleton(noneGroup);
        }

        @Override
        public Set<ItemIdentity> getGroups(@NotNull StructureRow row) {

            // A new formatter is built for each row, with the subclass's operand, to turn bundles
            // into folder names.
            BundleNameFormatter bundleNameFormatter = new BundleNameFormatter(versionManager, jiraBaseUrls, getJqlOperand());

            if (CoreIdentities.isIssue(row.getItemId())) {

                final Issue issue = row.getItem(Issue.class);
                if (issue != null) {
                    final Collection<Version> versions = getVersions(issue);
                    final Collection<ProjectComponent> components = issue.getComponents();
                    final List<BundleImp> bundles = bundleService.getBundles(bundleNameFormatter, versions, components);

                    // Folder identities are keyed on display text, so two bundles with the same
                    // display string, for example "Mobile (2.1)", share one folder.
                    return bundles.isEmpty() ? noneGroups : ItemIdentitySet.of("com.almworks.jira.structure:type-folder", bundles.stream().map(BundleImp::getDisplayString).collect(Collectors.toList()));
                }
            }

            return notApplicableGroups;
        }

        @Override
        public boolean isExclusiveGroup(@NotNull ItemIdentity itemIdentity) {
            return false;
        }

        @Override
        public void createGroupRows(Set<ItemIdentity> itemIdentities, @NotNull ItemListBuilder itemListBuilder) {
            // Each group identity is recorded with the change filter before its row is added to
            // the builder, in the order the set yields them.
            for (ItemIdentity item : new ArrayList<>(itemIdentities)) {
                recordItem(item);
                itemListBuilder.nextRow(item);
            }
        }
    }
}
