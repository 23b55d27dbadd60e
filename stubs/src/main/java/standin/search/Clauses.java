// Stand-in Jira search: the JQL clause tree (AND, OR, NOT over TerminalClauses) and its JQL text.
package standin.search;

import com.atlassian.query.clause.Clause;
import com.atlassian.query.clause.TerminalClause;
import com.atlassian.query.operand.FunctionOperand;
import com.atlassian.query.operand.Operand;
import com.atlassian.query.operator.Operator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public final class Clauses {
    private Clauses() { }

    /**
     * Only these eleven words are treated as reserved when deciding whether to quote, whereas
     * Jira's JQL reserves many more words, so a word Jira would quote can come out bare here.
     */
    static final Set<String> RESERVED = new HashSet<>(Arrays.asList(
            "and", "or", "not", "empty", "null", "order", "by", "asc", "desc", "in", "is"));

    /** Several clauses that must all hold (AND) or of which one must hold (OR). */
    public static class Junction implements Clause {
        private final boolean and;
        private final List<Clause> clauses;
        Junction(boolean and, List<Clause> clauses) { this.and = and; this.clauses = Collections.unmodifiableList(new ArrayList<>(clauses)); }
        public boolean isAnd() { return and; }
        public List<Clause> getClauses() { return clauses; }
        @Override public String toString() { return text(this); }
    }

    public static final class And extends Junction { public And(List<Clause> clauses) { super(true, clauses); } }

    public static final class Or extends Junction { public Or(List<Clause> clauses) { super(false, clauses); } }

    public static final class Not implements Clause {
        private final Clause clause;
        public Not(Clause clause) { this.clause = clause; }
        public Clause getSubClause() { return clause; }
        @Override public String toString() { return text(this); }
    }

    /** The JQL text of a clause (null: ""). */
    public static String text(Clause c) {
        if (c == null) return "";
        if (c instanceof Junction) {
            Junction j = (Junction) c;
            List<String> parts = new ArrayList<>();
            for (Clause sub : j.getClauses()) {
                boolean wrap = sub instanceof Junction && ((Junction) sub).isAnd() != j.isAnd();
                parts.add(wrap ? "(" + text(sub) + ")" : text(sub));
            }
            return String.join(j.isAnd() ? " AND " : " OR ", parts);
        }
        if (c instanceof Not) {
            Clause sub = ((Not) c).getSubClause();
            return "NOT " + (sub instanceof Junction ? "(" + text(sub) + ")" : text(sub));
        }
        if (c instanceof TerminalClause) {
            TerminalClause t = (TerminalClause) c;
            Operator op = t.getOperator();
            String operand = operand(t.getOperand());
            boolean list = op == Operator.IN || op == Operator.NOT_IN;
            if (list && !operand.startsWith("(") && !(t.getOperand() instanceof FunctionOperand)) operand = "(" + operand + ")";
            return name(t.getName()) + " " + (op == null ? "=" : op.getDisplayString()) + " " + operand;
        }
        return String.valueOf(c);
    }

    static String operand(Operand o) {
        if (o instanceof LiteralOperand || o instanceof ListOperand) return o.toString();
        if (o instanceof FunctionOperand) {
            FunctionOperand f = (FunctionOperand) o;
            List<String> args = new ArrayList<>();
            for (String a : f.getArgs()) args.add(word(a));
            return f.getName() + "(" + String.join(", ", args) + ")";
        }
        if (o instanceof ValuesOperand) {
            List<String> values = ((ValuesOperand) o).getValues();
            if (values.isEmpty()) return "EMPTY";
            List<String> parts = new ArrayList<>();
            for (String v : values) parts.add(v == null ? "EMPTY" : quote(v));
            return values.size() == 1 ? parts.get(0) : "(" + String.join(", ", parts) + ")";
        }
        return String.valueOf(o);
    }

    /** A literal as JQL: Long bare, null as EMPTY, a String bare only where it cannot be read as anything else. */
    static String literal(Object v) {
        if (v == null) return "EMPTY";
        if (v instanceof Number) return v.toString();
        String s = v.toString();
        return s.matches("-?\\d+") ? quote(s) : word(s);
    }

    static String name(String field) {
        if (field == null) return "";
        return field.matches("(?i)cf\\[\\d+\\]") ? field : word(field);
    }

    static String word(String s) {
        if (s.matches("[A-Za-z0-9_.\\-]+") && !RESERVED.contains(s.toLowerCase(Locale.ROOT))) return s;
        return quote(s);
    }

    static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
