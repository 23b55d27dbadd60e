/*
 * Base for JQL functions that turn bundle names or ids into the ids of matching issues. Each
 * argument is resolved to bundles by findBundles, which validate, getValues and sanitiseOperand
 * all share. getValues then builds one query per bundle from up to three parts joined by OR: the
 * manual bundle-name custom fields, the bundle's own version on issues with no component, and each
 * component and version pair of its content. It runs that query as the searcher. Subclasses supply
 * only addVersionClause, which decides which version field is tested.
 */
package com.jalrivia.jira.versioning;

import com.atlassian.jira.JiraDataType;
import com.atlassian.jira.JiraDataTypes;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.jql.builder.JqlClauseBuilder;
import com.atlassian.jira.jql.builder.JqlQueryBuilder;
import com.atlassian.jira.jql.operand.QueryLiteral;
import com.atlassian.jira.jql.query.QueryCreationContext;
import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.plugin.jql.function.AbstractJqlFunction;
import com.atlassian.jira.plugin.jql.function.ClauseSanitisingJqlFunction;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.project.version.VersionManager;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.MessageSet;
import com.atlassian.jira.util.MessageSetImpl;
import com.atlassian.jira.web.bean.PagerFilter;
import com.atlassian.query.Query;
import com.atlassian.query.clause.TerminalClause;
import com.atlassian.query.operand.FunctionOperand;
import com.jalrivia.jira.versioning.bundles.BundleService;
import com.jalrivia.jira.versioning.bundles.cf.ManualBundleNameCustomField;
import com.jalrivia.jira.versioning.licensing.LicenseManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.annotation.Nonnull;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractBundleVersionSelectionJqlFunction extends AbstractJqlFunction implements ClauseSanitisingJqlFunction {
    private static final Logger log = LoggerFactory.getLogger(AbstractBundleVersionSelectionJqlFunction.class);

    protected final BundleService bundleService;
    protected final PermissionManager permissionManager;

    private final VersionManager versionManager;
    private final CustomFieldManager customFieldManager;
    private final LicenseManager licenseManager;
    private final ProjectManager projectManager;
    private final JiraVersionCompatibilitySupport jiraVersionCompatibilitySupport;

    public AbstractBundleVersionSelectionJqlFunction(final BundleService bundleService, final PermissionManager permissionManager,
                                        final VersionManager versionManager,
                                        final CustomFieldManager customFieldManager, final LicenseManager licenseManager,
                                        final ProjectManager projectManager, final JiraVersionCompatibilitySupport jiraVersionCompatibilitySupport) {
        this.bundleService = bundleService;
        this.jiraVersionCompatibilitySupport = jiraVersionCompatibilitySupport;
        this.permissionManager = permissionManager;
        this.versionManager = versionManager;
        this.customFieldManager = customFieldManager;
        this.licenseManager = licenseManager;
        this.projectManager = projectManager;
    }

    /**
     * Checks run in a fixed order. A non-empty license message or an empty argument list returns
     * one error at once. Otherwise every argument is resolved, and each one that finds no bundle
     * adds its own invalid-bundle error, so two unknown names give two messages.
     */
    @Override
    public MessageSet validate(final ApplicationUser searcher, @Nonnull FunctionOperand operand, @Nonnull TerminalClause terminalClause) {
        MessageSet messages = new MessageSetImpl();
        List<String> args = operand.getArgs();
        String licenseCheckMessage = licenseManager.getLicenseCheckMessage();
        if (licenseCheckMessage.length() > 0) {
            messages.addErrorMessage(getI18n().getText("com.jalrivia.jira.bundle.invalid-license"));
            return messages;
        }
        if (args.isEmpty()) {
            messages.addErrorMessage(getI18n().getText(
                "com.jalrivia.jira.versioning.jql.affects-bundle-min-argument"));
            return messages;
        }
        for (String bundleNameOrId : args) {
            List<BundleImp> bundles = findBundles(bundleNameOrId, searcher);
            if (bundles.size() == 0) {
                    messages.addErrorMessage(getI18n().getText("com.jalrivia.jira.versioning.invalid-bundle",bundleNameOrId));
            }
        }
        return messages;
    }

    /**
     * Resolves one argument in two ways. If it parses as an integer, the bundle with that id is
     * loaded and returned alone. Any exception, from parsing or from the lookup, falls back to a
     * search by text that keeps only bundles whose name, id or linked version name equals the
     * argument ignoring case, and whose project the searcher may browse. So "12" returns bundle 12
     * directly, while "Beta" also matches a bundle whose version is named "beta".
     */
    private List<BundleImp> findBundles(String bundleNameOrId, final ApplicationUser searcher) {
        try {
            Integer bundleId = Integer.valueOf(bundleNameOrId);
            Bundle bundle = bundleService.getBundle(bundleId);
            return Collections.singletonList(bundleService.toBundleImp(bundle));
        } catch (Exception e) {
            List<BundleImp> bundles = bundleService.getBundles(bundleNameOrId);
            List<BundleImp> result = new ArrayList<BundleImp>(4);
            for (BundleImp bundle : bundles) {
                Version version = versionManager.getVersion(bundle.getVersionId());
                boolean isBundleUsable = bundleNameOrId.equalsIgnoreCase(bundle.getBundleName())
                        || bundleNameOrId.equalsIgnoreCase(String.valueOf(bundle.getId()));
                // A bundle with no version, or whose version does not resolve, can still match by
                // its name or id.
                boolean isVersionUsable = version != null && bundleNameOrId.equalsIgnoreCase(version.getName());
                if ((isBundleUsable || isVersionUsable)
                        && permissionManager.hasPermission(ProjectPermissions.BROWSE_PROJECTS,
                        projectManager.getProjectObj(bundle.getProjectId()), searcher)) {
                    result.add(bundle);
                }
            }
            return result;
        }
    }

    /**
     * Each argument is resolved on its own, and each bundle found gets a fresh builder and its own
     * query. The boolean from each add step tells the next step whether to start with OR. Issue
     * ids from all the queries are appended in order, so an issue reached through two bundles
     * appears twice.
     */
    @Nonnull
    public List<QueryLiteral> getValues(@Nonnull QueryCreationContext queryCreationContext,
                                        @Nonnull FunctionOperand operand, @Nonnull TerminalClause terminalClause) {
        List<QueryLiteral> literals = new LinkedList<QueryLiteral>();
        List<String> args = operand.getArgs();
        for (String bundleName : args) {
            List<BundleImp> bundleList = findBundles(bundleName, queryCreationContext.getApplicationUser());
            for (BundleImp bundle : bundleList) {
                JqlQueryBuilder builder = JqlQueryBuilder.newBuilder();
                JqlClauseBuilder clauseBuilder = builder.where();
                boolean customFieldClauseAdded = addIssuesFromManualBundleNameCustomField(clauseBuilder, bundle.getBundleName());
                boolean bundleVersionClauseAdded = addIssuesFromBundleVersion(clauseBuilder, bundle, customFieldClauseAdded);
                boolean bundleHasContent = addIssuesFromBundleContent(bundle, clauseBuilder, customFieldClauseAdded || bundleVersionClauseAdded);
                // A bundle with no manual-name field, no version and no content runs no query and
                // adds nothing.
                if (bundleHasContent || bundleVersionClauseAdded || customFieldClauseAdded) {
                    executeQueryAndAddIssuesToResult(queryCreationContext, operand, literals, bundleName, clauseBuilder);
                }
            }
        }
        return literals;
    }

    /**
     * Adds (component IS EMPTY AND version clause), so the bundle's own version matches only
     * issues that have no component. Component-specific matches come from
     * addIssuesFromBundleContent. Returns false without touching the builder when the version id
     * is null or does not resolve.
     */
    private boolean addIssuesFromBundleVersion(JqlClauseBuilder clauseBuilder, BundleImp bundle,
            boolean customFieldClauseAdded) {
        Long versionId = bundle.getVersionId();
        Version version = versionId == null ? null : versionManager.getVersion(versionId);
        if (version != null) {
            if (customFieldClauseAdded) {
                clauseBuilder.or();
            }
            clauseBuilder.sub();
            clauseBuilder.component().isEmpty().and();
            addVersionClause(version, clauseBuilder);
            clauseBuilder.endsub();
            return true;
        }
        return false;
    }

    /**
     * For every custom field whose type is ManualBundleNameCustomField, adds a customField =
     * bundleName term. All such terms are joined by OR inside one group, so fields 10100 and 10200
     * give (cf[10100] = name OR cf[10200] = name). The two flags open the group once and put OR
     * only between terms. Returns true, and closes the group, only if at least one such field
     * exists.
     */
    private boolean addIssuesFromManualBundleNameCustomField(JqlClauseBuilder clauseBuilder,
            String bundleName) {
        List<CustomField> customFieldObjects = customFieldManager.getCustomFieldObjects();
        boolean addOuterSubClause = true;
        boolean addOr = false;
        for (CustomField customFieldObject : customFieldObjects) {
            CustomFieldType<?, ?> customFieldType = customFieldObject.getCustomFieldType();
            if (customFieldType instanceof ManualBundleNameCustomField) {
                if (addOuterSubClause) { // only open the outer sub clause once
                    clauseBuilder.sub();
                }
                addOuterSubClause = false;
                if (addOr){
                    clauseBuilder.or();
                }
                addOr = true;
                clauseBuilder
                        .customField(customFieldObject.getIdAsLong())
                        .eq(bundleName);
            }
        }
        if (addOuterSubClause==false) {
            clauseBuilder.endsub();
            return true;
        }
        return false;
    }

    /**
     * Runs the query as the searcher with no paging limit and adds each issue id as a literal tied
     * to the operand. A SearchException is logged with the argument text; that bundle then adds
     * nothing, and the remaining bundles still run.
     */
    private void executeQueryAndAddIssuesToResult(QueryCreationContext queryCreationContext,
            FunctionOperand operand, List<QueryLiteral> literals, String bundleName,
            JqlClauseBuilder clauseBuilder) {
        try {
            Query query = clauseBuilder.buildQuery();
            List<Issue> issues = jiraVersionCompatibilitySupport.search(queryCreationContext.getApplicationUser(), query, PagerFilter.getUnlimitedFilter());
            for (Issue issue : issues) {
                literals.add(new QueryLiteral(operand, issue.getId()));
            }
        } catch (SearchException e) {
            log.error("Can not search bundle:" + bundleName, e);
        }
    }

    /**
     * Adds one (component = c AND version clause) group per content row, with OR between groups,
     * and a leading OR if an earlier part was added. Rows for components 1 and 2 give (component =
     * 1 AND v1) OR (component = 2 AND v2). With no content the builder is left untouched and the
     * method returns false.
     */
    private boolean addIssuesFromBundleContent(BundleImp bundle, JqlClauseBuilder clauseBuilder, boolean previousClauseAdded) {
        List<BundleContentImp> bundleContent = bundleService.getComponentsOfBundle(bundle.getId());
        if (bundleContent.size() > 0) {
            if (previousClauseAdded) {
                clauseBuilder.or();
            }
            for (Iterator<BundleContentImp> iterator = bundleContent.iterator(); iterator.hasNext();) {
                clauseBuilder.sub();
                BundleContentImp bundleContentImp = iterator.next();
                Long versionId = bundleContentImp.getVersionId();
                Long componentId = bundleContentImp.getComponentId();
                Version version = versionManager.getVersion(versionId);
                // The builder returned by addVersionClause is kept, so endsub and or continue on
                // the same chain.
                clauseBuilder = addVersionClause(version, clauseBuilder.component(componentId).and());
                clauseBuilder.endsub();
                if (iterator.hasNext()) {
                    clauseBuilder = clauseBuilder.or();
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Called right after and(), so it must append exactly one condition and return the builder to
     * continue from.
     */
    protected abstract JqlClauseBuilder addVersionClause(Version version, JqlClauseBuilder clauseBuilder);

    @Override
    public int getMinimumNumberOfExpectedArguments() {
        return 1;
    }

    @NotNull
    @Override
    public JiraDataType getDataType() {
        return JiraDataTypes.ISSUE;
    }

    /**
     * Returns a new operand that keeps only the arguments resolving to at least one bundle in an
     * existing project the searcher may browse. Other arguments are dropped rather than replaced,
     * so args A and B, with only A visible, become the same function with just A.
     */
    @Nonnull
    @Override
    public FunctionOperand sanitiseOperand(final ApplicationUser searcher, @Nonnull final FunctionOperand operand) {
        List<String> args = operand.getArgs();
        List<String> newArgs = new ArrayList<String>(args.size());
        for (String bundleNameOrId : args){
            boolean hasPermissionToView = false;
             List<BundleImp> bundleList = findBundles(bundleNameOrId,searcher);
             for (BundleImp bundle : bundleList){
                 Project project = projectManager.getProjectObj(bundle.getProjectId());
                 if (project != null) {
                     if (permissionManager.hasPermission(ProjectPermissions.BROWSE_PROJECTS, project, searcher)) {
                         hasPermissionToView = true;
                     }
                 }
             }
            if (hasPermissionToView == true) {
                newArgs.add(bundleNameOrId);
            }
        }
         return new FunctionOperand(operand.getName(), newArgs);
    }
}
