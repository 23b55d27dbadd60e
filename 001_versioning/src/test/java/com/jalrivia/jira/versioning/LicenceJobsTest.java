/*
 * Checks that each licence-gated feature (REST calls, bundle JQL functions, the mapping form)
 * answers with a licence message while no licence is set, and works once one is. Each test first
 * calls a gate unlicensed and confirms by a 404 that no mapping was stored. It then switches the
 * licence on and repeats the same call. The @After hook turns the licence off again, so every test
 * starts unlicensed.
 */
package com.jalrivia.jira.versioning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import org.junit.After;
import org.junit.Test;
import standin.upm.Licences;

/** Job 41: the licence, read from UPM (LicenseManagerImp); each gate answers its message until a licence is set. */
public class LicenceJobsTest extends PluginTestSupport {
    private static final String NO_LICENCE = "The Versioning plug-in has no license. Add one at ";
    private static final String SEARCH_NEEDS_LICENCE = "Searching by bundle needs a valid license for the Versioning plug-in.";

    @After
    public void noLicence() { Licences.setLicensedForTest(false); }

    @Test
    public void aGatedRestCallAnswersTheLicenceErrorUntilALicenceIsSet() {
        // checkLicense reports a missing licence with status 200, not an error status, and puts
        // the message and the UPM manage link in the body. Once licensed, the body is empty.
        Reply status = get("checkLicense");
        assertEquals(status.toString(), 200, status.status);
        assertEquals(NO_LICENCE + jira.baseUrl() + "/plugins/servlet/upm?fragment=manage/com.jalrivia.jira.versioning", status.body);
        Reply refused = post("", "{\"componentId\":10001,\"versionId\":10003}");
        assertEquals(refused.toString(), 400, refused.status);
        assertTrue(refused.body, refused.body.contains("\"The Versioning plug-in has no valid license.\""));
        assertEquals(404, get("mappings/10001/10003").status);

        Licences.setLicensedForTest(true);
        assertEquals("", get("checkLicense").body);
        Reply created = post("", "{\"componentId\":10001,\"versionId\":10003}");
        assertEquals(created.toString(), 201, created.status);
        assertEquals(200, get("mappings/10001/10003").status);
    }

    @Test
    public void theBundleSearchesAndTheMappingFormAnswerTheLicenceMessage() {
        for (String function : new String[] {"affectsBundle", "fixedInBundle"}) {
            Reply search = search("issue in " + function + "(Nightly)");
            assertEquals(search.toString(), 400, search.status);
            assertTrue(search.body, search.body.contains(SEARCH_NEEDS_LICENCE));
        }
        // This web form post maps component 10002 to version 10003 in project APP, bypassing the
        // REST resource.
        String form = "/secure/DefineMappingModuleAction!update.jspa?projectKey=APP&mapping-componentId=10002&mapping-versionId=10003";
        Reply page = post(form, null);
        assertTrue(page.body, page.body.contains(NO_LICENCE));
        assertEquals(404, get("mappings/10002/10003").status);

        Licences.setLicensedForTest(true);
        // Creates the Nightly bundle that the searches name, with project 10000 and version 10002,
        // before the searches are repeated with a licence.
        assertEquals(201, post("bundles", "{\"projectId\":10000,\"bundleName\":\"Nightly\",\"versionId\":10002}").status);
        for (String function : new String[] {"affectsBundle", "fixedInBundle"}) {
            Reply search = search("issue in " + function + "(Nightly)");
            assertEquals(search.toString(), 200, search.status);
        }
        page = post(form, null);
        assertFalse(page.body, page.body.contains(NO_LICENCE));
        assertEquals(200, get("mappings/10002/10003").status);
    }

    private static Reply search(String jql) {
        return get("/rest/api/2/search?jql=" + URLEncoder.encode(jql, StandardCharsets.UTF_8));
    }
}
