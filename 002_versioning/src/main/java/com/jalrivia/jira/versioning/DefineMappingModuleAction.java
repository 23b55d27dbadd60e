/*
 * Serves the add-mapping form for linking project components to project versions, and also renders
 * the project browse tab that lists those mappings. Each request handler calls initRequest,
 * returns an error view when the project is unknown, checks permissions and then picks a view
 * name. doUpdate hands the request to handleAdd, which validates every submitted component and
 * version pair, creates the new mappings through the mapping service and collects success and
 * error messages. The tab side stores its descriptor in init and renders the "view" template,
 * passing this object as "action" so the template can call getMappingsToBeDisplayed and the other
 * getters. Write access goes to project administrators, members of the configured configuration
 * management role, or leads of the chosen components.
 */
package com.jalrivia.jira.versioning;

import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.bc.project.component.ProjectComponentManager;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.plugin.TabPanelModuleDescriptor;
import com.atlassian.jira.plugin.projectpanel.ProjectTabPanel;
import com.atlassian.jira.plugin.projectpanel.ProjectTabPanelModuleDescriptor;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.browse.BrowseContext;
import com.atlassian.jira.project.version.VersionManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.roles.ProjectRole;
import com.atlassian.jira.security.roles.ProjectRoleManager;
import com.atlassian.jira.security.xsrf.RequiresXsrfCheck;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.web.FieldVisibilityManager;
import com.jalrivia.jira.versioning.licensing.LicenseManager;
import com.jalrivia.jira.versioning.settings.PluginConfiguration;
import com.jalrivia.jira.versioning.settings.SettingsService;
import com.jalrivia.jira.versioning.settings.UserPreferencesSupport;
import com.jalrivia.jira.versioning.util.RESTHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import webwork.util.TextUtil;

/**
 *  This action is designed to handle adding mappings. 
 *  It's also the action handler for showing the component version mapping 
 *  tab on the project browse pages. 
 * 
 */
public class DefineMappingModuleAction extends ProjectAwareWebworkAction implements ProjectTabPanel {
    private static final Logger log = LoggerFactory.getLogger(DefineMappingModuleAction.class);
    /**
     * Request parameter names for the multi-select lists, shared by handleAdd and by
     * isSelectedComponent and isSelectedVersion, so the form must post under exactly these names.
     */
    private static final String MAPPING_COMPONENT_ID = "mapping-componentId";
    private static final String MAPPING_VERSION_ID = "mapping-versionId";
    private final CmpVersionMappingService cmpVersionMappingService;
    private ApplicationProperties applicationProperties;

    /**
     * Form values are kept as raw strings so a re-shown input form can echo what was submitted.
     * The empty-string defaults let a fresh form read them without null checks.
     */
    private String isReleasedAsStr = "";
    private String releaseDateAsStr = "";
    private String releaseDateAsJSStr = "";
    private String startDateAsStr = "";
    private String startDateAsJSStr = "";
    private String description = "";
    /**
     * -1 is the "no mapping selected" sentinel that makes getMapping return null.
     */
    private int mappingId = -1;
    /**
     * Starts from the configured sync setting so a fresh form shows that default. handleAdd
     * replaces it with the submitted checkbox.
     */
    private boolean copiedToProjectVersion;
    private String action;
    /**
     * Hold the last pair examined by handleAdd and are exposed through getVersion and
     * getComponent; either can be null when that pair was rejected.
     */
    private com.atlassian.jira.project.version.Version version;
    private ProjectComponent component;
    /**
     * One HTML-escaped confirmation per mapping created in this request. Only handleAdd fills it.
     */
    private List<String> successfullyMapped = new ArrayList<>();
    /**
     * Set by init and read by getHtml, so getHtml depends on init having run first.
     */
    protected TabPanelModuleDescriptor<ProjectTabPanel> descriptor;
    private final FieldVisibilityManager fieldVisibilityManager;
    private final SettingsService settingsService;
    private final LicenseManager licenseManager;
    private final ProjectRoleManager projectRoleManager;
    private final ProjectComponentManager componentManager;
    private final VersionManager versionManager;

    public DefineMappingModuleAction(CmpVersionMappingService cmpVersionMappingService, RESTHelper helper,
                                     ApplicationProperties applicationProperties, final FieldVisibilityManager fieldVisibilityManager,
                                     final JiraAuthenticationContext authenticationContext, final UserPreferencesSupport userPreferencesSupport,
                                     final SettingsService settingsService, final LicenseManager licenseManager,
                                     final ProjectRoleManager projectRoleManager, final ProjectComponentManager componentManager,
                                     final VersionManager versionManager) {
        super(helper, authenticationContext, userPreferencesSupport, licenseManager, settingsService);
        this.cmpVersionMappingService = cmpVersionMappingService;
        this.applicationProperties = applicationProperties;
        this.fieldVisibilityManager = fieldVisibilityManager;
        this.settingsService = settingsService;
        this.licenseManager = licenseManager;
        this.projectRoleManager = projectRoleManager;
        this.componentManager = componentManager;
        this.versionManager = versionManager;
        // getConfiguration reads settingsService, so this line must stay after that field is
        // assigned.
        this.copiedToProjectVersion = getConfiguration().isSynchProjectAndComponentVersions();
    }

    /**
     * Display an existing component to version mapping
     * @return displayMapping, displayMappingError or permissionviolation
     */
    public String doDefault() {
        initRequest();
        // With no resolvable project the handler logs the requested key and shows the error view
        // without checking permissions.
        if (getProject() == null) {
            log.error("Unknown project:{}", _projectKey);
            return "displayMappingError";
        } else if (hasProjectPermission(ProjectPermissions.BROWSE_PROJECTS, getProject()) || isAdministratorOfProject()) {
            return "displayMapping";
        }

        return "permissionviolation";
    }
    

    /**
     * Display the add mapping input form
     * @return input, displayMappingError or permissionviolation
     */
    @RequiresXsrfCheck
    public String doInput() {
        initRequest();
        if (getProject() == null) {
            log.error("Unknown project:{}", _projectKey);
            return "displayMappingError";
        }

        // getAllManagedComponents already returns every component for administrators and
        // configuration managers. The size check therefore admits component leads who lead at
        // least one component, when the settings allow leads to manage versions.
        if (isAdministratorOfProject() || isCMOfProject() || (getAllManagedComponents().size() > 0)) {
            return "input";
        }

        return "permissionviolation";
    }

    /**
     * Adds the submitted mappings
     * @return the completion result, or input if there are errors (including license errors)
     */
    @RequiresXsrfCheck
    public String doUpdate() {
        initRequest();
        if (getProject() == null) {
            log.error("Unknown project:{}", _projectKey);
            return "displayMappingError";
        }

        if (isAdministratorOfProject() || isCMOfProject() || (getAllManagedComponents().size() > 0)) {
            // handleAdd returns "displayMapping" on success, which becomes the completion result.
            // Any other value, such as "input" with errors, is returned unchanged.
            final String handleAddResult = handleAdd(getHttpRequest());
            if ("displayMapping".equals(handleAddResult)) {
                return returnComplete();
            } else {
                return handleAddResult;
            }
        } else {
            return "permissionviolation";
        }
    }

    private String handleAdd(HttpServletRequest request) {
        // The license check runs first. A non-empty status message blocks the whole add before any
        // parameter is read.
        final String licenseStatusMessage = licenseManager.getLicenseStatusMessage();
        if (licenseStatusMessage.length() > 0) {
            addError("license-error", licenseStatusMessage);
            return "input";
        }

        // A checked box posts "on" when it has no value attribute, and an unchecked box posts
        // nothing, so absence means false here and overrides the configured default.
        copiedToProjectVersion = "on".equals(request.getParameter("copiedToProjectVersion"));
        isReleasedAsStr = request.getParameter("mapping-is-released");
        // The check is null-safe and ignores case and surrounding spaces, so " ON " counts as
        // released and a missing parameter does not.
        boolean isReleased = isReleasedAsStr != null && isReleasedAsStr.trim().toLowerCase(Locale.ENGLISH).equals("on");
        // A new formatter is created on each call, so no instance is shared between requests.
        SimpleDateFormat dateFormat = new SimpleDateFormat(PluginConfiguration.BACKEND_DATE_FORMAT);

        Date releaseDate = null;
        releaseDateAsStr = request.getParameter("mapping-release-date");
        boolean dateParseSuccessful = true;
        // A missing or blank release date leaves releaseDate null and is not an error.
        if (releaseDateAsStr != null && releaseDateAsStr.trim().length() > 0) {
            try {
                releaseDate = dateFormat.parse(releaseDateAsStr.trim());
                // move the parsed date to midday
                releaseDate.setTime(releaseDate.getTime() + (12 * 60 * 60 * 1000));
            } catch (ParseException e) {
                // A bad date does not return at once. The flag lets both dates be reported, still
                // lets component and version errors be collected, and later stops every pair from
                // being saved.
                dateParseSuccessful = false;
                String dateFormatStr = applicationProperties.getDefaultBackedString("jira.date.picker.java.format");
                // The error shows the rejected text together with the configured date picker Java
                // format.
                addError("mapping-release-date", getText("com.jalrivia.jira.mapping-invalid-date", releaseDateAsStr, dateFormatStr));
            }
        }

        // Parsed in the same way as the release date, with the same midday shift and the same
        // shared failure flag.
        Date startDate = null;
        startDateAsStr = request.getParameter("mapping-start-date");
        if (startDateAsStr != null && startDateAsStr.trim().length() > 0) {
            try {
                startDate = dateFormat.parse(startDateAsStr.trim());
                // move the parsed date to midday
                startDate.setTime(startDate.getTime() + (12 * 60 * 60 * 1000));
            } catch (ParseException e) {
                dateParseSuccessful = false;
                String dateFormatStr = applicationProperties.getDefaultBackedString("jira.date.picker.java.format");
                addError("mapping-start-date", getText("com.jalrivia.jira.mapping-invalid-date", startDateAsStr, dateFormatStr));
            }
        }

        description = request.getParameter("mapping-description");

        // getParameterValues returns every selected id, or null when the field was not posted at
        // all.
        String[] versionIds = request.getParameterValues(MAPPING_VERSION_ID);
        String[] componentIds = request.getParameterValues(MAPPING_COMPONENT_ID);

        // Missing lists only record field errors and processing continues. The pair loop below
        // then does nothing, because it needs both arrays.
        if (versionIds == null || versionIds.length == 0) {
            addError(MAPPING_VERSION_ID, getText("com.jalrivia.jira.mapping.invalid-version-name-error", ""));
        }
        if (componentIds == null || componentIds.length == 0) {
            addError(MAPPING_COMPONENT_ID, getText("com.jalrivia.jira.mapping.invalid-component-name-error", ""));
        }
        Project project = getProject();

        // Every component is paired with every version: 2 components and 3 versions give 6
        // attempts. Each pair is validated on its own, so one bad pair does not stop the rest.
        if (versionIds != null && componentIds != null) {
            for (String componentId : componentIds) {
                for (String versionId : versionIds) {
                    // A blank id inside the list adds a message and skips only that pair.
                    if (versionId == null || versionId.trim().length() == 0) {
                        addErrorMessage(getText("com.jalrivia.jira.mapping.invalid-version-name-error", ""));
                        continue;
                    }
                    if (componentId == null || componentId.trim().length() == 0) {
                        addErrorMessage(getText("com.jalrivia.jira.mapping.invalid-component-name-error", ""));
                        continue;
                    }

                    CmpVersionMapping mapping = new CmpVersionMappingImp();
                    component = componentManager.getProjectComponent(Long.valueOf(componentId));
                    // A component from another project, or one the user may not manage, is treated
                    // as not found and gives the same message as an unknown id.
                    if (component != null && !isManagedComponentOfProject(component, project)) {
                        component = null;
                    }
                    if (component == null) {
                        addErrorMessage(getText("com.jalrivia.jira.mapping.invalid-component-name-error", ""));
                    }

                    version = versionManager.getVersion(Long.valueOf(versionId));
                    // Versions must belong to the current project, and a foreign version is
                    // rejected like an unknown one.
                    if (version != null && !project.getId().equals(version.getProjectId())) {
                        version = null;
                    }
                    if (version == null) {
                        addErrorMessage(getText("com.jalrivia.jira.mapping.invalid-version-name-error", ""));
                    }

                    // The pair is skipped when either lookup failed or any date failed to parse.
                    // Its messages were already recorded above.
                    if (component == null || version == null || version.getId() == null || !dateParseSuccessful) {
                        continue;
                    }
                    mapping.setComponentId(component.getId());
                    mapping.setVersionId(version.getId());
                    mapping.setProjectId(project.getId());
                    mapping.setReleaseDate(releaseDate);
                    mapping.setStartDate(startDate);
                    mapping.setReleased(isReleased);
                    mapping.setArchived(false);
                    mapping.setDescription(description);
                    // Mappings are unique per component and version. An existing pair is reported
                    // as a duplicate and left unchanged.
                    if (cmpVersionMappingService.getMapping(component.getId(), version.getId()) == null) {
                        // The checkbox picks whether the service always or never updates the
                        // project version along with the mapping.
                        cmpVersionMappingService.addMapping(mapping, copiedToProjectVersion ? CmpVersionMappingService.UPDATE_PROJECT_VERSION.ALWAYS : CmpVersionMappingService.UPDATE_PROJECT_VERSION.NEVER);
                        // Names are HTML-escaped because these messages are rendered as markup.
                        String doneText = getText("com.jalrivia.jira.mapping.successfully-mapped", TextUtil.escapeHTML(component.getName()), TextUtil.escapeHTML(version.getName()));
                        successfullyMapped.add(doneText);
                    } else {
                        addErrorMessage(getText("com.jalrivia.jira.mapping.duplicate-mapping-error", TextUtil.escapeHTML(component.getName()), TextUtil.escapeHTML(version.getName())));
                        continue;
                    }

                }
            }
        }

        // One error anywhere sends the user back to the input form. Mappings already added in this
        // request stay added and are listed in successfullyMapped.
        if (hasAnyErrors()) {
            return "input";
        }
        return "displayMapping";
    }

    /**
     * Project membership is checked first, so even an administrator cannot map a component from
     * another project.
     */
    private boolean isManagedComponentOfProject(ProjectComponent projectComponent, Project project) {
        if (!project.getId().equals(projectComponent.getProjectId())) {
            return false;
        }
        return isAdministratorOfProject() || isCMOfProject() || isCurrentUserComponentLeadOf(projectComponent.getId());
    }

    public boolean isSelectedComponent(long componentId) {
        String[] parameterValues = getHttpRequest().getParameterValues(MAPPING_COMPONENT_ID);
        // The submitted ids are compared as strings: id 10001 matches "10001". A field that was
        // not posted gives a null array, and ArrayUtils.contains returns false for it.
        return ArrayUtils.contains(parameterValues, String.valueOf(componentId));
    }

    public boolean isSelectedVersion(long versionId) {
        String[] parameterValues = getHttpRequest().getParameterValues(MAPPING_VERSION_ID);
        return ArrayUtils.contains(parameterValues, String.valueOf(versionId));
    }

    /**
     * Get all components that are managed by the current user. 
     * If the user is an administrator of the project or has the configuration manager
     * role specified in the settings, the current user has access to all components. 
     * If component leads are allowed to manage component versions in the settings, 
     * the components led by the current user are returned. 
     * Otherwise this method will return an empty list. 
     * 
     * @return all managed components
     */
    public List<Component> getAllManagedComponents() {
        // The user may be null when nobody is logged in. getProject must be non-null here, which
        // the request handlers check first.
        final ApplicationUser user = getLoggedInUser();
        final List<Component> allComponents = this.cmpVersionMappingService.getAllComponents(getProject().getId());

        // Administrators get every component without any role lookup.
        if (isAdministratorOfProject()) {
            return allComponents;
        }

        PluginConfiguration configuration = getConfiguration();
        // A null role id means no configuration management role is configured, so this branch is
        // skipped.
        Long configurationManagementRoleId = configuration.getConfigurationManagementRoleId();
        if (configurationManagementRoleId != null) {
            ProjectRole role = projectRoleManager.getProjectRole(configurationManagementRoleId);
            // A configured role that no longer resolves is ignored, and the method falls through
            // to the component lead rule.
            if (role != null && projectRoleManager.isUserInProjectRole(user, role, this.getProject())) {
                return allComponents;
            }
        }

        List<Component> componentsToBeReturned = new ArrayList<>();
        // Component leads are matched by user key against each component's lead value. With the
        // lead option off, or no user, the result is an empty list.
        if (configuration.isComponentLeadsAllowedToManageComponentVersion() && user != null) {
            for (Component component : allComponents) {
                if (user.getKey().equals(component.getLead())) {
                    componentsToBeReturned.add(component);
                }
            }
        }
        return componentsToBeReturned;
    }

    /**
     * @return the versions for the current project 
     */
    public List<Version> getAllVersions() {
        return this.cmpVersionMappingService.getAllVersions(getProject().getId(), true, false);
    }

    ////////// Getters and setters /////////////

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public com.atlassian.jira.project.version.Version getVersion() {
        return version;
    }

    public ProjectComponent getComponent() {
        return component;
    }

    /**
     * Holds the raw checkbox parameter once handleAdd has run, which is null when the box was
     * unchecked.
     */
    public String getReleasedAsStr() {
        return isReleasedAsStr;
    }

    public void setReleasedAsStr(String released) {
        isReleasedAsStr = released;
    }

    public String getReleaseDateAsJSStr() {
        return releaseDateAsJSStr;
    }

    public void setReleaseDateAsJSStr(String releaseDateAsJSStr) {
        this.releaseDateAsJSStr = releaseDateAsJSStr;
    }

    public String getReleaseDateAsStr() {
        return releaseDateAsStr;
    }

    public void setReleaseDateAsStr(String releaseDateAsStr) {
        this.releaseDateAsStr = releaseDateAsStr;
    }

    public String getStartDateAsStr() {
        return startDateAsStr;
    }

    public void setStartDateAsStr(String startDateAsStr) {
        this.startDateAsStr = startDateAsStr;
    }

    public String getStartDateAsJSStr() {
        return startDateAsJSStr;
    }

    public void setStartDateAsJSStr(String startDateAsJSStr) {
        this.startDateAsJSStr = startDateAsJSStr;
    }

    public int getMajorVersion() {
        return cmpVersionMappingService.getMajorVersion();
    }

    public int getMinorVersion() {
        return cmpVersionMappingService.getMinorVersion();
    }

    @Override
    public String getLicenseCheckMessage() {
        // Returns the same status message that handleAdd uses to block adding.
        return licenseManager.getLicenseStatusMessage();
    }

    public List<String> getSuccessfullyMapped() {
        return successfullyMapped;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }


    ////// Tab methods //////

    @Override
    public void init(final ProjectTabPanelModuleDescriptor descriptor) {
        this.descriptor = descriptor;
    }

    @Override
    public String getHtml(final BrowseContext browseContext) {
        return descriptor.getHtml("view", createVelocityParams(browseContext));
    }

    protected Map<String, Object> createVelocityParams(final BrowseContext context) {
        final Map<String, Object> params = context.createParameterMap();
        // The project key is set from the browse context because the template reaches this object
        // through the "action" entry and calls its project-based getters.
        this.setProjectKey(context.getProject().getKey());

        // The Jira date and time picker formats are passed on for the client-side pickers.
        params.put("dateFormat", applicationProperties.getDefaultBackedString("jira.date.picker.javascript.format"));
        params.put("timeFormat", applicationProperties.getDefaultBackedString("jira.date.time.picker.javascript.format"));
        params.put("action", this);
        return params;
    }

    @Override
    public boolean showPanel(final BrowseContext context) {
        // The tab is hidden only when both fixVersions and components are hidden in every field
        // configuration scheme. The availability condition class uses the same rule.
        return (!fieldVisibilityManager.isFieldHiddenInAllSchemes(context.getProject().getId(), "fixVersions", null) || !fieldVisibilityManager.isFieldHiddenInAllSchemes(context.getProject().getId(), "components", null));
    }


    /**
     * Filter mappings by archived, not released...
     */
    public List<CmpVersionMappingImp> getMappingsToBeDisplayed() {
        final List<CmpVersionMappingImp> allMappings = this.cmpVersionMappingService.getAllMappings(getProject().getId());
        List<CmpVersionMappingImp> mappingsToBeDisplayed = new ArrayList<>();
        final UserPreferencesSupport.VersionFilters versionFilters = getVersionFilters();
        boolean includeArchived = versionFilters.showArchived;
        boolean includeReleased = versionFilters.showReleased;
        boolean includeUnReleased = versionFilters.showUnReleased;

        for (CmpVersionMappingImp mapping : allMappings) {
            // An archived mapping is dropped unless archived mappings are included. A non-archived
            // mapping always passes this test.
            if (mapping.isArchived() && (mapping.isArchived() != includeArchived)) {
                continue;
            }
            // Released and unreleased mappings are filtered separately. For example, with
            // showReleased off and showUnReleased on, only unreleased mappings remain.
            if ((mapping.isReleased() && !includeReleased) || (!mapping.isReleased() && !includeUnReleased)) {
                continue;
            }
            mappingsToBeDisplayed.add(mapping);
        }
        return mappingsToBeDisplayed;
    }

    public int getMappingId() {
        return mappingId;
    }

    public CmpVersionMappingImp getMapping() {
        // -1 stands for "no mapping chosen", so the service is not queried.
        if (mappingId == -1) {
            return null;
        }

        return cmpVersionMappingService.getMappingImp(mappingId);
    }

    public void setMappingId(int mappingId) {
        this.mappingId = mappingId;
    }

    /**
     * Only selects the release notes view, with no checks of its own.
     */
    public String doReleaseNotes() {
        return "releaseNotes";
    }

    /**
     * Only selects the view for syncing from project versions.
     */
    public String doSynchFromProjectVersions() {
        return "synchFromProjectVersion";
    }

    public PluginConfiguration getConfiguration() {
        return settingsService.getPluginConfiguration();
    }

    public boolean isCopiedToProjectVersion() {
        return copiedToProjectVersion;
    }

    public boolean isCurrentUserComponentLeadOf(long componentId) {
        // Returns false when the settings do not let leads manage versions, or when nobody is
        // logged in.
        if (!getConfiguration().isComponentLeadsAllowedToManageComponentVersion()) {
            return false;
        }

        ApplicationUser user = getLoggedInUser();
        if (user == null) {
            return false;
        }

        ProjectComponentManager cmpManager = ComponentAccessor.getProjectComponentManager();
        ProjectComponent c = cmpManager.getProjectComponent(componentId);

        // Compares the user key with the lead of the component looked up by id.
        return user.getKey().equals(c.getLead());
    }
}
