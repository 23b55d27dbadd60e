// Stand-in Jira: /rest/api/2/mypreferences?key=K as Jira's REST API serves it (the launcher mounts it under /jira/rest):
// GET answers the logged-in user's preference value (404 when unset), PUT stores the request body as the value, DELETE
// removes it; 401 for anonymous users. The plug-in's pages read these preferences (e.g. cbsv_version_filter).
package standin.jira;

import com.atlassian.jira.user.ApplicationUser;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path("/api/2/mypreferences")
public class MyPreferencesResource {
    private static MemUserPreferences.Prefs mine() {
        ApplicationUser user = InMemoryJira.security().getLoggedInUser();
        return user == null ? null : InMemoryJira.preferences().preferences(user);
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response get(@QueryParam("key") String key) {
        MemUserPreferences.Prefs prefs = mine();
        if (prefs == null) return Response.status(401).build();
        String value = prefs.getText(key);
        return value == null ? Response.status(404).build() : Response.ok(value).build();
    }

    @PUT
    @Consumes(MediaType.WILDCARD)
    public Response put(@QueryParam("key") String key, String value) {
        MemUserPreferences.Prefs prefs = mine();
        if (prefs == null) return Response.status(401).build();
        if (key == null || key.isEmpty()) return Response.status(400).build();
        prefs.setText(key, value);
        return Response.noContent().build();
    }

    @DELETE
    public Response delete(@QueryParam("key") String key) {
        MemUserPreferences.Prefs prefs = mine();
        if (prefs == null) return Response.status(401).build();
        prefs.remove(key);
        return Response.noContent().build();
    }
}
