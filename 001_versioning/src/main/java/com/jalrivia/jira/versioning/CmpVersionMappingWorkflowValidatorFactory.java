/*
 * Supplies the form values for configuring the version validator in the workflow editor, and
 * converts the submitted form into the descriptor arguments that
 * CmpVersionMappingWorkflowValidator reads. A new validator starts as an affects-version check
 * with no status check. Edit and view both read back the stored arguments, and view also reports
 * whether the plugin's invalid-version rule is switched on.
 */
package com.jalrivia.jira.versioning;

import com.atlassian.jira.plugin.workflow.AbstractWorkflowPluginFactory;
import com.atlassian.jira.plugin.workflow.WorkflowPluginValidatorFactory;
import com.jalrivia.jira.versioning.settings.PluginConfiguration;
import com.jalrivia.jira.versioning.settings.SettingsService;
import com.opensymphony.workflow.loader.AbstractDescriptor;
import com.opensymphony.workflow.loader.ValidatorDescriptor;

import java.util.HashMap;
import java.util.Map;

public class CmpVersionMappingWorkflowValidatorFactory extends AbstractWorkflowPluginFactory implements WorkflowPluginValidatorFactory
{
    /**
     * These keys must match the literal argument names read in
     * CmpVersionMappingWorkflowValidator.validate.
     */
    static final String FIELD_VERSION_TYPE = "versionType";
    static final String FIELD_STATUS_CHECK = "versionStatusCheck";
    /**
     * Template flag telling whether the plugin setting that enables the validator is on.
     */
    private static final String IS_ACTIVE = "isActive";

    private CmpVersionMappingService cmpVersionMappingService;
    private final SettingsService settingsService;


    public CmpVersionMappingWorkflowValidatorFactory(CmpVersionMappingService cmpVersionMappingService, SettingsService settingsService)
    {
        this.cmpVersionMappingService = cmpVersionMappingService;
        this.settingsService = settingsService;
    }

    @Override
    protected void getVelocityParamsForInput(Map<String, Object> velocityParams)
    {
        velocityParams.put(FIELD_VERSION_TYPE, "affects");
        velocityParams.put(FIELD_STATUS_CHECK, false);
    }

    @Override
    protected void getVelocityParamsForEdit(Map<String, Object> velocityParams, AbstractDescriptor descriptor)
    {
        // Editing shows the stored values, so it reuses the view parameters.
        getVelocityParamsForView(velocityParams, descriptor);
    }

    @Override
    protected void getVelocityParamsForView(Map<String, Object> velocityParams, AbstractDescriptor descriptor)
    {
        if (!(descriptor instanceof ValidatorDescriptor))
        {
            throw new IllegalArgumentException("Descriptor must be a ValidatorDescriptor.");
        }

        final ValidatorDescriptor validatorDescriptor = (ValidatorDescriptor) descriptor;
        velocityParams.put(FIELD_VERSION_TYPE, validatorDescriptor.getArgs().get(FIELD_VERSION_TYPE));
        // Turns the stored text back into a boolean the same way the validator does.
        velocityParams.put(FIELD_STATUS_CHECK, "true".equals(validatorDescriptor.getArgs().get(FIELD_STATUS_CHECK)));

        if (cmpVersionMappingService != null)
        {
            PluginConfiguration pluginConfiguration = settingsService.getPluginConfiguration();
            velocityParams.put(IS_ACTIVE, pluginConfiguration.isDoNotAllowInvalidVersions());
        }
        else
        {
            // Without the mapping service, the template is told the check is inactive.
            velocityParams.put(IS_ACTIVE, false);
        }
    }

    @Override
    public Map<String, Object> getDescriptorParams(Map<String, Object> validatorParams)
    {
        String versionType = extractSingleParam(validatorParams, FIELD_VERSION_TYPE);
        // The presence of the key alone means checked, because an unticked checkbox is not
        // submitted; the value itself is never inspected.
        boolean versionStatusCheck = validatorParams.containsKey(FIELD_STATUS_CHECK);

        Map<String, Object> parameters = new HashMap<String, Object>();
        parameters.put(FIELD_VERSION_TYPE, versionType);
        parameters.put(FIELD_STATUS_CHECK, versionStatusCheck);

        return parameters;
    }
}
