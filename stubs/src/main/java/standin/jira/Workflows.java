// Stand-in Jira: what Jira's workflow designer and a workflow transition do with a plug-in's workflow validator module.
// The designer asks the module's factory for the velocity parameters of a resource (AbstractWorkflowPluginFactory's
// getVelocityParams: "input-parameters", "edit-parameters" or "view") and renders the resource with them; on saving
// the form it stores getDescriptorParams(form) as the validator's arguments, each as a string (as the workflow XML
// keeps them). On a transition Jira calls validate(transientVars with the issue, the stored arguments, null).
package standin.jira;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.plugin.workflow.AbstractWorkflowPluginFactory;
import com.atlassian.jira.plugin.workflow.WorkflowPluginValidatorFactory;
import com.atlassian.jira.user.ApplicationUser;
import com.opensymphony.workflow.InvalidInputException;
import com.opensymphony.workflow.Validator;
import com.opensymphony.workflow.loader.AbstractDescriptor;
import com.opensymphony.workflow.loader.ValidatorDescriptor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import standin.Host;
import standin.Modules;
import standin.web.PluginModuleDescriptor;

public final class Workflows {
    private Workflows() { }

    /** The factory's velocity parameters for a resource of its module ("input-parameters", "edit-parameters", "view"). */
    public static Map<String, Object> velocityParams(Object factory, String resourceName, AbstractDescriptor descriptor) {
        Map<String, Object> params = new HashMap<>();
        switch (resourceName) {
            case "input-parameters": call(factory, "getVelocityParamsForInput", new Class<?>[] {Map.class}, params); break;
            case "edit-parameters": call(factory, "getVelocityParamsForEdit", new Class<?>[] {Map.class, AbstractDescriptor.class}, params, descriptor); break;
            case "view": call(factory, "getVelocityParamsForView", new Class<?>[] {Map.class, AbstractDescriptor.class}, params, descriptor); break;
            default: throw new IllegalArgumentException("no workflow module resource " + resourceName);
        }
        return params;
    }

    /** A resource of the factory's module rendered with the factory's velocity parameters. */
    public static String html(Object factory, String resourceName, AbstractDescriptor descriptor) {
        PluginModuleDescriptor module = (PluginModuleDescriptor) Modules.descriptorOf(factory);
        return module.getHtml(resourceName, velocityParams(factory, resourceName, descriptor));
    }

    /** The validator descriptor the designer saves for these form parameters (values: String or String[]). */
    public static ValidatorDescriptor save(WorkflowPluginValidatorFactory factory, Map<String, Object> form) {
        ValidatorDescriptor descriptor = new ValidatorDescriptor();
        for (Map.Entry<String, Object> arg : factory.getDescriptorParams(form).entrySet())
            descriptor.getArgs().put(arg.getKey(), arg.getValue() == null ? null : String.valueOf(arg.getValue()));
        return descriptor;
    }

    /** A transition of the issue (as the user changed it on the transition screen) by this user, through the validator. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static void transition(Validator validator, ValidatorDescriptor descriptor, Issue issue, ApplicationUser user) throws InvalidInputException {
        Map transientVars = new HashMap();
        transientVars.put("issue", issue);
        Object previous = Host.user();
        Host.setUser(user);
        try {
            validator.validate(transientVars, new HashMap(descriptor.getArgs()), null);
        } finally {
            Host.setUser(previous);
        }
    }

    private static void call(Object factory, String name, Class<?>[] types, Object... args) {
        try {
            Method m = AbstractWorkflowPluginFactory.class.getDeclaredMethod(name, types);
            m.setAccessible(true);
            m.invoke(factory, args);
        } catch (InvocationTargetException e) {
            Throwable c = e.getCause();
            if (c instanceof RuntimeException) throw (RuntimeException) c;
            if (c instanceof Error) throw (Error) c;
            throw new IllegalStateException(c);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
