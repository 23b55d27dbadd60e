// Stand-in ActiveObjects host: hands the plug-in's entities to the real net.java.ao EntityManager over in-memory HSQLDB.
package standin.ao;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.external.ActiveObjectsUpgradeTask;
import java.util.List;
import net.java.ao.RawEntity;

public final class AoHost {
    private AoHost() { }

    /** Creates a fresh in-memory store, migrates the entities and runs the upgrade tasks in model-version order;
     *  registers the ActiveObjects in Host and returns it. */
    public static ActiveObjects start(List<Class<? extends RawEntity<?>>> entities, List<ActiveObjectsUpgradeTask> tasks) { throw new UnsupportedOperationException("TODO"); }
}
