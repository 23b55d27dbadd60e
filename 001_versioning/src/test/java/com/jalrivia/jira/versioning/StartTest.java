/*
 * Checks that the plug-in starts with no recorded failures, and that its versions resource lists,
 * by name, every version the version manager holds for the first seeded project.
 */
package com.jalrivia.jira.versioning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.project.version.VersionManager;
import java.util.Collections;
import org.junit.Test;
import standin.Host;

/** The start: the plug-in is enabled from its descriptor without a failure and serves its REST resources. */
public class StartTest extends PluginTestSupport {
    @Test
    public void enablesThePluginAndAnswersTheVersionsOfASeededProject() {
        // An empty failure list means the plug-in was enabled without errors.
        assertEquals(Collections.emptyList(), jira.failures());
        Project project = Host.get(ProjectManager.class).getProjectObjects().get(0);
        Reply reply = get("versions?projectKey=" + project.getKey());
        assertEquals(reply.toString(), 200, reply.status);
        for (com.atlassian.jira.project.version.Version version : Host.get(VersionManager.class).getVersions(project))
            assertTrue(reply.body, reply.body.contains("\"name\":\"" + version.getName() + "\""));
    }
}
