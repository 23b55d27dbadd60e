/*
 * Configures CmpVersionMappingWorkflowValidator in the workflow editor. The input screen gets
 * defaults. The edit and view screens get the values stored in the validator descriptor, plus
 * whether the global setting is active. getDescriptorParams turns the submitted form into the
 * versionType and versionStatusCheck arguments that the validator reads during a transition.
 */
package com.jalrivia.jira.versioning;

import com.atlassian.jira.plugin.workflow.AbstractWorkflowPluginFactory;
import com.atlassian.jira.plugin.workflow.WorkflowPluginValidatorFactory;
import com.jalrivia.jira.versioning.settings.SettingsService;
import com.opensymphony.workflow.loader.AbstractDescriptor;
import com.opensymphony.workflow.loader.ValidatorDescriptor;

import java.util.HashMap;
import java.util.Map;

public class CmpVersionMappingWorkflowValidatorFactory extends AbstractWorkflowPluginFactory
        implements WorkflowPluginValidatorFactory {

    /**
     * Package-visible so the two keys stay identical to the argument names the validator reads.
     */
    static final String VERSION_TYPE_KEY = "versionType";
    static final String VERSION_STATUS_CHECK_KEY = "versionStatusCheck";
    /**
     * Tells the screen whether the plugin setting that activates the validator is on.
     */
    private static final String IS_ACTIVE_KEY = "isActive";

    private CmpVersionMappingService versionMappingService;
    private final SettingsService settingsService;

    public CmpVersionMappingWorkflowValidatorFactory(CmpVersionMappingService versionMappingService, SettingsService settingsService) {
        super();
        this.versionMappingService = versionMappingService;
        this.settingsService = settingsService;
    }


    @Override
    protected void getVelocityParamsForInput(Map<String, Object> velocityParams) {
        // Defaults for a newly added validator: check affects versions, with no release check.
        velocityParams.put(VERSION_TYPE_KEY, "affects");
        velocityParams.put(VERSION_STATUS_CHECK_KEY, false);
     }


    @Override
    protected void getVelocityParamsForEdit(Map<String, Object> velocityParams, AbstractDescriptor descriptor) {
        // Edit shows the same stored values as view.
        getVelocityParamsForView(velocityParams, descriptor);
    }

    @Override
    protected void getVelocityParamsForView(Map<String, Object> velocityParams, AbstractDescriptor descriptor) {
        // Only validator descriptors carry the arguments read below; anything else is rejected.
        if (!(descriptor instanceof ValidatorDescriptor)) {
            throw new IllegalArgumentException("Descriptor must be a ValidatorDescriptor.");
        }

        ValidatorDescriptor validatorDescriptor = (ValidatorDescriptor) descriptor;
        velocityParams.put(VERSION_TYPE_KEY, validatorDescriptor.getArgs().get(VERSION_TYPE_KEY));
        // The stored argument counts as on only when it equals the string "true"; missing or other
        // values show as off.
        velocityParams.put(VERSION_STATUS_CHECK_KEY, "true".equals(validatorDescriptor.getArgs().get(VERSION_STATUS_CHECK_KEY)));
        // isActive is read from the settings only when the mapping service was injected; otherwise
        // it is shown as false.
        if (versionMappingService != null) {         
            velocityParams.put(IS_ACTIVE_KEY, settingsService.getPluginConfiguration().isDoNotAllowInvalidVersions());
        } else {
            velocityParams.put(IS_ACTIVE_KEY, false);
        }
    }

    @Override
    public Map<String, Object> getDescriptorParams(Map<String, Object> param) {
    	String versionType = this.extractSingleParam(param, VERSION_TYPE_KEY);
    	// A checkbox is submitted only when ticked, so the key's presence alone means true,
    	// whatever its value.
    	boolean doReleaseCheck = param.containsKey(VERSION_STATUS_CHECK_KEY);
        Map<String, Object> componentVersionMappingMap = new HashMap<String, Object>();
    	componentVersionMappingMap.put( VERSION_TYPE_KEY, versionType);
        componentVersionMappingMap.put( VERSION_STATUS_CHECK_KEY, doReleaseCheck);
        return componentVersionMappingMap;
    }
}
