/*
 * Implements a Jira JQL function that turns bundle arguments into the ids of issues linked to
 * those bundles. Each argument is resolved by findBundles, either as a numeric bundle id or by
 * name, keeping only bundles in projects the user may browse. getValues builds one query per
 * resolved bundle from up to three OR-joined parts (bundle-name custom fields, the bundle's own
 * version, and its component/version rows), runs it, and collects the matching issue ids. validate
 * and sanitiseOperand use the same resolution to report or drop arguments. Subclasses supply
 * addVersionCondition, which picks the version field that gets tested.
 */
package com.jalrivia.jira.versioning;

import com.atlassian.jira.JiraDataType;
import com.atlassian.jira.JiraDataTypes;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.Issue;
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
    private static final Logger LOGGER = LoggerFactory.getLogger(AbstractBundleVersionSelectionJqlFunction.class);
    protected final BundleService bundleService;
    protected final PermissionManager permissionManager;
    private final VersionManager versionManager;
    private final CustomFieldManager customFieldManager;
    private final LicenseManager licenseManager;
    private final ProjectManager projectManager;
    private final JiraVersionCompatibilitySupport compatibilitySupport;

    public AbstractBundleVersionSelectionJqlFunction(BundleService bundleService, PermissionManager permissionManager, VersionManager versionManager, CustomFieldManager customFieldManager, LicenseManager licenseManager, ProjectManager projectManager, JiraVersionCompatibilitySupport jiraVersionCompatibilitySupport) {
        this.bundleService = bundleService;
        this.compatibilitySupport = jiraVersionCompatibilitySupport;
        this.permissionManager = permissionManager;
        this.versionManager = versionManager;
        this.customFieldManager = customFieldManager;
        this.licenseManager = licenseManager;
        this.projectManager = projectManager;
    }

    /**
     * Returns at the first gate that fails: a non-empty license status message, then an empty
     * argument list. Past those gates, every argument that resolves to no visible bundle adds its
     * own error, so several bad arguments are reported together.
     */
    @NotNull
    public MessageSet validate(ApplicationUser searcher, @NotNull FunctionOperand operand, @NotNull TerminalClause terminalClause) {
        MessageSet messageSet = new MessageSetImpl();
        List<String> args = operand.getArgs();
        if (licenseManager.getLicenseStatusMessage().length() > 0) {
            messageSet.addErrorMessage(getI18n().getText("com.jalrivia.jira.bundle.invalid-license"));
            return messageSet;
        }

        if (args.isEmpty()) {
            messageSet.addErrorMessage(getI18n().getText("com.jalrivia.jira.versioning.jql.affects-bundle-min-argument"));
            return messageSet;
        }

        for (String arg : args) {
            List<BundleImp> bundles = findBundles(arg, searcher);
            if (bundles.size() == 0) {
                messageSet.addErrorMessage(getI18n().getText("com.jalrivia.jira.versioning.invalid-bundle", arg));
            }
        }

        return messageSet;
    }

    /**
     * Resolves one argument to the bundles the searcher may browse. A numeric argument is read as
     * a bundle id and yields at most one bundle. Any exception thrown along that path, not only
     * NumberFormatException for text such as "Release 5", sends the argument to the name lookup in
     * the catch block.
     */
    private List<BundleImp> findBundles(String arg, ApplicationUser searcher) {
        try {
            Integer bundleId = Integer.valueOf(arg);
            Bundle bundle = bundleService.getBundle(bundleId);
            BundleImp bundleImp = bundleService.toBundleImp(bundle);
            Project project = projectManager.getProjectObj(bundleImp.getProjectId());
            // An unknown project or a missing browse permission gives an empty list, which
            // validate reports as an invalid bundle.
            if (project != null && permissionManager.hasPermission(ProjectPermissions.BROWSE_PROJECTS, project, searcher)) {
                return Collections.singletonList(bundleImp);
            }
            return Collections.emptyList();
        } catch (Exception ex) {
            // bundle name here
            List<BundleImp> bundleImps = bundleService.getBundles(arg);
            // Candidates from getBundles are filtered again, ignoring case: a bundle is kept when
            // its name or id text equals the argument, or when its linked version's name does. For
            // example, "v2.0" keeps a bundle named "V2.0" and also a bundle whose version is named
            // "v2.0".
            List<BundleImp> result = new ArrayList<BundleImp>(4);
            for (BundleImp bundleImp : bundleImps) {
                Version version = versionManager.getVersion(bundleImp.getVersionId());
                boolean withTheSameName = arg.equalsIgnoreCase(bundleImp.getBundleName()) || arg.equalsIgnoreCase(String.valueOf(bundleImp.getId()));
                boolean hasVersionOfTheSameName = version != null && arg.equalsIgnoreCase(version.getName());
                if (withTheSameName || hasVersionOfTheSameName) {
                    if (permissionManager.hasPermission(ProjectPermissions.BROWSE_PROJECTS, projectManager.getProjectObj(bundleImp.getProjectId()), searcher)) {
                        result.add(bundleImp);
                    }
                }
            }
            return result;
        }
    }

    /**
     * Each bundle of each argument gets its own query and search, and all ids are appended to one
     * list. An issue matched by two bundles therefore appears twice.
     */
    @NotNull
    public List<QueryLiteral> getValues(@NotNull QueryCreationContext queryCreationContext, @NotNull FunctionOperand operand, @NotNull TerminalClause terminalClause) {
        // we will search now issues that have our fixVersion or component in fixVersions or components or our custom fields
        List<QueryLiteral> result = new LinkedList<QueryLiteral>();
        for (String arg : operand.getArgs()) {
            List<BundleImp> bundles = findBundles(arg, queryCreationContext.getApplicationUser());
            for (BundleImp bundle : bundles) {
                // A fresh builder per bundle keeps the clauses of different bundles out of each
                // other's queries.
                JqlClauseBuilder jqlClauseBuilder = JqlQueryBuilder.newBuilder().where();
                // Each earlier result is passed in as addOr, so or() is written only between parts
                // that exist. With no bundle-name custom field but a version present, the version
                // part starts the query without a leading or.
                boolean hasClause = addCustomFieldClause(jqlClauseBuilder, bundle.getBundleName());
                hasClause |= addVersionClause(jqlClauseBuilder, bundle, hasClause);
                hasClause |= addComponentClauses(bundle, jqlClauseBuilder, hasClause);
                // A bundle that contributes none of the three parts is skipped without running any
                // search.
                if (hasClause) {
                    collectMatchingIssues(queryCreationContext, operand, result, arg, jqlClauseBuilder);
                }
            }
        }
        return result;
    }

    /**
     * Adds "(component is EMPTY AND version condition)". The bundle's own version therefore
     * matches only issues that have no component, while component-specific matches come from
     * addComponentClauses. Returns false when the bundle has no version id or the version cannot
     * be found.
     */
    private boolean addVersionClause(JqlClauseBuilder jqlClauseBuilder, BundleImp bundle, boolean addOr) {
        Long versionId = bundle.getVersionId();
        Version version = versionId == null ? null : versionManager.getVersion(versionId);
        if (version != null) {
            if (addOr) {
                jqlClauseBuilder.or();
            }
            jqlClauseBuilder.sub();
            jqlClauseBuilder.component().isEmpty().and();
            addVersionCondition(version, jqlClauseBuilder);
            jqlClauseBuilder.endsub();
            return true;
        }
        return false;
    }

    /**
     * Collects every custom field whose type is ManualBundleNameCustomField into one OR group
     * inside a single sub-clause. For example, two such fields with ids 10100 and 10200 give
     * (cf[10100] = name OR cf[10200] = name).
     */
    private boolean addCustomFieldClause(JqlClauseBuilder jqlClauseBuilder, String bundleName) {
        boolean first = true;
        boolean addOR = false;
        List<CustomField> customFields = customFieldManager.getCustomFieldObjects();
        // add simple bundle name custom fields
        for (CustomField customField : customFields) {
            if (customField.getCustomFieldType() instanceof com.jalrivia.jira.versioning.bundles.cf.ManualBundleNameCustomField) {
                if (first) {
                    jqlClauseBuilder.sub();
                }
                first = false;
                if (addOR) {
                    jqlClauseBuilder.or();
                }
                addOR = true;
                jqlClauseBuilder.customField(customField.getIdAsLong()).eq(bundleName);
            }
        }
        // Close the sub-clause only when one was opened, so a query with no such fields stays
        // balanced.
        if (first == false) {
            jqlClauseBuilder.endsub();
            return true;
        }
        return false;
    }

    /**
     * The unlimited pager fetches every match. A SearchException is logged, and this bundle then
     * adds no ids while the remaining bundles are still searched.
     */
    private void collectMatchingIssues(QueryCreationContext queryCreationContext, FunctionOperand operand, List<QueryLiteral> result, String arg, JqlClauseBuilder jqlClauseBuilder) {
        try {
            Query query = jqlClauseBuilder.buildQuery();
            for (Issue issue : compatibilitySupport.searchIssues(queryCreationContext.getApplicationUser(), query, PagerFilter.getUnlimitedFilter())) {
                result.add(new QueryLiteral(operand, issue.getId()));
            }
        } catch (SearchException ex) {
            LOGGER.error("Can not search bundle:" + arg, ex);
        }
    }

    /**
     * Each content row becomes "(component = id AND version condition)", and the rows are
     * OR-joined. For example, rows (10, 20) and (11, 21) under a fix-version subclass give
     * (component = 10 AND fixVersion = 20) OR (component = 11 AND fixVersion = 21).
     */
    private boolean addComponentClauses(BundleImp bundleImp, JqlClauseBuilder jqlClauseBuilder, boolean addOr) {
        List<BundleContentImp> contents = bundleService.getComponentsOfBundle(bundleImp.getId());
        if (contents.size() > 0) {
            if (addOr) jqlClauseBuilder.or();
            Iterator<BundleContentImp> it = contents.iterator();
            while (it.hasNext()) {
                jqlClauseBuilder.sub();
                BundleContentImp content = it.next();
                Long versionId = content.getVersionId();
                Long componentId = content.getComponentId();
                Version version = versionManager.getVersion(versionId);
                jqlClauseBuilder = jqlClauseBuilder.component(componentId).and();
                jqlClauseBuilder = addVersionCondition(version, jqlClauseBuilder);
                jqlClauseBuilder.endsub();
                // Insert or() only between rows, so the last group is not followed by a dangling
                // operator.
                if (it.hasNext()) {
                    jqlClauseBuilder = jqlClauseBuilder.or();
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Appends the single version test, such as fix or affected version, to the builder and returns
     * the builder to continue chaining.
     */
    protected abstract JqlClauseBuilder addVersionCondition(Version version, JqlClauseBuilder jqlClauseBuilder);

    /**
     * validate also rejects an empty argument list with its own message.
     */
    public int getMinimumNumberOfExpectedArguments() {
        // at least one bundle name!
        return 1;
    }

    @NotNull
    public JiraDataType getDataType() {
        // Matches the literals from getValues, which carry issue ids.
        return JiraDataTypes.ISSUE;
    }


    /**
     * Keeps arguments exactly as written and drops those that resolve to no browsable bundle. If
     * every argument is dropped, the returned operand has an empty argument list.
     */
    @Nonnull
    public FunctionOperand sanitiseOperand(final ApplicationUser user, @Nonnull final FunctionOperand operand) {
        final List<String> args = operand.getArgs();
        List<String> resultArgs = new ArrayList<String>(args.size());
        for (String arg: args) {
            boolean hasProjects = false;
            // only keep arguments whose bundles belong to a project the user may browse
            List<BundleImp> bundles = findBundles(arg, user);
            for (BundleImp bundle: bundles) {
                Project project = projectManager.getProjectObj(bundle.getProjectId());
                if (project != null && permissionManager.hasPermission(ProjectPermissions.BROWSE_PROJECTS, project, user)) {
                    hasProjects = true;
                }
            }
            if (hasProjects) {
                resultArgs.add(arg);
            }
        }
        return new FunctionOperand(operand.getName(), resultArgs);
    }
}
