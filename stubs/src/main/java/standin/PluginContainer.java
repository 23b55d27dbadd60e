// Stand-in Jira: the plug-in system's part. Reads the plug-in's atlassian-plugin.xml, creates its components by
// constructor injection (as Spring does) and its modules, and keeps them for the web host and for tests.
package standin;

import com.atlassian.activeobjects.external.ActiveObjectsUpgradeTask;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.plugin.projectpanel.ProjectTabPanel;
import com.atlassian.plugin.event.events.PluginEnabledEvent;
import com.atlassian.plugin.web.Condition;
import com.atlassian.plugin.web.ContextProvider;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.JarURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import javax.ws.rs.Path;
import javax.ws.rs.ext.Provider;
import javax.xml.parsers.DocumentBuilderFactory;
import net.java.ao.RawEntity;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import standin.ao.AoHost;
import standin.jira.InMemoryJira;
import standin.search.JqlFunctions;
import standin.web.PluginModuleDescriptor;

public final class PluginContainer {
    private static final Logger log = LoggerFactory.getLogger(PluginContainer.class);

    /** A webwork action of the descriptor: alias, class, views by result, roles-required. */
    public static final class Action {
        public final String alias;
        public final Class<?> type;
        public final Map<String, String> views = new HashMap<>();
        public final String rolesRequired;
        Action(String alias, Class<?> type, String rolesRequired) { this.alias = alias; this.type = type; this.rolesRequired = rolesRequired; }
    }

    private final ClassLoader loader;
    private final URL descriptorUrl;
    private final Element root;
    private final String pluginKey;
    private final List<Class<?>> componentClasses = new ArrayList<>();
    private final Map<Class<?>, Class<?>> componentByInterface = new HashMap<>();
    private final Map<Class<?>, Object> components = new LinkedHashMap<>();
    private final Set<Class<?>> creating = new LinkedHashSet<>();
    private final Map<String, Object> modules = new LinkedHashMap<>();
    private final Map<String, ProjectTabPanel> tabPanels = new LinkedHashMap<>();
    private final Map<String, Action> actions = new LinkedHashMap<>();
    private final Map<String, Element> webModules = new LinkedHashMap<>();
    private final List<Object> restObjects = new ArrayList<>();
    private final List<String> failures = new ArrayList<>();

    public PluginContainer(ClassLoader loader) {
        this.loader = loader;
        this.descriptorUrl = loader.getResource("atlassian-plugin.xml");
        if (descriptorUrl == null) throw new IllegalStateException("no atlassian-plugin.xml on the classpath");
        try (InputStream in = descriptorUrl.openStream()) {
            root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
        } catch (Exception e) {
            throw new IllegalStateException("cannot read " + descriptorUrl, e);
        }
        pluginKey = root.getAttribute("key");
    }

    public String pluginKey() { return pluginKey; }
    public URL descriptorUrl() { return descriptorUrl; }

    /** Does Jira's part of enabling the plug-in (the host services must be installed and seeded already). */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void enable() {
        for (Element e : children(root, "resource"))
            if ("i18n".equals(e.getAttribute("type"))) I18n.load(e.getAttribute("location").replace('.', '/') + ".properties");
        for (Element e : children(root, "component")) attempt("component " + e.getAttribute("key"), () -> {
            Class<?> type = load(e.getAttribute("class"));
            componentClasses.add(type);
            if (!e.getAttribute("interface").isEmpty()) componentByInterface.put(load(e.getAttribute("interface")), type);
        });
        for (Element ao : children(root, "ao")) attempt("ao " + ao.getAttribute("key"), () -> {
            List<Class<? extends RawEntity<?>>> entities = new ArrayList<>();
            List<ActiveObjectsUpgradeTask> tasks = new ArrayList<>();
            for (Element e : children(ao, "entity")) entities.add((Class) load(text(e)));
            for (Element e : children(ao, "upgradeTask")) tasks.add((ActiveObjectsUpgradeTask) create(load(text(e))));
            AoHost.start(entities, tasks);
        });

        for (Class<?> type : componentClasses) attempt("component " + type.getName(), () -> component(type));
        for (Class<?> type : componentClasses) {
            Object c = components.get(type);
            // afterPropertiesSet runs here only once every component has been created, in
            // declaration order, whereas Spring calls it on each bean as soon as that bean's
            // properties are set and before the bean is injected anywhere else.
            if (c instanceof InitializingBean) attempt("afterPropertiesSet of " + type.getName(), ((InitializingBean) c)::afterPropertiesSet);
        }
        List<Element[]> fieldTypes = new ArrayList<>();
        for (Element e : children(root, null)) {
            String key = e.getAttribute("key");
            attempt(e.getTagName() + " " + key, () -> createModule(e, key, fieldTypes));
        }
        EventPublisher events = Host.get(EventPublisher.class);
        // The event is built without a plug-in, unlike the framework's PluginEnabledEvent, which
        // is built with the enabled Plugin and returns it from getPlugin().
        if (events != null) attempt("PluginEnabledEvent", () -> events.publish(new PluginEnabledEvent()));
        for (Element[] t : fieldTypes) attempt("custom field " + t[0].getAttribute("name"), () -> createCustomField(t[0], t[1]));
    }

    private void createModule(Element e, String key, List<Element[]> fieldTypes) throws Exception {
        String complete = pluginKey + ":" + key;
        switch (e.getTagName()) {
            case "rest":
                for (Element p : children(e, "package"))
                    for (Class<?> type : restClasses(text(p))) attempt("REST " + type.getName(), () -> {
                        // Each resource class becomes one instance, created at enable and kept for
                        // every request, whereas Jersey gives a resource class with the default
                        // lifecycle a new instance per request.
                        Object o = create(type);
                        restObjects.add(o);
                        modules.put("rest/" + type.getName(), o);
                    });
                break;
            case "webwork1":
                for (Element actionsElement : children(e, "actions"))
                    for (Element a : children(actionsElement, "action")) {
                        Action action = new Action(a.getAttribute("alias"), load(a.getAttribute("name")), a.getAttribute("roles-required"));
                        for (Element v : children(a, "view")) action.views.put(v.getAttribute("name"), text(v));
                        actions.put(action.alias, action);
                    }
                break;
            case "project-tabpanel": {
                ProjectTabPanel panel = (ProjectTabPanel) module(e, complete);
                panel.init((PluginModuleDescriptor) Modules.descriptorOf(panel));
                tabPanels.put(key, panel);
                break;
            }
            case "jql-function": {
                Object function = module(e, complete);
                for (Element f : children(e, "fname")) JqlFunctions.register(text(f), function);
                break;
            }
            case "customfield-type":
                module(e, complete);
                fieldTypes.add(new Element[] {e, searcherFor(key)});
                break;
            case "customfield-searcher":
            case "structure-generator":
                module(e, complete);
                break;
            case "workflow-validator":
                module(e, complete);
                for (Element v : children(e, "validator-class")) modules.put(key + "/validator", create(load(text(v))));
                break;
            case "web-item": case "web-panel": case "web-section":
                webHooks(e, key);
                webModules.put(key, e);
                break;
            default:
        }
    }

    private Object module(Element e, String complete) {
        Object o = create(load(e.getAttribute("class")));
        Modules.key(o, complete);
        Modules.descriptor(o, descriptor(e, complete));
        modules.put(e.getAttribute("key"), o);
        return o;
    }

    private PluginModuleDescriptor descriptor(Element e, String complete) {
        Map<String, String> resources = new LinkedHashMap<>();
        for (Element r : children(e, "resource")) resources.put(r.getAttribute("name"), r.getAttribute("location"));
        return new PluginModuleDescriptor(e.getAttribute("name"), resources);
    }

    /** Conditions and context providers of web items and panels (their params passed to init). */
    private void webHooks(Element e, String key) {
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (!(n instanceof Element)) continue;
            Element c = (Element) n;
            String tag = c.getTagName();
            if (tag.equals("conditions")) { webHooks(c, key); continue; }
            if (!tag.equals("condition") && !tag.equals("context-provider")) continue;
            Map<String, String> params = new HashMap<>();
            for (Element p : children(c, "param")) params.put(p.getAttribute("name"), p.hasAttribute("value") ? p.getAttribute("value") : text(p));
            Object o = create(load(c.getAttribute("class")));
            if (o instanceof Condition) ((Condition) o).init(params);
            else if (o instanceof ContextProvider) ((ContextProvider) o).init(params);
            modules.put(key + "/" + tag, o);
        }
    }

    private Element searcherFor(String typeKey) {
        for (Element s : children(root, "customfield-searcher"))
            for (Element v : children(s, "valid-customfield-type"))
                if (typeKey.equals(v.getAttribute("key")) && pluginKey.equals(v.getAttribute("package"))) return s;
        return null;
    }

    /** One custom field per plug-in field type, as an administrator adds them once the plug-in is enabled: none for a type
     *  the plug-in gave a field itself when enabled. Each field gets its own searcher (as Jira makes one per field). */
    private void createCustomField(Element typeModule, Element searcherModule) throws Exception {
        CustomFieldType<?, ?> type = (CustomFieldType<?, ?>) modules.get(typeModule.getAttribute("key"));
        for (CustomField existing : InMemoryJira.customFields()) if (existing.getCustomFieldType() == type) return;
        Object searcher = null;
        if (searcherModule != null) {
            String complete = pluginKey + ":" + searcherModule.getAttribute("key");
            searcher = create(load(searcherModule.getAttribute("class")));
            Modules.key(searcher, complete);
            Modules.descriptor(searcher, descriptor(searcherModule, complete));
        }
        CustomField field = InMemoryJira.addCustomField(typeModule.getAttribute("name"), type, searcher);
        if (searcher != null)
            for (Method m : searcher.getClass().getMethods())
                if (m.getName().equals("init") && m.getParameterCount() == 1 && m.getParameterTypes()[0].isInstance(field)) { m.invoke(searcher, field); break; }
    }

    // ---- constructor injection

    /** The plug-in component of this class or interface (created on demand, one per class), or null. */
    public synchronized <T> T component(Class<T> type) {
        Class<?> impl = componentByInterface.get(type);
        if (impl == null) {
            for (Class<?> c : componentClasses) if (c == type) impl = c;
            for (Class<?> c : componentClasses) if (impl == null && type.isAssignableFrom(c)) impl = c;
        }
        if (impl == null) return null;
        Object o = components.get(impl);
        if (o == null) {
            if (!creating.add(impl)) throw new IllegalStateException("circular dependency: " + creating + " -> " + impl.getName());
            try { o = create(impl); components.put(impl, o); } finally { creating.remove(impl); }
        }
        return type.cast(o);
    }

    /** Creates an object by its greediest constructor, each parameter a plug-in component or a host service. */
    public Object create(Class<?> type) {
        Constructor<?>[] ctors = type.getConstructors();
        if (ctors.length == 0) ctors = type.getDeclaredConstructors();
        Constructor<?> ctor = ctors[0];
        // The constructor with the most parameters is chosen whether or not its parameters can be
        // supplied, so one missing type makes creation fail; Spring's constructor autowiring would
        // go on to a smaller constructor it can satisfy.
        for (Constructor<?> c : ctors) if (c.getParameterCount() > ctor.getParameterCount()) ctor = c;
        Class<?>[] params = ctor.getParameterTypes();
        Object[] args = new Object[params.length];
        for (int i = 0; i < params.length; i++) {
            Object arg = component(params[i]);
            if (arg == null) arg = Host.get(params[i]);
            if (arg == null) throw new IllegalStateException("no plug-in component or host service " + params[i].getName() + " for " + type.getName());
            args[i] = arg;
        }
        try {
            ctor.setAccessible(true);
            return ctor.newInstance(args);
        } catch (InvocationTargetException e) {
            throw new IllegalStateException("cannot create " + type.getName() + ": " + e.getCause(), e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create " + type.getName(), e);
        }
    }

    // ---- what the web host and tests reach

    public Object module(String key) { return modules.get(key); }
    public Map<String, Object> modules() { return Collections.unmodifiableMap(modules); }
    public Map<Class<?>, Object> components() { return Collections.unmodifiableMap(components); }
    public Map<String, ProjectTabPanel> tabPanels() { return Collections.unmodifiableMap(tabPanels); }
    public Action action(String alias) { return actions.get(alias); }
    /** The web items, panels and sections of the descriptor by key (their conditions and context providers are modules). */
    public Map<String, Element> webModules() { return Collections.unmodifiableMap(webModules); }
    public List<Object> restObjects() { return Collections.unmodifiableList(restObjects); }
    /** What could not be created or called while enabling the plug-in (empty when all went well). */
    public List<String> failures() { return Collections.unmodifiableList(failures); }
    public String restPath() {
        for (Element e : children(root, "rest")) return "/rest" + e.getAttribute("path") + "/" + e.getAttribute("version");
        return null;
    }

    /** Disables the plug-in: destroy() on its components, last created first. */
    public void disable() {
        List<Object> all = new ArrayList<>(components.values());
        Collections.reverse(all);
        for (Object c : all) if (c instanceof DisposableBean) attempt("destroy of " + c.getClass().getName(), ((DisposableBean) c)::destroy);
    }

    // ---- helpers

    private interface Step { void run() throws Exception; }

    /**
     * Any failure is recorded and enabling goes on with the next step, so the plug-in ends up
     * partly enabled; in the Atlassian plug-in framework, a component that cannot be created fails
     * the plug-in's Spring context and the plug-in is not enabled.
     */
    private void attempt(String what, Step step) {
        try {
            step.run();
        } catch (Throwable t) {
            Throwable cause = t instanceof InvocationTargetException ? t.getCause() : t;
            failures.add(what + ": " + cause);
            log.error("Plug-in {}: {} failed", pluginKey, what, cause);
        }
    }

    private Class<?> load(String name) {
        try { return Class.forName(name.trim(), false, loader); }
        catch (ClassNotFoundException e) { throw new IllegalStateException("class not found: " + name, e); }
    }

    /** The @Path and @Provider classes of a package (not its subpackages), from directories and jars; or the named class. */
    private List<Class<?>> restClasses(String name) throws Exception {
        Set<String> names = new TreeSet<>();
        String path = name.replace('.', '/');
        for (Enumeration<URL> urls = loader.getResources(path); urls.hasMoreElements(); ) {
            URL url = urls.nextElement();
            if (url.getProtocol().equals("file")) {
                String[] files = new File(url.toURI()).list();
                if (files != null) for (String f : files) if (f.endsWith(".class")) names.add(name + "." + f.substring(0, f.length() - 6));
            } else if (url.getProtocol().equals("jar")) {
                JarURLConnection connection = (JarURLConnection) url.openConnection();
                connection.setUseCaches(false);
                try (JarFile jar = connection.getJarFile()) {
                    for (JarEntry entry : Collections.list(jar.entries())) {
                        String n = entry.getName();
                        if (n.startsWith(path + "/") && n.endsWith(".class") && n.indexOf('/', path.length() + 1) < 0)
                            names.add(n.substring(0, n.length() - 6).replace('/', '.'));
                    }
                }
            }
        }
        if (names.isEmpty()) names.add(name);
        List<Class<?>> found = new ArrayList<>();
        for (String n : names) {
            Class<?> c;
            try { c = Class.forName(n, false, loader); } catch (Throwable t) { continue; }
            if ((c.isAnnotationPresent(Path.class) || c.isAnnotationPresent(Provider.class))
                    && !c.isInterface() && !Modifier.isAbstract(c.getModifiers())) found.add(c);
        }
        return found;
    }

    private static List<Element> children(Element parent, String tag) {
        List<Element> list = new ArrayList<>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
            if (n instanceof Element && (tag == null || tag.equals(((Element) n).getTagName()))) list.add((Element) n);
        return list;
    }

    private static String text(Element e) { return e.getTextContent().trim(); }
}
