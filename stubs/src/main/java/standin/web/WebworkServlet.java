// Stand-in Jira: WebWork 1 dispatch of /secure/<Alias>[!command].jspa. Creates the action per request, sets the
// request parameters through its setters, calls execute() (which runs do<Command>() for "!command", as WebWork's
// ActionSupport does) and answers the redirect it recorded or renders the view mapped to its result. A failure renders
// the "error" view with its message (404 when the failure is a NotFoundException, else 500).
package standin.web;

import com.atlassian.jira.permission.GlobalPermissionKey;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.GlobalPermissionManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.web.action.JiraWebActionSupport;
import com.atlassian.plugin.web.ContextProvider;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.apache.velocity.exception.MethodInvocationException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import standin.Host;
import standin.PluginContainer;

public class WebworkServlet extends HttpServlet {
    /** Request attributes: the command of "Alias!command.jspa", and the redirect an action asked for. */
    public static final String COMMAND = "standin.webwork.command";
    public static final String REDIRECT = "standin.webwork.redirect";
    private static final Logger log = LoggerFactory.getLogger(WebworkServlet.class);

    private final PluginContainer plugin;

    public WebworkServlet(PluginContainer plugin) { this.plugin = plugin; }

    @Override
    protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        String path = req.getPathInfo();
        if (path == null || !path.endsWith(".jspa")) { resp.sendError(404); return; }
        String name = path.substring(1, path.length() - 5);
        int bang = name.indexOf('!');
        String command = bang < 0 ? null : name.substring(bang + 1);
        PluginContainer.Action action = plugin.action(bang < 0 ? name : name.substring(0, bang));
        if (action == null) { resp.sendError(404, "No action " + name); return; }
        if (command != null && !hasCommand(action.type, command)) { resp.sendError(404, "No command " + command + " in " + action.alias); return; }
        ApplicationUser user = Host.user();
        if ("admin".equals(action.rolesRequired) && !isAdmin(user)) {
            if (user == null) {
                resp.setHeader("WWW-Authenticate", "Basic realm=\"Stand-in Jira\"");
                resp.sendError(401);
            } else {
                resp.setStatus(403);
                write(resp, view(action, "permissionviolation", null, new HashMap<>()));
            }
            return;
        }
        JiraWebActionSupport instance = (JiraWebActionSupport) plugin.create(action.type);
        setParameters(instance, req);
        if (command != null) req.setAttribute(COMMAND, command);
        String result;
        try {
            result = instance.execute();
        } catch (Exception e) {
            failed(resp, action, instance, name, e);
            return;
        }
        Object redirect = req.getAttribute(REDIRECT);
        if (redirect != null) {
            String url = redirect.toString();
            resp.sendRedirect(url.startsWith("/") ? req.getContextPath() + url : url);
            return;
        }
        if (result == null || "none".equals(result)) return;
        Map<String, Object> context = new HashMap<>();
        context.put("action", instance);
        Object project = req.getAttribute("project");
        if (project == null && req.getParameter("projectKey") != null && Host.get(ProjectManager.class) != null)
            project = Host.get(ProjectManager.class).getProjectObjByKey(req.getParameter("projectKey"));
        if (instance instanceof ContextProvider && project != null) {
            Map<String, Object> given = new HashMap<>(context);
            given.put("project", project);
            try { context.putAll(((ContextProvider) instance).getContextMap(given)); }
            catch (RuntimeException e) { log.warn("Context of {} failed", name, e); }
        }
        String html;
        try {
            html = view(action, result, instance, context);
        } catch (RuntimeException e) {
            failed(resp, action, instance, name, e);
            return;
        }
        resp.setStatus(200);
        write(resp, html);
    }

    /** An action or its view failed: the "error" view with the failure's message; 404 for a NotFoundException, else 500. */
    private static void failed(HttpServletResponse resp, PluginContainer.Action action, JiraWebActionSupport instance, String name, Exception e) throws IOException {
        Throwable cause = e;
        while (cause.getCause() != null && (cause instanceof InvocationTargetException || cause instanceof MethodInvocationException))
            cause = cause.getCause();
        boolean notFound = cause.getClass().getSimpleName().equals("NotFoundException");
        if (notFound) log.info("Action {}: {}", name, cause.toString()); else log.error("Action {} failed", name, cause);
        instance.addErrorMessage(cause.getMessage() == null ? cause.toString() : cause.getMessage());
        Map<String, Object> context = new HashMap<>();
        context.put("action", instance);
        resp.setStatus(notFound ? 404 : 500);
        write(resp, view(action, "error", instance, context));
    }

    private static String view(PluginContainer.Action action, String result, JiraWebActionSupport instance, Map<String, Object> context) {
        String location = action.views.get(result);
        if (Views.exists(location)) return Views.render(location, context);
        List<Object> errors = new ArrayList<>();
        if (instance != null) { errors.addAll(instance.getErrorMessages()); errors.addAll(instance.getErrors().values()); }
        return Views.missing(action.alias, result, location, errors);
    }

    private static void write(HttpServletResponse resp, String html) throws IOException {
        resp.setContentType("text/html;charset=UTF-8");
        resp.getWriter().write(html);
    }

    private static boolean isAdmin(ApplicationUser user) {
        GlobalPermissionManager permissions = Host.get(GlobalPermissionManager.class);
        return user != null && permissions != null && permissions.hasPermission(GlobalPermissionKey.ADMINISTER, user);
    }

    static boolean hasCommand(Class<?> type, String command) {
        try { type.getMethod(commandMethod(command)); return true; } catch (NoSuchMethodException e) { return false; }
    }

    public static String commandMethod(String command) {
        return "do" + Character.toUpperCase(command.charAt(0)) + command.substring(1);
    }

    /** WebWork's parameter setting: setXxx(String | String[] | number | boolean) for each request parameter xxx. */
    static void setParameters(Object action, HttpServletRequest req) {
        for (Map.Entry<String, String[]> p : req.getParameterMap().entrySet()) {
            String key = p.getKey();
            if (key.isEmpty()) continue;
            String setter = "set" + Character.toUpperCase(key.charAt(0)) + key.substring(1);
            Method chosen = null;
            for (Method m : action.getClass().getMethods())
                if (m.getName().equals(setter) && m.getParameterCount() == 1
                        && (chosen == null || m.getParameterTypes()[0] == (p.getValue().length > 1 ? String[].class : String.class))) chosen = m;
            if (chosen == null) continue;
            try {
                Object value = convert(chosen.getParameterTypes()[0], p.getValue());
                if (value != null) chosen.invoke(action, value);
            } catch (Exception e) {
                log.debug("Parameter {} not set: {}", key, e.toString());
            }
        }
    }

    private static Object convert(Class<?> type, String[] values) {
        if (type == String[].class) return values;
        String v = values.length == 0 ? null : values[0];
        if (type == String.class) return v;
        if (v == null || v.trim().isEmpty()) return null;
        v = v.trim();
        if (type == Long.class || type == long.class) return Long.valueOf(v);
        if (type == Integer.class || type == int.class) return Integer.valueOf(v);
        if (type == Double.class || type == double.class) return Double.valueOf(v);
        if (type == Boolean.class || type == boolean.class) return "true".equalsIgnoreCase(v) || "on".equalsIgnoreCase(v);
        return null;
    }
}
