// Stand-in Jira: the launcher. Does Jira's part for one build of the plug-in: reads atlassian-plugin.xml,
// creates the components and modules, seeds data and serves REST, actions and search on 127.0.0.1.
package standin;

import com.sun.jersey.api.core.DefaultResourceConfig;
import com.sun.jersey.api.core.ResourceConfig;
import com.sun.jersey.api.json.JSONConfiguration;
import com.sun.jersey.spi.container.servlet.ServletContainer;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.servlet.DispatcherType;
import org.codehaus.jackson.jaxrs.JacksonJaxbJsonProvider;
import org.codehaus.jackson.jaxrs.JsonMappingExceptionMapper;
import org.codehaus.jackson.jaxrs.JsonParseExceptionMapper;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import standin.jira.InMemoryJira;
import standin.jira.MyPreferencesResource;
import standin.search.IssueSearchResource;
import standin.search.JqlFunctions;
import standin.search.SearchHost;
import standin.web.AuthFilter;
import standin.web.BrowseServlet;
import standin.web.WebworkServlet;

public final class Launcher {
    private static final java.util.logging.Logger JERSEY_LOG = java.util.logging.Logger.getLogger("com.sun.jersey");
    private static Launcher instance;

    static {
        System.setProperty("org.slf4j.simpleLogger.log.org.eclipse.jetty", System.getProperty("org.slf4j.simpleLogger.log.org.eclipse.jetty", "warn"));
    }

    private final Server server = new Server();
    private final int port;
    private final PluginContainer plugin;

    /** Starts the build whose plug-in is on the classpath, on the port of system property jira.port (default 2990). */
    public static void main(String[] args) throws Exception {
        start(Integer.getInteger("jira.port", 2990)).server.join();
    }

    /** Starts the plug-in afresh (fresh host data and AO store; stops a running instance first). Port 0: any free port. */
    public static synchronized Launcher start(int port) {
        if (instance != null) instance.stop();
        instance = new Launcher(port);
        return instance;
    }

    /** The running instance, or null. */
    public static synchronized Launcher instance() { return instance; }

    private Launcher(int requestedPort) {
        JERSEY_LOG.setLevel(Level.WARNING);
        ClassLoader loader = Launcher.class.getClassLoader();
        try {
            ServerConnector connector = new ServerConnector(server);
            connector.setHost("127.0.0.1");
            connector.setPort(requestedPort);
            server.addConnector(connector);
            connector.open();
            port = connector.getLocalPort();
            System.setProperty("jira.baseurl", baseUrl());
            // Unless jira.version is already set, the reported Jira version is not read from an
            // install. It is chosen by whether Lucene's StringField class is on the classpath:
            // present gives 8.20.0, absent gives 7.13.0.
            if (System.getProperty("jira.version") == null) System.setProperty("jira.version", luceneIsAtLeast4(loader) ? "8.20.0" : "7.13.0");

            Modules.clear();
            JqlFunctions.clear();
            InMemoryJira.install();
            SearchHost.install();
            try (InputStream seed = loader.getResourceAsStream("standin/seed.json")) {
                if (seed == null) throw new IllegalStateException("no standin/seed.json on the classpath");
                InMemoryJira.seed(seed);
            }
            plugin = new PluginContainer(loader);
            plugin.enable();

            ServletContextHandler context = new ServletContextHandler(ServletContextHandler.NO_SESSIONS);
            context.setContextPath("/jira");
            context.setClassLoader(loader);
            context.addFilter(new FilterHolder(new AuthFilter()), "/*", EnumSet.of(DispatcherType.REQUEST));
            if (plugin.restPath() != null) context.addServlet(jersey(plugin.restObjects()), plugin.restPath() + "/*");
            context.addServlet(jersey(Arrays.asList(plugin.create(IssueSearchResource.class), new MyPreferencesResource())), "/rest/*");
            context.addServlet(new ServletHolder(new WebworkServlet(plugin)), "/secure/*");
            context.addServlet(new ServletHolder(new BrowseServlet(plugin)), "/browse/*");
            server.setHandler(context);
            server.start();
        } catch (Exception e) {
            try { server.stop(); } catch (Exception ignored) { }
            throw new IllegalStateException("the stand-in Jira did not start: " + e, e);
        }
        System.out.println("Stand-in Jira serving " + build() + " (Jira " + System.getProperty("jira.version") + ") on " + baseUrl());
        for (String failure : plugin.failures()) System.err.println("Stand-in Jira: not enabled: " + failure);
    }

    private static ServletHolder jersey(Collection<Object> singletons) {
        DefaultResourceConfig config = new DefaultResourceConfig();
        config.getSingletons().addAll(singletons);
        config.getSingletons().add(new JacksonJaxbJsonProvider());
        config.getSingletons().add(new JsonParseExceptionMapper());
        config.getSingletons().add(new JsonMappingExceptionMapper());
        config.getFeatures().put(JSONConfiguration.FEATURE_POJO_MAPPING, true);
        config.getFeatures().put(ResourceConfig.FEATURE_DISABLE_WADL, true);
        ServletHolder holder = new ServletHolder(new ServletContainer(config));
        holder.setInitOrder(1);
        return holder;
    }

    private static boolean luceneIsAtLeast4(ClassLoader loader) {
        return loader.getResource("org/apache/lucene/document/StringField.class") != null;
    }

    private String build() {
        Matcher m = Pattern.compile("(\\d{3}_versioning)").matcher(String.valueOf(plugin.descriptorUrl()));
        return m.find() ? m.group(1) : "plug-in " + plugin.pluginKey();
    }

    public int port() { return port; }
    public String baseUrl() { return "http://127.0.0.1:" + port + "/jira"; }
    public PluginContainer plugin() { return plugin; }
    /** A module object by its descriptor key (e.g. "affectsBundle", "cbsv-project-tab-panel", "<key>/validator"). */
    public Object module(String key) { return plugin.module(key); }
    public Map<String, Object> modules() { return plugin.modules(); }
    /** A plug-in component by its class or interface. */
    public <T> T component(Class<T> type) { return plugin.component(type); }
    /** What could not be created or called while enabling the plug-in (empty when all went well). */
    public List<String> failures() { return plugin.failures(); }

    /** Stops serving and disables the plug-in. */
    public void stop() {
        try { server.stop(); } catch (Exception ignored) { }
        if (plugin != null) plugin.disable();
        synchronized (Launcher.class) { if (instance == this) instance = null; }
    }
}
