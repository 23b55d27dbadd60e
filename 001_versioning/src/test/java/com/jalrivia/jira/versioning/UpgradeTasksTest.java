/*
 * Builds a store at model version 1 holding two mappings and a bundle, restarts on it, and checks
 * that the upgrade tasks bring it to model version 4. The mapping whose component exists gets
 * LIB's project id 10001 filled in, while the one naming the unknown component 99999 keeps a null
 * project id. The bundle, saved with only its project key, is afterwards found by project id.
 */
package com.jalrivia.jira.versioning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.atlassian.activeobjects.external.ModelVersion;
import com.jalrivia.jira.versioning.subcomponents.Subcomponent;
import com.jalrivia.jira.versioning.subcomponents.VirtualComponent;
import com.jalrivia.jira.versioning.versiongraph.VersionContainsVersion;
import org.junit.Test;
import standin.Launcher;
import standin.ao.AoHost;
import standin.ao.StandinActiveObjects;

/** Job 40: the plug-in's ActiveObjects upgrade tasks v1-v4 when it starts, on a fresh store and on an older one. */
public class UpgradeTasksTest extends PluginTestSupport {
    @Test
    public void startingOnAStoreOfModelVersion1BackFillsTheProjectIdsOfMappingsAndBundles() {
        // The store the plug-in started on is already at version 4.
        assertEquals(ModelVersion.valueOf("4"), AoHost.modelVersion(AoHost.current()));

        StandinActiveObjects old = AoHost.createStore(ModelVersion.valueOf("1"), Subcomponent.class, CmpVersionMapping.class,
                Bundle.class, BundleContent.class, VirtualComponent.class, VersionContainsVersion.class);
        CmpVersionMapping mapping = old.create(CmpVersionMapping.class);
        mapping.setComponentId(10003L); // LIB's Core
        mapping.setVersionId(10005L);   // LIB 1.1
        mapping.save();
        CmpVersionMapping orphan = old.create(CmpVersionMapping.class);
        // No component 99999 exists, so this mapping's project cannot be found and its id must
        // stay null.
        orphan.setComponentId(99999L);
        orphan.setVersionId(10005L);
        orphan.save();
        Bundle bundle = old.create(Bundle.class);
        bundle.setProjectKey("LIB");
        bundle.setBundleName("Spring");
        bundle.setVersionId(10006L);
        bundle.save();
        // This must come before Launcher.start so the next start opens this store. Replacing jira
        // makes later helper calls reach the restarted instance.
        AoHost.startNextOn(old);
        jira = Launcher.start(0);

        assertEquals(ModelVersion.valueOf("4"), AoHost.modelVersion(AoHost.current()));
        Reply mappings = get("mappings?projectKey=LIB");
        assertEquals(mappings.toString(), 200, mappings.status);
        assertTrue(mappings.body, mappings.body.contains("\"componentId\":10003") && mappings.body.contains("\"projectId\":10001"));
        Reply bundles = get("bundles?projectId=10001");
        assertEquals(bundles.toString(), 200, bundles.status);
        assertTrue(bundles.body, bundles.body.contains("\"bundleName\":\"Spring\""));
        // Reads the old store's objects directly, so the check sees what the upgrade actually
        // wrote there.
        for (CmpVersionMapping m : old.find(CmpVersionMapping.class))
            assertEquals(m.getComponentId() == 99999L ? null : Long.valueOf(10001L), m.getProjectId());
    }
}
