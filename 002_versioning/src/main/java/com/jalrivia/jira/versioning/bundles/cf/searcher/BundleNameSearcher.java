/*
 * Wires together the parts that make a bundle custom field searchable in issue search and JQL. The
 * framework calls init, which casts the field and runs initializeSearcher to build the indexer,
 * renderer, input transformer, searcher information and clause handler. Until that has happened,
 * each of the four component getters throws IllegalStateException. The clause handler combines a
 * validator, a query factory backed by an index info resolver, a context factory and a values
 * generator, all resolving bundles through the one BundleService. Sorting uses the field's text
 * index, and each request for statistics builds a new mapper.
 */
package com.jalrivia.jira.versioning.bundles.cf.searcher;

import com.atlassian.jira.JiraDataTypes;
import com.atlassian.jira.issue.customfields.MultiSelectCustomFieldValueProvider;
import com.atlassian.jira.issue.customfields.searchers.AbstractInitializationCustomFieldSearcher;
import com.atlassian.jira.issue.customfields.searchers.CustomFieldSearcherClauseHandler;
import com.atlassian.jira.issue.customfields.searchers.SimpleCustomFieldContextValueGeneratingClauseHandler;
import com.atlassian.jira.issue.customfields.searchers.SimpleCustomFieldSearcherClauseHandler;
import com.atlassian.jira.issue.customfields.searchers.information.CustomFieldSearcherInformation;
import com.atlassian.jira.issue.customfields.searchers.renderer.CustomFieldRenderer;
import com.atlassian.jira.issue.customfields.searchers.transformer.CustomFieldInputHelper;
import com.atlassian.jira.issue.customfields.statistics.CustomFieldStattable;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.SearchableField;
import com.atlassian.jira.issue.fields.rest.json.beans.JiraBaseUrls;
import com.atlassian.jira.issue.search.ClauseNames;
import com.atlassian.jira.issue.search.LuceneFieldSorter;
import com.atlassian.jira.issue.search.searchers.information.SearcherInformation;
import com.atlassian.jira.issue.search.searchers.renderer.SearchRenderer;
import com.atlassian.jira.issue.search.searchers.transformer.SearchInputTransformer;
import com.atlassian.jira.issue.statistics.StatisticsMapper;
import com.atlassian.jira.issue.statistics.TextFieldSorter;
import com.atlassian.jira.jql.operand.JqlOperandResolver;
import com.atlassian.jira.jql.operator.OperatorClasses;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.project.version.VersionManager;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.util.dbc.Assertions;
import com.atlassian.jira.web.FieldVisibilityManager;
import com.jalrivia.jira.versioning.bundles.BundleNameFormatter;
import com.jalrivia.jira.versioning.bundles.BundleNameFormatter.JQLOperand;
import com.jalrivia.jira.versioning.bundles.BundleService;

import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;

public class BundleNameSearcher extends AbstractInitializationCustomFieldSearcher implements CustomFieldStattable
{
    /**
     * This field and the three after it are assigned only in initializeSearcher; they stay null
     * until then, and the getters check for that.
     */
    private CustomFieldSearcherInformation searcherInformation;
    private CustomFieldRenderer customFieldRenderer;
    private SimpleCustomFieldSearcherClauseHandler clauseHandler;
    private BundleNameSearchInputTransformer searchInputTransformer;
    private JqlOperandResolver jqlOperandResolver;
    private FieldVisibilityManager fieldVisibilityManager;
    private CustomFieldInputHelper customFieldInputHelper;
    private BundleService bundleService;
    /**
     * Used only to pass on to the clause values generator, which filters suggestions by project
     * permission.
     */
    private final PermissionManager permissionManager;
    private final ProjectManager projectManager;
    private final JiraBaseUrls jiraBaseUrls;
    private final VersionManager versionManager;

    public BundleNameSearcher(final JqlOperandResolver jqlOperandResolver,
            final CustomFieldInputHelper customFieldInputHelper, final FieldVisibilityManager fieldVisibilityManager,final BundleService bundleService, final PermissionManager permissionManager, final ProjectManager projectManager, final JiraBaseUrls jiraBaseUrls, final VersionManager versionManager)
    {
        this.jqlOperandResolver = jqlOperandResolver;
        this.fieldVisibilityManager = fieldVisibilityManager;
        // Only this collaborator is checked: Assertions.notNull throws if it is null, while the
        // others are stored as given.
        this.customFieldInputHelper = Assertions.notNull("customFieldInputHelper", customFieldInputHelper);
        this.bundleService = bundleService;
        this.permissionManager = permissionManager;
        this.projectManager = projectManager;
        this.jiraBaseUrls = jiraBaseUrls;
        this.versionManager = versionManager;
    }

    public void initializeSearcher(final CustomField field)
    {
        // Create a new ClauseHandler for saving this Custom Field to a JQL Clause
        final ClauseNames clauseNames = field.getClauseNames();

        // Reads the field's submitted values; it is given only to the renderer, which casts them
        // to a collection of string ids.
        MultiSelectCustomFieldValueProvider customFieldValueProvider = new MultiSelectCustomFieldValueProvider();

        final BundleNameIndexer customFieldIndexer = new BundleNameIndexer(fieldVisibilityManager, field);
        // This searcher information has to exist before the transformer is built, because the
        // transformer takes its id from it.
        searcherInformation = new CustomFieldSearcherInformation(field.getId(), field.getNameKey(),
                Collections.singletonList(customFieldIndexer),
                new AtomicReference<CustomField>(field));

        customFieldRenderer = new BundleNameSearchRenderer(clauseNames, this.getDescriptor(), field,
                customFieldValueProvider, fieldVisibilityManager,bundleService, versionManager, jiraBaseUrls);

        searchInputTransformer = new BundleNameSearchInputTransformer(field, clauseNames,
                 searcherInformation.getId(), customFieldInputHelper, bundleService, versionManager);

        searcherInformation = new CustomFieldSearcherInformation(field.getId(), field.getNameKey(),
                Collections.singletonList(customFieldIndexer),
                new AtomicReference<CustomField>(field));
        
        // Validation, index lookup and value suggestions all receive the same BundleService, so
        // they resolve bundles from one source.
        final BundleNameClauseValidator clauseValidator = new BundleNameClauseValidator(bundleService, jqlOperandResolver);
        
        final BundleNameIndexInfoResolver indexInfoResolver = new BundleNameIndexInfoResolver(bundleService);
        
        final BundleNameClausesQueryFactory clausesQueryFactory = new BundleNameClausesQueryFactory(jqlOperandResolver, indexInfoResolver , field);
        
        final BunleNameClauseContextFactory clauseContextFactory = new BunleNameClauseContextFactory();
        
        BundleNamesClauseValuesGenerator valuesGenerator = new BundleNamesClauseValuesGenerator(bundleService, permissionManager,projectManager, jiraBaseUrls, versionManager);
        // Only the equality operators plus EMPTY are accepted, and clause values are typed as
        // TEXT.
        clauseHandler = new SimpleCustomFieldContextValueGeneratingClauseHandler(clauseValidator,clausesQueryFactory, clauseContextFactory, valuesGenerator, OperatorClasses.EQUALITY_OPERATORS_WITH_EMPTY, JiraDataTypes.TEXT);
    }

    @Override
    public SearcherInformation<CustomField> getSearchInformation()
    {
        // Each getter fails fast with IllegalStateException if init has not yet built its
        // component.
        if (searcherInformation == null)
        {
            throw new IllegalStateException(
                    "Attempt to retrieve SearcherInformation off uninitialised custom field searcher.");
        }
        return searcherInformation;
    }

    @Override
    public SearchInputTransformer getSearchInputTransformer()
    {
        if (searchInputTransformer == null)
        {
            throw new IllegalStateException(
                    "Attempt to retrieve searchInputTransformer off uninitialised custom field searcher.");
        }
        return this.searchInputTransformer;
    }

    @Override
    public SearchRenderer getSearchRenderer()
    {
        if (customFieldRenderer == null)
        {
            throw new IllegalStateException("Attempt to retrieve searchRenderer off uninitialised custom field searcher.");
        }
        return customFieldRenderer;
    }

    @Override
    public CustomFieldSearcherClauseHandler getCustomFieldSearcherClauseHandler()
    {
        if (clauseHandler == null)
        {
            throw new IllegalStateException(
                    "Attempt to retrieve customFieldSearcherClauseHandler off uninitialised custom field searcher.");
        }
        return clauseHandler;
    }

    public LuceneFieldSorter getSortField(CustomField customField)
    {
        // Sorts on the text held in the field's own index field.
        return new TextFieldSorter(customField.getId());
    }

    public String getSortFieldName(CustomField customField)
    {
        // For a field whose id is customfield_10100, the sort field name is
        // sort_customfield_10100.
        return "sort_" + customField.getId();
    }

    @Override
    public StatisticsMapper getStatisticsMapper(CustomField customField)
    {
        // A new mapper and formatter are created on each call, set to JQLOperand.BOTH like the
        // renderer's formatter.
        return new BundleNameStatisticsMapper(customField, bundleService, new BundleNameFormatter(versionManager, jiraBaseUrls, JQLOperand.BOTH));
    }

    @Override
    public void init(SearchableField field)
    {
        // Entry point called by the framework; a field that is not a CustomField fails here with
        // ClassCastException.
        this.initializeSearcher((CustomField) field);

    }
}
