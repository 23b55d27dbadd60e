// Stand-in Jira search: a query, i.e. a where clause (null: every issue) and the ORDER BY fields; toString is its JQL.
package standin.search;

import com.atlassian.query.Query;
import com.atlassian.query.clause.Clause;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class JqlQuery implements Query {
    /** One ORDER BY field. */
    public static final class Sort {
        private final String field;
        private final boolean descending;
        public Sort(String field, boolean descending) { this.field = field; this.descending = descending; }
        public String getField() { return field; }
        public boolean isDescending() { return descending; }
        @Override public String toString() { return Clauses.name(field) + (descending ? " DESC" : " ASC"); }
    }

    private final Clause where;
    private final List<Sort> orderBy;

    public JqlQuery(Clause where, List<Sort> orderBy) {
        this.where = where;
        this.orderBy = orderBy == null ? Collections.emptyList() : Collections.unmodifiableList(new ArrayList<>(orderBy));
    }

    public Clause getWhereClause() { return where; }
    /**
     * The order is exposed as a list of Sort rather than the OrderBy clause object that Jira's
     * Query gives from getOrderByClause.
     */
    public List<Sort> getOrderBy() { return orderBy; }

    @Override public String toString() {
        StringBuilder sb = new StringBuilder(Clauses.text(where));
        if (!orderBy.isEmpty()) {
            List<String> parts = new ArrayList<>();
            for (Sort s : orderBy) parts.add(s.toString());
            sb.append(sb.length() > 0 ? " " : "").append("ORDER BY ").append(String.join(", ", parts));
        }
        return sb.toString();
    }
}
