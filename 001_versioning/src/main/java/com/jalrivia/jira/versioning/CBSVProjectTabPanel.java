/*
 * Renders a project tab that lists the project's component-to-version mappings. Jira calls
 * showPanel to decide whether the tab appears, then createVelocityParams. That method records the
 * project key for the current thread and puts the panel itself into the template as "action". The
 * template then calls back into getAllMappings, isReadonly, getText and getLicenseCheckMessage.
 * getProject, and the methods built on it, rely on createVelocityParams having already run on the
 * same thread.
 */
package com.jalrivia.jira.versioning;

import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.plugin.projectpanel.impl.AbstractProjectTabPanel;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.project.browse.BrowseContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.web.FieldVisibilityManager;
import com.atlassian.sal.api.message.I18nResolver;
import com.jalrivia.jira.versioning.licensing.LicenseManager;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public class CBSVProjectTabPanel extends AbstractProjectTabPanel
{
	/**
	 * Key of the project being rendered, kept per thread so that the no-argument getters called
	 * from the template resolve the project of the request that set it.
	 */
	private ThreadLocal<String> threadLocalProjectKey = new ThreadLocal<String>();
	
	private final CmpVersionMappingService cmpVersionMappingService;
	private final FieldVisibilityManager fieldVisibilityManager;
	private final I18nResolver i18nResolver;
	private final ProjectManager projectManager;
	private final ApplicationProperties applicationProperties;
	private final LicenseManager licenseManager;
	

	public CBSVProjectTabPanel(CmpVersionMappingService cmpVersionMappingService, FieldVisibilityManager fieldVisibilityManager, I18nResolver i18nResolver, ProjectManager projectManager, ApplicationProperties applicationProperties, LicenseManager licenseManager)
	{
	  this.cmpVersionMappingService = cmpVersionMappingService;
	  this.fieldVisibilityManager = fieldVisibilityManager;
	  this.i18nResolver = i18nResolver;
	  this.projectManager = projectManager;
	  this.applicationProperties = applicationProperties;
	  this.licenseManager = licenseManager;
	}
	
	@Override
	public boolean showPanel(BrowseContext ctx)
	{
		// Shows the tab if either the fixVersions field or the components field is visible in at
		// least one scheme for the project; the tab is hidden only when both are hidden
		// everywhere.
		return !fieldVisibilityManager.isFieldHiddenInAllSchemes(ctx.getProject().getId(), "fixVersions", null) || !fieldVisibilityManager.isFieldHiddenInAllSchemes(ctx.getProject().getId(), "components", null);
	}

	@SuppressWarnings("PMD.SignatureDeclareThrowsException")
	protected Map<String, Object> createVelocityParams(BrowseContext ctx)
	{
      Map<String, Object> velocityParams = super.createVelocityParams(ctx);
      Project project = ctx.getProject();
      // Must be set before the template runs, because getProjectKey, getProject, isReadonly and
      // getAllMappings all read it back.
      threadLocalProjectKey.set(project.getKey());
      velocityParams.put("dateFormat", applicationProperties.getDefaultBackedString("jira.date.picker.javascript.format"));
      velocityParams.put("timeFormat", applicationProperties.getDefaultBackedString("jira.date.time.picker.javascript.format"));
      // Lets the template call this panel's public methods directly.
      velocityParams.put("action", this);
      return velocityParams;
	}
	    
    public String getLicenseCheckMessage() {
        return licenseManager.getLicenseCheckMessage();
    }
	    
    public String getText(String msg, Serializable... params) {
    	return i18nResolver.getText(msg, params);
    }
    
	public boolean isReadonly()
	{
		Project project = getProject();
		ApplicationUser loggedInUser = authenticationContext.getLoggedInUser();
		// The view is read-only unless the logged-in user has project administration or the
		// permission checked by hasCMPermission; authenticationContext is inherited from the
		// superclass.
		return !cmpVersionMappingService.hasAdministerProjectPermission(project, loggedInUser)
				&& !cmpVersionMappingService.hasCMPermission(project, loggedInUser);
	}

	public String getProjectKey() {
		return threadLocalProjectKey.get();
	}
	
	public Project getProject() {
		return projectManager.getProjectByCurrentKey(getProjectKey());
	}

	public List<CmpVersionMappingImp> getAllMappings() {
		return cmpVersionMappingService.getAllMappings(getProject().getId());
	}

}
