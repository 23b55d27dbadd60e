// Stand-in Jira: the project page's plug-in tabs, /browse/<projectKey>?selectedTab=<plugin key>:<tab key>.
// Renders the tab's getHtml(BrowseContext) when its showPanel says so; without selectedTab, lists the tabs.
package standin.web;

import com.atlassian.jira.plugin.projectpanel.ProjectTabPanel;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.project.browse.BrowseContext;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import standin.Host;
import standin.PluginContainer;

public class BrowseServlet extends HttpServlet {
    private final PluginContainer plugin;

    public BrowseServlet(PluginContainer plugin) { this.plugin = plugin; }

    /** The browse context of a project page. */
    public static class ProjectBrowseContext implements BrowseContext {
        private final Project project;
        public ProjectBrowseContext(Project project) { this.project = project; }
        @Override public Project getProject() { return project; }
        @Override public Map<String, Object> createParameterMap() {
            Map<String, Object> params = new HashMap<>();
            params.put("project", project);
            return params;
        }
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        String key = req.getPathInfo() == null ? "" : req.getPathInfo().substring(1);
        Project project = key.isEmpty() ? null : Host.get(ProjectManager.class).getProjectObjByKey(key);
        if (project == null) { resp.sendError(404, "No project " + key); return; }
        BrowseContext context = new ProjectBrowseContext(project);
        String selected = req.getParameter("selectedTab");
        resp.setContentType("text/html;charset=UTF-8");
        if (selected == null) {
            StringBuilder html = new StringBuilder("<html><body><h1>").append(Views.escape(project.getName())).append("</h1><ul>\n");
            for (Map.Entry<String, ProjectTabPanel> tab : plugin.tabPanels().entrySet())
                if (tab.getValue().showPanel(context)) {
                    String complete = plugin.pluginKey() + ":" + tab.getKey();
                    html.append("<li><a href=\"?selectedTab=").append(Views.escape(complete)).append("\">").append(Views.escape(complete)).append("</a></li>\n");
                }
            resp.getWriter().write(html.append("</ul></body></html>\n").toString());
            return;
        }
        String prefix = plugin.pluginKey() + ":";
        ProjectTabPanel panel = selected.startsWith(prefix) ? plugin.tabPanels().get(selected.substring(prefix.length())) : null;
        if (panel == null) { resp.sendError(404, "No tab " + selected); return; }
        if (!panel.showPanel(context)) { resp.sendError(404, "Tab " + selected + " is not shown for " + key); return; }
        resp.getWriter().write(panel.getHtml(context));
    }
}
