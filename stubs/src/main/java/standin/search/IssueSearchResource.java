// Stand-in Jira search: GET /rest/api/2/search?jql=...&startAt=&maxResults= as Jira answers it (the launcher mounts it
// under /jira/rest): {"startAt","maxResults","total","issues":[{"id","key","fields":{summary, project, components,
// fixVersions, versions, customfield_N...}}]}, or status 400 {"errorMessages":[...],"errors":{}} for invalid JQL.
// The user is Host.user() (null: anonymous).
package standin.search;

import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.issue.search.SearchResults;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.MessageSetImpl;
import com.atlassian.jira.web.bean.PagerFilter;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.node.ArrayNode;
import org.codehaus.jackson.node.ObjectNode;
import standin.Host;
import standin.jira.InMemoryJira;

/**
 * Only GET is served, with the jql, startAt and maxResults parameters; Jira's search also accepts
 * POST and the fields, expand and validateQuery parameters, which are not handled here.
 */
@Path("/api/2/search")
public class IssueSearchResource {
    private static final ObjectMapper MAPPER = new ObjectMapper();

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response search(@QueryParam("jql") String jql,
                           @QueryParam("startAt") @DefaultValue("0") int startAt,
                           @QueryParam("maxResults") @DefaultValue("50") int maxResults) {
        SearchService service = Host.get(SearchService.class);
        ApplicationUser user = Host.user();
        SearchService.ParseResult parsed = service.parseQuery(user, jql == null ? "" : jql);
        if (!parsed.isValid()) {
            ObjectNode body = MAPPER.createObjectNode();
            ArrayNode messages = body.putArray("errorMessages");
            if (parsed.getErrors() instanceof MessageSetImpl) for (String m : ((MessageSetImpl) parsed.getErrors()).getErrorMessages()) messages.add(m);
            body.putObject("errors");
            return json(Response.Status.BAD_REQUEST, body);
        }
        SearchResults results;
        try {
            results = service.search(user, parsed.getQuery(), new PagerFilter(startAt, maxResults));
        } catch (SearchException e) {
            ObjectNode body = MAPPER.createObjectNode();
            body.putArray("errorMessages").add(String.valueOf(e.getMessage()));
            body.putObject("errors");
            return json(Response.Status.BAD_REQUEST, body);
        }
        List<CustomField> fields = service instanceof InMemorySearchService
                ? ((InMemorySearchService) service).customFields() : InMemoryJira.customFields();
        ObjectNode body = MAPPER.createObjectNode();
        body.put("startAt", Math.min(Math.max(0, startAt), results.getTotal()));
        // The requested maxResults is echoed back without any cap, whereas Jira limits it to a
        // server-side maximum.
        body.put("maxResults", maxResults);
        body.put("total", results.getTotal());
        ArrayNode issues = body.putArray("issues");
        for (Issue issue : results.getResults()) issues.add(issue(issue, fields));
        return json(Response.Status.OK, body);
    }

    /**
     * Each issue gets only id, key and a fixed set of fields, without Jira's self and expand
     * entries or its other system fields.
     */
    private static ObjectNode issue(Issue issue, List<CustomField> customFields) {
        ObjectNode node = MAPPER.createObjectNode();
        node.put("id", String.valueOf(issue.getId()));
        node.put("key", issue.getKey());
        ObjectNode fields = node.putObject("fields");
        fields.put("summary", issue.getSummary());
        Project p = issue.getProjectObject();
        if (p != null) {
            ObjectNode project = fields.putObject("project");
            project.put("id", String.valueOf(p.getId()));
            project.put("key", p.getKey());
            project.put("name", p.getName());
        }
        ArrayNode components = fields.putArray("components");
        for (ProjectComponent c : nonNull(issue.getComponents())) components.add(named(c.getId(), c.getName()));
        ArrayNode fixVersions = fields.putArray("fixVersions");
        for (Version v : nonNull(issue.getFixVersions())) fixVersions.add(named(v.getId(), v.getName()));
        ArrayNode versions = fields.putArray("versions");
        for (Version v : nonNull(issue.getAffectedVersions())) versions.add(named(v.getId(), v.getName()));
        for (CustomField cf : customFields) fields.put(cf.getId(), value(cf.getValue(issue)));
        return node;
    }

    private static ObjectNode named(Long id, String name) {
        ObjectNode n = MAPPER.createObjectNode();
        n.put("id", String.valueOf(id));
        n.put("name", name);
        return n;
    }

    /** A field value as JSON: collections element by element; beans through Jackson; what Jackson cannot write, as text. */
    static JsonNode value(Object value) {
        if (value == null) return MAPPER.getNodeFactory().nullNode();
        if (value instanceof Collection || value instanceof Object[]) {
            ArrayNode array = MAPPER.createArrayNode();
            for (Object o : value instanceof Collection ? (Collection<?>) value : Arrays.asList((Object[]) value)) array.add(value(o));
            return array;
        }
        try {
            // Custom field values are written by Jackson here rather than through each field
            // type's own REST representation as in Jira.
            return MAPPER.valueToTree(value);
        } catch (RuntimeException | StackOverflowError e) {
            return MAPPER.getNodeFactory().textNode(value.toString());
        }
    }

    private static <T> Collection<T> nonNull(Collection<T> c) { return c == null ? Collections.emptyList() : c; }

    private static Response json(Response.Status status, JsonNode body) {
        return Response.status(status).type(MediaType.APPLICATION_JSON).entity(body.toString()).build();
    }
}
