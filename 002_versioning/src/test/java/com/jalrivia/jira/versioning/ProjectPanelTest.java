/*
 * Requests the APP project page as user fred and then anonymously, and checks that the project
 * panel greets fred by his display name, Fred Browser, or greets Anonymous.
 */
package com.jalrivia.jira.versioning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** (002) The project panel: ProjectPanelContextProvider gives it the user's display name. */
public class ProjectPanelTest extends PluginTestSupport {
    @Test
    public void greetsTheUserOrAnonymous() {
        Reply fred = call("fred", "fred", "GET", "/browse/APP", null);
        assertEquals(fred.toString(), 200, fred.status);
        // (?s) lets .* run across the line breaks of the rendered page.
        assertTrue(fred.body, fred.body.matches("(?s).*<div class=\"cbsv-project-panel\">.*<p>Hello Fred Browser\\.</p>.*"));
        assertTrue(call(null, null, "GET", "/browse/APP", null).body.contains("<p>Hello Anonymous.</p>"));
    }
}
