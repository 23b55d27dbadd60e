// Stand-in Jira: the module descriptor the host hands a project tab panel or a custom field searcher
// (its name and velocity resources; getHtml renders one of them).
package standin.web;

import com.atlassian.jira.plugin.customfield.CustomFieldSearcherModuleDescriptor;
import com.atlassian.jira.plugin.projectpanel.ProjectTabPanelModuleDescriptor;
import java.util.Map;

public class PluginModuleDescriptor implements ProjectTabPanelModuleDescriptor, CustomFieldSearcherModuleDescriptor {
    private final String name;
    private final Map<String, String> resources;

    public PluginModuleDescriptor(String name, Map<String, String> resources) {
        this.name = name;
        this.resources = resources;
    }

    public String getName() { return name; }
    public Map<String, String> getResources() { return resources; }

    @Override
    public String getHtml(String resourceName, Map<String, ?> params) {
        String location = resources.get(resourceName);
        if (!Views.exists(location)) return Views.missing(name, resourceName, location, null);
        return Views.render(location, params);
    }
}
