/*
 * Webwork action that also serves as a project tab panel for linking project components to project
 * versions. doDefault shows the mapping page to users with browse permission or project
 * administrators. doInput and doUpdate are XSRF-checked and open only to project administrators,
 * members of the configured configuration-management role, or users who manage at least one
 * component. doUpdate passes the request to handleAdd, which checks the license and the dates,
 * then tries to create one mapping per selected component and version pair. Form values, the last
 * pair handled and the success messages stay in fields that the view reads back through the
 * getters.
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

public class DefineMappingModuleAction extends ProjectAwareWebworkAction implements ProjectTabPanel {

    private static final Logger log = LoggerFactory.getLogger(DefineMappingModuleAction.class);
    private final CmpVersionMappingService cmpVersionMappingService;
    private ApplicationProperties applicationProperties;


    /**
     * Request parameter names of the multi-valued component and version id lists; handleAdd reads
     * them, and isSelectedComponent and isSelectedVersion read them again to re-select options
     * after a failed submit.
     */
    private static final String MAPPING_COMPONENT_ID = "mapping-componentId";
    private static final String MAPPING_VERSION_ID = "mapping-versionId";


    /**
     * Raw form strings that handleAdd stores so the input form can show them again; the JS date
     * strings change only through their setters.
     */
    private String isReleasedAsStr = "";
    private String releaseDateAsStr = "";
    private String releaseDateAsJSStr = "";
    private String startDateAsStr = "";
    private String startDateAsJSStr = "";
    private String description = "";
    /**
     * -1 means no mapping is selected, and getMapping then returns null without calling the
     * service.
     */
    private int mappingId = -1;
    /**
     * Starts from the plugin configuration in the constructor and is replaced in handleAdd by the
     * form checkbox; it decides whether addMapping is told ALWAYS or NEVER.
     */
    private boolean copiedToProjectVersion;
    private String action;

    /**
     * Hold the last component and version handled in handleAdd's loop; each is set to null when
     * the id is unknown or rejected, and both are exposed through getters.
     */
    private com.atlassian.jira.project.version.Version version;
    private ProjectComponent component;
    /**
     * One HTML-escaped message per mapping created during this request.
     */
    private List<String> successfullyMapped = new ArrayList<String>();

    /**
     * Set by init; getHtml needs it, so init must run before any rendering.
     */
    protected TabPanelModuleDescriptor<ProjectTabPanel> descriptor;
    private final FieldVisibilityManager fieldVisibilityManager;
    private final SettingsService settingsService;
    private final LicenseManager licenseManager;
    private final ProjectRoleManager projectRoleManager;
    private final ProjectComponentManager componentManager;
    private final VersionManager versionManager;

    public DefineMappingModuleAction(CmpVersionMappingService cmpVersionMappingService, RESTHelper restHelper, ApplicationProperties applicationProperties, FieldVisibilityManager fieldVisibilityManager, JiraAuthenticationContext authenticationContext, UserPreferencesSupport userPreferencesSupport, SettingsService settingsService, LicenseManager licenseManager, ProjectRoleManager projectRoleManager, ProjectComponentManager componentManager, VersionManager versionManager) {
        super(restHelper, authenticationContext, userPreferencesSupport, licenseManager, settingsService);
        this.cmpVersionMappingService = cmpVersionMappingService;
        this.applicationProperties = applicationProperties;
        this.fieldVisibilityManager = fieldVisibilityManager;
        this.settingsService = settingsService;
        this.licenseManager = licenseManager;
        this.projectRoleManager = projectRoleManager;
        this.componentManager = componentManager;
        this.versionManager = versionManager;

        copiedToProjectVersion = this.getConfiguration().isSynchProjectAndComponentVersions();
    }


    /**
     * Unknown project key gives "displayMappingError"; otherwise the caller needs BROWSE_PROJECTS
     * on the project or must be a project administrator.
     */
    public String doDefault() {
        initRequest();
        Project project = getProject();
        if (project == null) {
            log.error("Unknown project:{}", _projectKey);
            return "displayMappingError";
        }

        if (!hasProjectPermission(ProjectPermissions.BROWSE_PROJECTS, getProject()) && !isAdministratorOfProject() )
            return "permissionviolation";

        return "displayMapping";
    }

    /**
     * The permission test passes for project administrators and configuration-management role
     * members; anyone else needs getAllManagedComponents to return at least one component, which
     * only happens for component leads when leads may manage versions.
     */
    @RequiresXsrfCheck
    public String doInput() {
        initRequest();
        Project project = getProject();
        if (project == null) {
            log.error("Unknown project:{}", _projectKey);
            return "displayMappingError";
        }
        if (!isAdministratorOfProject() && !isCMOfProject() && getAllManagedComponents().size() == 0)
            return "permissionviolation";

        return "input";
    }

    @RequiresXsrfCheck
    public String doUpdate() {
        initRequest();
        Project project = getProject();
        if (project == null) {
            log.error("Unknown project:{}", _projectKey);
            return "displayMappingError";
        }
        if (!isAdministratorOfProject() && !isCMOfProject() && getAllManagedComponents().size() == 0)
            return "permissionviolation";
        // handleAdd answers "displayMapping" on full success, which is turned into
        // returnComplete(); "input" or any other result is returned as is, so the form shows again
        // with its errors.
        String result =  handleAdd(getHttpRequest());
        if ("displayMapping".equals(result))
            return returnComplete();
        return result;
    }

    /**
     * Validates the whole submission and creates the mappings. The license check comes first, and
     * a non-empty message stops everything before any parameter is read. Date or id errors do not
     * stop the loop, so every pair is still checked and reported. A pair that passes is saved at
     * once, so when another pair fails, the saved mappings remain but the result is "input".
     */
    private String handleAdd(HttpServletRequest request) {
        String licenseCheckMessage = licenseManager.getLicenseCheckMessage();
        if (licenseCheckMessage.length() > 0) {
            addError("license-error", licenseCheckMessage);
            return "input";
        }
        // A checked HTML checkbox sends "on"; when it is unchecked the parameter is absent and
        // this is false.
        copiedToProjectVersion = "on".equals(request.getParameter("copiedToProjectVersion"));

        isReleasedAsStr = request.getParameter("mapping-is-released");
        // Only "on" counts as released, with case and surrounding spaces ignored; a missing
        // parameter means not released.
        boolean isReleased = (isReleasedAsStr != null && isReleasedAsStr.trim().toLowerCase(Locale.ENGLISH).equals("on"));
        SimpleDateFormat backendDateFormat = new SimpleDateFormat(PluginConfiguration.BACKEND_DATE_FORMAT);

        releaseDateAsStr = request.getParameter("mapping-release-date");
        Date releaseDate = null;
        boolean releaseDateIsValid = true;
        if (releaseDateAsStr != null && releaseDateAsStr.trim().length() > 0) {
            try {
                releaseDate = backendDateFormat.parse(releaseDateAsStr.trim());
                // Adds 24*60*60*1000/2 = 43,200,000 ms, moving the parsed midnight to noon, so a
                // later shift of under 12 hours either way keeps the same calendar date.
                releaseDate.setTime(releaseDate.getTime() + 24 * 60 * 60 * 1000/2);
            } catch (ParseException e) {
                // A bad date adds a field error that shows the expected picker format and clears
                // the flag, which stops any mapping from being created below.
                releaseDateIsValid = false;
                String dateFormat = applicationProperties.getDefaultBackedString("jira.date.picker.java.format");
                addError("mapping-release-date", getText("com.jalrivia.jira.mapping-invalid-date", releaseDateAsStr, dateFormat));
            }
        }
        startDateAsStr = request.getParameter("mapping-start-date");
        Date startDate = null;
        boolean startDateIsValid = true;
        if (startDateAsStr != null && startDateAsStr.trim().length() > 0) {
            try {
                startDate = backendDateFormat.parse(startDateAsStr.trim());
                startDate.setTime(startDate.getTime() + 24 * 60 * 60 * 1000/2);
            } catch (ParseException e) {
                startDateIsValid = false;
                String dateFormat = applicationProperties.getDefaultBackedString("jira.date.picker.java.format");
                addError("mapping-start-date", getText("com.jalrivia.jira.mapping-invalid-date", startDateAsStr, dateFormat));
            }
        }
        description = request.getParameter("mapping-description");
        String[] versionIdList = request.getParameterValues(MAPPING_VERSION_ID);
        String[] componentIdList = request.getParameterValues(MAPPING_COMPONENT_ID);

        // A missing or empty list only adds a field error; the loop below then creates nothing
        // because it needs both arrays.
        if (versionIdList == null || versionIdList.length == 0) {
            addError(MAPPING_VERSION_ID, getText("com.jalrivia.jira.mapping.invalid-version-name-error", ""));
        }
        if (componentIdList == null || componentIdList.length == 0 ) {
            addError( MAPPING_COMPONENT_ID, getText("com.jalrivia.jira.mapping.invalid-component-name-error", ""));
        }

        Project project = getProject();
        boolean managesAllComponents = isAdministratorOfProject() || isCMOfProject();


        // Each component is paired with each version, so 2 components and 3 versions give 6
        // independent attempts; blank ids in either list add an error for that pair only.
        if (versionIdList != null && componentIdList != null) {
            for (String componentId : componentIdList) {
                for (String versionId : versionIdList) {
                    if (versionId != null && versionId.trim().length() != 0) {
                        if (componentId != null && componentId.trim().length() != 0) {
                            CmpVersionMapping newCmpVersionMapping = new CmpVersionMappingImp();
                            // A non-numeric id makes Long.valueOf throw NumberFormatException out
                            // of this method.
                            component = componentManager.getProjectComponent(Long.valueOf(componentId));
                            // A component is rejected when it belongs to another project, or when
                            // the user is neither administrator nor configuration manager and does
                            // not lead it.
                            if (component != null && (!project.getId().equals(component.getProjectId())
                                    || (!managesAllComponents && !isCurrentUserComponentLeadOf(component.getId())))) {
                                component = null;
                            }
                            if (component == null) {

                                this.addErrorMessage( getText("com.jalrivia.jira.mapping.invalid-component-name-error", ""));
                            }
                            version = versionManager.getVersion(Long.valueOf(versionId));
                            // A version from another project is treated like an unknown id.
                            if (version != null && !project.getId().equals(version.getProjectId())) {
                                version = null;
                            }
                            if ( version == null) {
                                this.addErrorMessage( getText("com.jalrivia.jira.mapping.invalid-version-name-error", ""));
                            }
                            // A mapping is built only when both ends are valid and both dates
                            // parsed; a missing date stays null on the mapping.
                            if ( component != null && version != null && version.getId() != null && releaseDateIsValid && startDateIsValid ) {
                                newCmpVersionMapping.setComponentId(component.getId());
                                newCmpVersionMapping.setVersionId(version.getId());
                                newCmpVersionMapping.setProjectId(project.getId());
                                newCmpVersionMapping.setReleaseDate(releaseDate);
                                newCmpVersionMapping.setStartDate(startDate);
                                newCmpVersionMapping.setReleased(isReleased);
                                newCmpVersionMapping.setArchived(false);
                                newCmpVersionMapping.setDescription(description);
                                // An existing mapping for the same component and version is
                                // reported as a duplicate and not saved again.
                                CmpVersionMapping mapping = cmpVersionMappingService.getMapping(component.getId(), version.getId());
                                if (mapping == null) {
                                    cmpVersionMappingService.addMapping(newCmpVersionMapping, (copiedToProjectVersion) ? CmpVersionMappingService.UPDATE_PROJECT_VERSION.ALWAYS : CmpVersionMappingService.UPDATE_PROJECT_VERSION.NEVER);
                                    // Names are HTML-escaped because the messages are rendered as
                                    // markup.
                                    String text = getText("com.jalrivia.jira.mapping.successfully-mapped", TextUtil.escapeHTML(component.getName()), TextUtil.escapeHTML(version.getName()));
                                    successfullyMapped.add(text);
                                } else
                                    this.addErrorMessage(getText("com.jalrivia.jira.mapping.duplicate-mapping-error", TextUtil.escapeHTML(component.getName()), TextUtil.escapeHTML(version.getName())));
                            }
                        } else
                            this.addErrorMessage( getText("com.jalrivia.jira.mapping.invalid-component-name-error", ""));
                    } else
                        this.addErrorMessage( getText("com.jalrivia.jira.mapping.invalid-version-name-error", ""));


                }
            }
        }
        // Any error collected so far, from any pair or field, returns "input" even if some
        // mappings were saved.
        if (hasAnyErrors()) {
            return "input";
        }
        return "displayMapping";
    }


    /**
     * ArrayUtils.contains returns false when the parameter is absent, so nothing is selected on a
     * first display.
     */
    public boolean isSelectedComponent(long componentId) {
        String[] componentIdArr = getHttpRequest().getParameterValues(MAPPING_COMPONENT_ID);
        return ArrayUtils.contains(componentIdArr, String.valueOf(componentId));
    }

    public boolean isSelectedVersion(long versionId) {
        String[] versionIdArr = getHttpRequest().getParameterValues(MAPPING_VERSION_ID);
        return ArrayUtils.contains(versionIdArr, String.valueOf(versionId));
    }



    /**
     * Project administrators get every component, and so do members of the configured
     * configuration-management role when its id is set and the role exists. Others get only the
     * components whose lead equals their user key, and only when leads may manage versions;
     * otherwise the list is empty. For example, a lead of 1 of 5 components gets a list of 1.
     */
    public List<Component> getAllManagedComponents() {
        ApplicationUser loggedInUser = getLoggedInUser();
        List<Component> allComponents = cmpVersionMappingService.getAllComponents(getProject().getId());
        if (isAdministratorOfProject())
            return allComponents;
        PluginConfiguration configuration = getConfiguration();
        Long cmId = configuration.getConfigurationManagementRoleId();
        if (cmId != null) {
            ProjectRole projectRole = projectRoleManager.getProjectRole(cmId);
            if (projectRole != null) {
                if (projectRoleManager.isUserInProjectRole(loggedInUser, projectRole, getProject()))
                    return allComponents;
            }
        }
        List<Component> managedComponents = new ArrayList<Component>();
        if (configuration.isComponentLeadsAllowedToManageComponentVersion() && loggedInUser != null) {
            for (Component component : allComponents) {
                if (loggedInUser.getKey().equals(component.getLead()))
                    managedComponents.add(component);
            }
        }
        return managedComponents;
    }

    public List<Version> getAllVersions() {
        return cmpVersionMappingService.getAllVersions(getProject().getId(), true, false);
    }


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

    public String getReleasedAsStr() {
        return isReleasedAsStr;
    }

    public void setReleasedAsStr(String releasedAsStr) {
        this.isReleasedAsStr = releasedAsStr;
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
        return licenseManager.getLicenseCheckMessage();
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


    @Override
    public void init(ProjectTabPanelModuleDescriptor projectTabPanelModuleDescriptor) {
        descriptor = projectTabPanelModuleDescriptor;
    }

    @Override
    public String getHtml(BrowseContext ctx) {
        return descriptor.getHtml("view", createVelocityParams(ctx));
    }

    /**
     * Sets this action's project key from the browsed project, then hands the action itself to the
     * template as "action", together with the JavaScript date and date-time picker formats.
     */
    protected Map<String, Object> createVelocityParams(BrowseContext ctx) {
        Map<String, Object> velocityParameters = ctx.createParameterMap();
        final Project project = ctx.getProject();
        setProjectKey(project.getKey());
        velocityParameters.put("dateFormat", applicationProperties.getDefaultBackedString("jira.date.picker.javascript.format"));
        velocityParameters.put("timeFormat", applicationProperties.getDefaultBackedString("jira.date.time.picker.javascript.format"));

        velocityParameters.put("action", this);


        return velocityParameters;
    }

    //We want the tab to be hidden if two fields are hidden : components and fixVersions
    @Override
    public boolean showPanel(BrowseContext ctx) {
        return !fieldVisibilityManager.isFieldHiddenInAllSchemes(ctx.getProject().getId(), "fixVersions", null) || !fieldVisibilityManager.isFieldHiddenInAllSchemes(ctx.getProject().getId(), "components", null);
    }

    /**
     * Applies the user's version filters to every mapping of the project and keeps the service's
     * order.
     */
    public List<CmpVersionMappingImp> getMappingsToBeDisplayed() {

        List<CmpVersionMappingImp> allMappings = cmpVersionMappingService.getAllMappings(getProject().getId());
        List<CmpVersionMappingImp> result = new ArrayList<CmpVersionMappingImp>();
        final UserPreferencesSupport.VersionFilters cbsvVersionFilter = getVersionFilters();
        boolean showArchived = cbsvVersionFilter.showArchived;
        boolean showReleased = cbsvVersionFilter.showReleased;
        boolean showUnReleased = cbsvVersionFilter.showUnReleased;
        for (CmpVersionMappingImp mapping : allMappings) {

            // Archived mappings are dropped unless showArchived is on; mappings that are not
            // archived always pass this test.
            if ((mapping.isArchived() && (mapping.isArchived() != showArchived)))
                continue;
            // For example, an unreleased mapping with showUnReleased off is dropped, whatever the
            // archive filter says.
            if ((mapping.isReleased() && !showReleased) || (!mapping.isReleased() && !showUnReleased)) {
                //skip mappings whose release state is filtered out
                continue;
            }
            result.add(mapping);
        }
        return result;
    }

    public int getMappingId() {
        return mappingId;
    }

    /**
     * Any mappingId other than -1 goes to the service, which may throw NotFoundException.
     */
    public CmpVersionMappingImp getMapping() throws NotFoundException {
        if (mappingId == -1)
            return null;
        return cmpVersionMappingService.getMappingImp(mappingId);
    }

    public void setMappingId(int mappingId) {
        this.mappingId = mappingId;
    }

    /**
     * These two only return a result name; the work happens in the views bound to those names.
     */
    public String doReleaseNotes() {
        return "releaseNotes";
    }


    public String doSynchFromProjectVersions() {
        return "synchFromProjectVersion";
    }

    /**
     * Read from the settings service on each call, so configuration changes are seen without
     * rebuilding the action.
     */
    public PluginConfiguration getConfiguration() {
        return this.settingsService.getPluginConfiguration();
    }

    public boolean isCopiedToProjectVersion() {
        return copiedToProjectVersion;
    }

    /**
     * Returns false when leads may not manage versions or no user is logged in; otherwise compares
     * the user key with the component lead. handleAdd calls it only with the id of a component it
     * has just loaded.
     */
    public boolean isCurrentUserComponentLeadOf(long componentId) {
        if (!getConfiguration().isComponentLeadsAllowedToManageComponentVersion())
            return false;
        ApplicationUser loggedInUser = getLoggedInUser();
        if (loggedInUser == null)
            return false;
        ProjectComponentManager projectComponentManager = ComponentAccessor.getProjectComponentManager();
        ProjectComponent projectComponent = projectComponentManager.getProjectComponent(componentId);
        return loggedInUser.getKey().equals(projectComponent.getLead());

    }
}
