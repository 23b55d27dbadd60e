package com.jalrivia.jira.versioning;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import standin.Launcher;

/**
 * Runs the plug-in as Jira does (the stand-in launcher, on a free port, fresh data) once per test class, and calls it
 * over HTTP. Paths starting with /rest/, /secure/ or /browse/ are Jira's; any other path is under the plug-in's REST base.
 */
public abstract class PluginTestSupport {
    /**
     * Paths not owned by Jira are resolved under this plug-in REST base.
     */
    protected static final String REST = "/rest/com.jalrivia.jira.mapping/latest/";
    /**
     * A client from newHttpClient never follows redirects, so 302 and its Location reach the
     * tests.
     */
    private static final HttpClient HTTP = HttpClient.newHttpClient();
    /**
     * Static, so the per-class start and stop hooks and the static helpers share one running
     * instance.
     */
    protected static Launcher jira;

    /** An HTTP answer. */
    public static final class Reply {
        public final int status;
        public final String body;
        public final String location;
        Reply(int status, String body, String location) { this.status = status; this.body = body; this.location = location; }
        @Override public String toString() { return status + " " + body; }
    }

    @BeforeClass
    public static void startJira() { jira = Launcher.start(0); }

    @AfterClass
    public static void stopJira() { jira.stop(); }

    protected static Reply get(String path) { return call("admin", "admin", "GET", path, null); }
    protected static Reply post(String path, String json) { return call("admin", "admin", "POST", path, json); }
    protected static Reply put(String path, String json) { return call("admin", "admin", "PUT", path, json); }
    protected static Reply delete(String path) { return call("admin", "admin", "DELETE", path, null); }

    /** A call as the given user (user null: anonymous); json may be null. */
    protected static Reply call(String user, String password, String method, String path, String json) {
        boolean jiraPath = path.startsWith("/rest/") || path.startsWith("/secure/") || path.startsWith("/browse/");
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(jira.baseUrl() + (jiraPath ? path : REST + path)))
                .method(method, json == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(json));
        if (json != null) request.header("Content-Type", "application/json");
        // Basic credentials are sent on every call. A null user sends no header and is anonymous.
        if (user != null) request.header("Authorization", "Basic "
                + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8)));
        try {
            HttpResponse<String> response = HTTP.send(request.build(), HttpResponse.BodyHandlers.ofString());
            return new Reply(response.statusCode(), response.body(), response.headers().firstValue("Location").orElse(null));
        } catch (Exception e) {
            // Checked send failures are rethrown unchecked, naming the call, so helpers need no
            // throws clause.
            throw new IllegalStateException(method + " " + path + " failed", e);
        }
    }
}
