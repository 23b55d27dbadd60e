// Stand-in for the Jira API: declares only the members this plug-in calls (see README, "Stand-ins"),
// plus getErrors/getErrorMessages so that views can show the errors.
package com.atlassian.jira.web.action;

import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.security.plugin.ProjectPermissionKey;
import com.atlassian.jira.user.ApplicationUser;
import java.lang.reflect.InvocationTargetException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.*;
import javax.servlet.http.HttpServletRequest;
import standin.Host;
import standin.I18n;
import standin.web.WebworkServlet;

public class JiraWebActionSupport {
    private final Map<String, String> errors = new LinkedHashMap<>();
    private final List<String> errorMessages = new ArrayList<>();

    public JiraWebActionSupport() { }
    public void addError(String field, String message) { errors.put(field, message); }
    public void addErrorMessage(String message) { errorMessages.add(message); }
    public Map<String, String> getErrors() { return errors; }
    public List<String> getErrorMessages() { return errorMessages; }
    public boolean hasAnyErrors() { return !errors.isEmpty() || !errorMessages.isEmpty(); }

    /** WebWork's "input" for the default command. */
    public String doDefault() throws Exception { return "input"; }

    /** As WebWork's ActionSupport: runs do&lt;Command&gt;() for "Alias!command.jspa", else answers "success". */
    public String execute() throws Exception {
        HttpServletRequest request = getHttpRequest();
        Object command = request == null ? null : request.getAttribute(WebworkServlet.COMMAND);
        if (command == null) return "success";
        request.removeAttribute(WebworkServlet.COMMAND);
        try {
            return (String) getClass().getMethod(WebworkServlet.commandMethod(command.toString())).invoke(this);
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof Exception) throw (Exception) e.getCause();
            throw (Error) e.getCause();
        }
    }

    protected HttpServletRequest getHttpRequest() { return Host.request(); }
    public ApplicationUser getLoggedInUser() { return Host.user(); }
    public ProjectManager getProjectManager() { return Host.get(ProjectManager.class); }

    /** Records a redirect (a path in Jira, or a URL) that the dispatcher answers with 302; returns "none". */
    protected String getRedirect(String url) {
        HttpServletRequest request = getHttpRequest();
        if (request != null) request.setAttribute(WebworkServlet.REDIRECT, url);
        return "none";
    }

    /** Redirects to the returnUrl parameter, else to this action's default command (of the same project). */
    protected String returnComplete() {
        HttpServletRequest request = getHttpRequest();
        if (request == null) return "none";
        String url = request.getParameter("returnUrl");
        if (url == null) {
            String uri = request.getRequestURI().substring(request.getContextPath().length());
            url = uri.replaceFirst("(!\\w+)?\\.jspa$", "!default.jspa");
            String projectKey = request.getParameter("projectKey");
            if (projectKey != null) url += "?projectKey=" + URLEncoder.encode(projectKey, StandardCharsets.UTF_8);
        }
        return getRedirect(url);
    }

    public String getText(String key, String arg) { return I18n.text(key, arg); }
    public String getText(String key, String arg1, String arg2) { return I18n.text(key, arg1, arg2); }

    public boolean hasProjectPermission(ProjectPermissionKey permission, Project project) {
        return Host.get(PermissionManager.class).hasPermission(permission, project, getLoggedInUser());
    }
}
