// Stand-in Jira search: SearchService over the in-memory issues. parseQuery parses JQL and validates it as Jira does
// (fields exist, functions exist, each function's own validate); search/searchCount evaluate a query (parsed or built
// with JqlQueryBuilder) over the issues the user may browse (PermissionManager, BROWSE_PROJECTS);
// searchCountOverrideSecurity skips that check. Function operands are resolved once per search, with the searching
// user and the projects the query names. NOT is pushed down as Jira does (NOT a = x is a != x: no empty values).
package standin.search;

import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.issue.search.SearchProvider;
import com.atlassian.jira.issue.search.SearchResults;
import com.atlassian.jira.jql.operand.JqlOperandResolver;
import com.atlassian.jira.jql.operand.QueryLiteral;
import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.plugin.jql.function.AbstractJqlFunction;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.MessageSet;
import com.atlassian.jira.util.MessageSetImpl;
import com.atlassian.jira.web.bean.PagerFilter;
import com.atlassian.query.Query;
import com.atlassian.query.clause.Clause;
import com.atlassian.query.clause.TerminalClause;
import com.atlassian.query.operand.FunctionOperand;
import com.atlassian.query.operand.Operand;
import com.atlassian.query.operator.Operator;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;
import standin.Host;
import standin.jira.InMemoryJira;

public class InMemorySearchService implements SearchService, SearchProvider {
    private final Supplier<? extends Collection<? extends Issue>> issues;
    private final Supplier<? extends Collection<CustomField>> customFields;
    private final OperandResolver operandResolver = new OperandResolver();

    /** Searches InMemoryJira's issues and custom fields. */
    public InMemorySearchService() { this(InMemoryJira::issues, InMemoryJira::customFields); }

    public InMemorySearchService(Supplier<? extends Collection<? extends Issue>> issues, Supplier<? extends Collection<CustomField>> customFields) {
        this.issues = issues;
        this.customFields = customFields;
    }

    public JqlOperandResolver getOperandResolver() { return operandResolver; }

    public List<CustomField> customFields() { return new ArrayList<>(customFields.get()); }

    // ---- parsing and validation ----

    public ParseResult parseQuery(ApplicationUser user, String jql) {
        MessageSetImpl errors = new MessageSetImpl();
        JqlQuery query;
        try {
            query = JqlParser.parse(jql);
        } catch (JqlParser.JqlException e) {
            errors.addErrorMessage(e.getMessage());
            return new ParseResult(null, errors);
        }
        // Field and function checks run inside parseQuery here, so its errors can mix syntax and
        // validation messages; Jira's parseQuery reports only parse errors and leaves these checks
        // to validateQuery.
        validate(user, query, errors);
        return new ParseResult(query, errors);
    }

    private void validate(ApplicationUser user, Query query, MessageSetImpl errors) {
        if (!(query instanceof JqlQuery)) return;
        Collection<CustomField> fields = customFields.get();
        for (TerminalClause t : terminals(((JqlQuery) query).getWhereClause(), new ArrayList<>())) {
            if (IssueFields.find(t.getName(), fields) == null) errors.addErrorMessage(noField(t.getName()));
            for (FunctionOperand fo : functions(t.getOperand(), new ArrayList<>())) {
                AbstractJqlFunction f = OperandResolver.function(fo.getName());
                if (f == null) {
                    errors.addErrorMessage("Unable to find JQL function '" + Clauses.operand(fo) + "'.");
                    continue;
                }
                MessageSet messages;
                try {
                    messages = f.validate(user, fo, t);
                } catch (RuntimeException e) {
                    errors.addErrorMessage("Error in the JQL Query: the function '" + fo.getName() + "' failed to validate its arguments: " + e);
                    continue;
                }
                if (messages instanceof MessageSetImpl) {
                    for (String m : ((MessageSetImpl) messages).getErrorMessages()) errors.addErrorMessage(m);
                }
            }
        }
        for (JqlQuery.Sort s : ((JqlQuery) query).getOrderBy()) {
            if (!isIssueOrder(s.getField()) && IssueFields.find(s.getField(), fields) == null) errors.addErrorMessage(noField(s.getField()));
        }
    }

    private static String noField(String name) { return "Field '" + name + "' does not exist or you do not have permission to view it."; }

    private static List<TerminalClause> terminals(Clause c, List<TerminalClause> out) {
        if (c instanceof TerminalClause) out.add((TerminalClause) c);
        else if (c instanceof Clauses.Junction) for (Clause sub : ((Clauses.Junction) c).getClauses()) terminals(sub, out);
        else if (c instanceof Clauses.Not) terminals(((Clauses.Not) c).getSubClause(), out);
        return out;
    }

    private static List<FunctionOperand> functions(Operand o, List<FunctionOperand> out) {
        if (o instanceof FunctionOperand) out.add((FunctionOperand) o);
        else if (o instanceof ListOperand) for (Operand sub : ((ListOperand) o).getOperands()) functions(sub, out);
        return out;
    }

    // ---- searching ----

    public SearchResults search(ApplicationUser user, Query query, PagerFilter pager) throws SearchException {
        List<Issue> all = matching(user, query, true);
        PagerFilter p = pager == null ? PagerFilter.getUnlimitedFilter() : pager;
        int start = Math.min(p.getStart(), all.size());
        int end = (int) Math.min(all.size(), (long) start + p.getMax());
        return new SearchResults(all.subList(start, end), all.size());
    }

    public long searchCount(ApplicationUser user, Query query) throws SearchException {
        return matching(user, query, true).size();
    }

    public long searchCountOverrideSecurity(ApplicationUser user, Query query) throws SearchException {
        return matching(user, query, false).size();
    }

    /** The issues the query matches, in creation order or its ORDER BY; only those the user may browse when checkPermission. */
    public List<Issue> matching(ApplicationUser user, Query query, boolean checkPermission) throws SearchException {
        if (query == null) throw new SearchException("No query to search with (the JQL was not valid).");
        if (!(query instanceof JqlQuery)) throw new SearchException("Not a query of this Jira: " + query.getClass().getName());
        JqlQuery q = (JqlQuery) query;
        Collection<CustomField> fields = customFields.get();
        List<Issue> all = new ArrayList<>(issues.get());
        QueryContext context = new QueryContext(user, determinedProjects(q.getWhereClause(), user, all));
        Evaluator evaluator = new Evaluator(context, fields);
        PermissionManager permissions = checkPermission ? Host.get(PermissionManager.class) : null;
        List<Issue> out = new ArrayList<>();
        for (Issue issue : all) {
            if (permissions != null && !permissions.hasPermission(ProjectPermissions.BROWSE_PROJECTS, issue, user)) continue;
            if (q.getWhereClause() == null || evaluator.matches(q.getWhereClause(), issue, false)) out.add(issue);
        }
        if (!q.getOrderBy().isEmpty()) out.sort(order(q.getOrderBy(), fields));
        return out;
    }

    private final class Evaluator {
        private final QueryContext context;
        private final Collection<CustomField> fields;
        private final Map<TerminalClause, List<QueryLiteral>> literals = new IdentityHashMap<>();
        private final Map<TerminalClause, IssueFields.Field> found = new IdentityHashMap<>();

        Evaluator(QueryContext context, Collection<CustomField> fields) { this.context = context; this.fields = fields; }

        boolean matches(Clause c, Issue issue, boolean negated) {
            if (c instanceof Clauses.Not) return matches(((Clauses.Not) c).getSubClause(), issue, !negated);
            if (c instanceof Clauses.Junction) {
                boolean all = ((Clauses.Junction) c).isAnd() != negated; // De Morgan: NOT (a AND b) = NOT a OR NOT b
                for (Clause sub : ((Clauses.Junction) c).getClauses()) {
                    if (matches(sub, issue, negated) != all) return !all;
                }
                return all;
            }
            if (c instanceof TerminalClause) return terminal((TerminalClause) c, issue, negated);
            return false;
        }

        private boolean terminal(TerminalClause t, Issue issue, boolean negated) {
            IssueFields.Field field = found.computeIfAbsent(t, k -> IssueFields.find(k.getName(), fields));
            if (field == null) return false; // an unknown field matches nothing, negated or not
            Operator op = negated ? invert(t.getOperator()) : t.getOperator();
            List<QueryLiteral> values = literals.computeIfAbsent(t, k -> {
                List<QueryLiteral> v = OperandResolver.values(context, k.getOperand(), k);
                return v == null ? Collections.emptyList() : v;
            });
            List<IssueFields.Val> have = field.values(issue);
            boolean emptyWanted = false, any = false;
            for (QueryLiteral l : values) {
                if (l.isEmpty() || field.meansEmpty(l)) { emptyWanted = true; continue; }
                for (IssueFields.Val v : have) if (v.matches(l.asString())) { any = true; break; }
            }
            switch (op == null ? Operator.EQUALS : op) {
                case EQUALS: case IN: case IS: return any || emptyWanted && have.isEmpty();
                default: return !have.isEmpty() && !any; // !=, not in, is not: never an issue without values
            }
        }
    }

    private static Operator invert(Operator op) {
        if (op == null) return Operator.NOT_EQUALS;
        switch (op) {
            case EQUALS: return Operator.NOT_EQUALS;
            case NOT_EQUALS: return Operator.EQUALS;
            case IN: return Operator.NOT_IN;
            case NOT_IN: return Operator.IN;
            case IS: return Operator.IS_NOT;
            default: return Operator.IS;
        }
    }

    // ---- the projects a query names (QueryCreationContext.getDeterminedProjects) ----

    /** Keys of the projects the query is limited to by its project clauses (AND: all of them, OR: any); empty: none. */
    private Set<String> determinedProjects(Clause where, ApplicationUser user, List<Issue> all) {
        Set<String> keys = projectsOf(where, new QueryContext(user, Collections.emptySet()), all);
        return keys == null ? Collections.emptySet() : keys;
    }

    private Set<String> projectsOf(Clause c, QueryContext context, List<Issue> all) {
        if (c instanceof TerminalClause) {
            TerminalClause t = (TerminalClause) c;
            if (!"project".equalsIgnoreCase(t.getName()) || !(t.getOperator() == Operator.EQUALS || t.getOperator() == Operator.IN)) return null;
            List<QueryLiteral> values = OperandResolver.values(context, t.getOperand(), t);
            if (values == null) return null;
            Set<String> keys = new LinkedHashSet<>();
            for (Project p : projects(all)) {
                IssueFields.Val v = new IssueFields.Val(p.getId(), p.getKey(), p.getName());
                for (QueryLiteral l : values) if (!l.isEmpty() && v.matches(l.asString())) keys.add(p.getKey());
            }
            return keys;
        }
        if (c instanceof Clauses.Junction) {
            boolean and = ((Clauses.Junction) c).isAnd();
            Set<String> result = null;
            for (Clause sub : ((Clauses.Junction) c).getClauses()) {
                Set<String> s = projectsOf(sub, context, all);
                if (and) {
                    if (s == null) continue;
                    if (result == null) result = new LinkedHashSet<>(s); else result.retainAll(s);
                } else {
                    if (s == null) return null;
                    if (result == null) result = new LinkedHashSet<>(); result.addAll(s);
                }
            }
            return result;
        }
        return null; // NOT, or no clause: any project
    }

    private static Collection<Project> projects(List<Issue> all) {
        ProjectManager pm = Host.get(ProjectManager.class);
        if (pm != null && pm.getProjectObjects() != null) return pm.getProjectObjects();
        Map<Long, Project> seen = new LinkedHashMap<>();
        for (Issue i : all) if (i.getProjectObject() != null) seen.putIfAbsent(i.getProjectObject().getId(), i.getProjectObject());
        return seen.values();
    }

    // ---- ORDER BY ----

    private static boolean isIssueOrder(String field) {
        String f = field.toLowerCase(Locale.ROOT);
        return f.equals("key") || f.equals("issuekey") || f.equals("issue") || f.equals("id");
    }

    private static Comparator<Issue> order(List<JqlQuery.Sort> sorts, Collection<CustomField> fields) {
        Comparator<Issue> result = null;
        for (JqlQuery.Sort s : sorts) {
            Comparator<Issue> c;
            if (isIssueOrder(s.getField())) {
                // Key order here is by issue id, whereas Jira orders keys by project and then by
                // issue number, so the two differ wherever ids do not follow keys.
                c = Comparator.comparing((Issue i) -> i.getId(), Comparator.nullsLast(Comparator.naturalOrder()));
            } else {
                IssueFields.Field f = IssueFields.find(s.getField(), fields);
                if (f == null) continue;
                c = Comparator.comparing((Issue i) -> {
                    List<IssueFields.Val> v = f.values(i);
                    // Every other field sorts as the lowercase text of its first value. Numbers
                    // therefore sort as text, so "10" comes before "9", and versions or priorities
                    // sort by name. Jira sorts such fields by their own sequence.
                    return v.isEmpty() || v.get(0).display() == null ? null : v.get(0).display().toLowerCase(Locale.ROOT);
                }, Comparator.nullsLast(Comparator.naturalOrder()));
            }
            if (s.isDescending()) c = c.reversed();
            result = result == null ? c : result.thenComparing(c);
        }
        return result == null ? (a, b) -> 0 : result;
    }
}
