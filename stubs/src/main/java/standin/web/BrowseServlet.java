// Stand-in Jira: the project page's plug-in tabs, /browse/<projectKey>?selectedTab=<plugin key>:<tab key>.
// Renders the tab's getHtml(BrowseContext) when its showPanel says so; without selectedTab, lists the tabs, the project's
// links (web items) and renders its summary panels (web panels, with their context providers), each when its condition holds.
package standin.web;

import com.atlassian.jira.plugin.projectpanel.ProjectTabPanel;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.project.browse.BrowseContext;
import com.atlassian.plugin.web.Condition;
import com.atlassian.plugin.web.ContextProvider;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import standin.Host;
import standin.I18n;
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
            html.append("</ul>\n");
            webModules(html, context);
            resp.getWriter().write(html.append("</body></html>\n").toString());
            return;
        }
        String prefix = plugin.pluginKey() + ":";
        ProjectTabPanel panel = selected.startsWith(prefix) ? plugin.tabPanels().get(selected.substring(prefix.length())) : null;
        if (panel == null) { resp.sendError(404, "No tab " + selected); return; }
        if (!panel.showPanel(context)) { resp.sendError(404, "Tab " + selected + " is not shown for " + key); return; }
        // The tab's HTML is written bare in this stub, whereas Jira places a project tab's output
        // inside the decorated project page.
        resp.getWriter().write(panel.getHtml(context));
    }

    /** The project's links (web items of the project sidebar and settings) and summary panels whose condition holds. */
    private void webModules(StringBuilder html, BrowseContext browse) {
        html.append("<ul class=\"links\">\n");
        StringBuilder panels = new StringBuilder();
        // Nothing here reads the weight attribute, so items and panels follow the order of this
        // map, whereas the Atlassian plugin framework orders web items and web panels by weight.
        for (Map.Entry<String, Element> m : plugin.webModules().entrySet()) {
            Element e = m.getValue();
            String section = e.getAttribute("section");
            boolean item = e.getTagName().equals("web-item") && (section.startsWith("jira.project") || section.startsWith("atl.jira.proj.config"));
            if (!item && !e.getTagName().equals("web-panel")) continue;
            Map<String, Object> context = browse.createParameterMap();
            Condition condition = (Condition) plugin.module(m.getKey() + "/condition");
            if (condition != null && !condition.shouldDisplay(context)) continue;
            if (item) {
                // Only the literal text "$project.key" is replaced in this stub, whereas Jira
                // renders a web item's link as a Velocity template against the full context.
                String link = first(e, "link").getTextContent().trim().replace("$project.key", browse.getProject().getKey());
                html.append("<li><a href=\"").append(Views.escape(System.getProperty("jira.baseurl") + link)).append("\">")
                        .append(Views.escape(I18n.text(first(e, "label").getAttribute("key")))).append("</a></li>\n");
            } else {
                ContextProvider provider = (ContextProvider) plugin.module(m.getKey() + "/context-provider");
                if (provider != null) context = provider.getContextMap(context);
                Element view = first(e, "resource");
                if (view != null) panels.append(Views.render(view.getAttribute("location"), context));
            }
        }
        html.append("</ul>\n").append(panels);
    }

    private static Element first(Element parent, String tag) {
        NodeList list = parent.getElementsByTagName(tag);
        return list.getLength() == 0 ? null : (Element) list.item(0);
    }
}
