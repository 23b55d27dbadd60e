// Stand-in ActiveObjects host: hands the plug-in's entities to the real net.java.ao EntityManager over in-memory HSQLDB.
// As Atlassian's AO does when a plug-in starts: each upgrade task whose model version is newer than the store's runs,
// in model-version order, with the store's current model version (the store then is at the task's version); after
// that all the plug-in's entities are migrated. A fresh store is at model version 0, so every task runs.
package standin.ao;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.external.ActiveObjectsUpgradeTask;
import com.atlassian.activeobjects.external.ModelVersion;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import net.java.ao.RawEntity;
import standin.Host;

public final class AoHost {
    /** The plug-in key the tables are named after. */
    public static final String PLUGIN_KEY = "com.jalrivia.jira.versioning";

    private static volatile StandinActiveObjects current;
    private static volatile StandinActiveObjects next;

    private AoHost() { }

    /** Creates a fresh in-memory store (or takes the one given to startNextOn), migrates the entities and runs the
     *  upgrade tasks in model-version order; registers the ActiveObjects in Host and returns it. */
    public static ActiveObjects start(List<Class<? extends RawEntity<?>>> entities, List<ActiveObjectsUpgradeTask> tasks) {
        StandinActiveObjects kept = next;
        next = null;
        return start(kept != null ? kept : createStore(ModelVersion.valueOf("0"), new ArrayList<>()), entities, tasks);
    }

    /** For tests: the plug-in's next start opens this existing store (as Jira keeps a plug-in's store across restarts,
     *  e.g. one made with createStore at an older model version) instead of a fresh one. */
    public static void startNextOn(StandinActiveObjects store) { next = store; }

    /** A fresh store at the given model version whose tables are made for these entities (a subset of the plug-in's, as
     *  an older plug-in version had them); no upgrade task runs and nothing is registered. Tests fill it (create/save,
     *  or executeSql to give it an older shape) and then start the plug-in on it with start(store, entities, tasks). */
    @SafeVarargs
    public static StandinActiveObjects createStore(ModelVersion version, Class<? extends RawEntity<?>>... entities) {
        List<Class<? extends RawEntity<?>>> list = new ArrayList<>();
        for (Class<? extends RawEntity<?>> e : entities) list.add(e);
        return createStore(version, list);
    }

    public static StandinActiveObjects createStore(ModelVersion version, List<Class<? extends RawEntity<?>>> entities) {
        StandinActiveObjects store = new StandinActiveObjects(PLUGIN_KEY, version == null ? ModelVersion.valueOf("0") : version);
        if (entities != null && !entities.isEmpty()) store.migrate(entities.toArray(new Class[0]));
        return store;
    }

    /** Starts the plug-in's data on an existing store: runs the upgrade tasks newer than the store's model version (in
     *  order), migrates the entities, registers the store in Host as ActiveObjects and returns it. */
    public static ActiveObjects start(ActiveObjects store, List<Class<? extends RawEntity<?>>> entities, List<ActiveObjectsUpgradeTask> tasks) {
        StandinActiveObjects ao = (StandinActiveObjects) store;
        List<ActiveObjectsUpgradeTask> ordered = new ArrayList<>(tasks == null ? new ArrayList<>() : tasks);
        ordered.sort(Comparator.comparing(ActiveObjectsUpgradeTask::getModelVersion));
        for (ActiveObjectsUpgradeTask task : ordered) {
            ModelVersion currentVersion = ao.getModelVersion();
            if (task.getModelVersion().compareTo(currentVersion) > 0) {
                task.upgrade(currentVersion, ao);
                ao.setModelVersion(task.getModelVersion());
            }
        }
        if (entities != null && !entities.isEmpty()) ao.migrate(entities.toArray(new Class[0]));
        current = ao;
        Host.put(ActiveObjects.class, ao);
        return ao;
    }

    /** The store the plug-in was last started on, or null. */
    public static StandinActiveObjects current() { return current; }

    /** The model version of a store of this host. */
    public static ModelVersion modelVersion(ActiveObjects store) { return ((StandinActiveObjects) store).getModelVersion(); }
}
