// Stand-in Jira search: a small recursive-descent JQL parser (field op value, in/not in lists, is [not] EMPTY,
// functions, AND/OR/NOT with Jira's precedence NOT > AND > OR, parentheses, quoted values, ORDER BY).
// JqlClauseBuilder feeds it its own token list (ready-made clauses between AND/OR/NOT/parentheses).
package standin.search;

import com.atlassian.query.clause.Clause;
import com.atlassian.query.clause.TerminalClause;
import com.atlassian.query.clause.TerminalClauseImpl;
import com.atlassian.query.operand.FunctionOperand;
import com.atlassian.query.operand.Operand;
import com.atlassian.query.operator.Operator;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

final class JqlParser {
    enum T { WORD, STRING, LPAREN, RPAREN, COMMA, OP, AND, OR, NOT, CLAUSE, EOF }

    static final class Tok {
        final T type;
        final String text;
        final int pos;
        final Clause clause;
        Tok(T type, String text, int pos, Clause clause) { this.type = type; this.text = text; this.pos = pos; this.clause = clause; }
        static Tok of(T type, String text) { return new Tok(type, text, -1, null); }
        static Tok clause(Clause c) { return new Tok(T.CLAUSE, Clauses.text(c), -1, c); }
        boolean isWord(String w) { return type == T.WORD && text.equalsIgnoreCase(w); }
    }

    /** A JQL error, worded as Jira words it. */
    static final class JqlException extends RuntimeException {
        JqlException(String message) { super(message); }
    }

    private final List<Tok> toks;
    private int p;

    private JqlParser(List<Tok> toks) { this.toks = toks; }

    /** Parses JQL text ("" or blank: the query of every issue). */
    static JqlQuery parse(String jql) {
        JqlParser parser = new JqlParser(lex(jql == null ? "" : jql));
        return parser.query();
    }

    /** Combines the builder's tokens into one clause (null when there are none). */
    static Clause parseTokens(List<Tok> tokens) {
        if (tokens.isEmpty()) return null;
        List<Tok> all = new ArrayList<>(tokens);
        all.add(Tok.of(T.EOF, ""));
        JqlParser parser = new JqlParser(all);
        Clause c = parser.or();
        if (parser.peek().type != T.EOF) throw parser.expecting("either 'OR' or 'AND'", parser.peek());
        return c;
    }

    // ---- lexer ----

    private static List<Tok> lex(String s) {
        List<Tok> out = new ArrayList<>();
        int i = 0, n = s.length();
        while (i < n) {
            char c = s.charAt(i);
            int start = i;
            if (Character.isWhitespace(c)) { i++; continue; }
            switch (c) {
                case '(': out.add(new Tok(T.LPAREN, "(", start, null)); i++; continue;
                case ')': out.add(new Tok(T.RPAREN, ")", start, null)); i++; continue;
                case ',': out.add(new Tok(T.COMMA, ",", start, null)); i++; continue;
                case '=': out.add(new Tok(T.OP, "=", start, null)); i++; continue;
                case '~': out.add(new Tok(T.OP, "~", start, null)); i++; continue;
                case '!':
                    if (i + 1 < n && (s.charAt(i + 1) == '=' || s.charAt(i + 1) == '~')) { out.add(new Tok(T.OP, s.substring(i, i + 2), start, null)); i += 2; }
                    else { out.add(new Tok(T.NOT, "!", start, null)); i++; }
                    continue;
                case '<': case '>':
                    if (i + 1 < n && s.charAt(i + 1) == '=') { out.add(new Tok(T.OP, s.substring(i, i + 2), start, null)); i += 2; }
                    else { out.add(new Tok(T.OP, String.valueOf(c), start, null)); i++; }
                    continue;
                case '&': case '|':
                    if (i + 1 < n && s.charAt(i + 1) == c) { out.add(new Tok(c == '&' ? T.AND : T.OR, s.substring(i, i + 2), start, null)); i += 2; continue; }
                    throw new JqlException("Error in the JQL Query: The character '" + c + "' is a reserved JQL character. You must enclose it in a string or use the escape '\\u" + String.format("%04x", (int) c) + "' instead." + at(start));
                case '"': case '\'': {
                    StringBuilder sb = new StringBuilder();
                    i++;
                    while (true) {
                        if (i >= n) throw new JqlException("Error in the JQL Query: The quoted string '" + s.substring(start) + "' has not been completed." + at(start));
                        char d = s.charAt(i);
                        if (d == c) { i++; break; }
                        if (d == '\\' && i + 1 < n) {
                            char e = s.charAt(i + 1);
                            if (e == 'n') sb.append('\n');
                            else if (e == 't') sb.append('\t');
                            else if (e == 'r') sb.append('\r');
                            else if (e == 'u' && i + 5 < n) { sb.append((char) Integer.parseInt(s.substring(i + 2, i + 6), 16)); i += 4; }
                            else sb.append(e);
                            i += 2;
                            continue;
                        }
                        sb.append(d);
                        i++;
                    }
                    out.add(new Tok(T.STRING, sb.toString(), start, null));
                    continue;
                }
                case '[': case ']': case '{': case '}':
                    throw new JqlException("Error in the JQL Query: The character '" + c + "' is a reserved JQL character. You must enclose it in a string or use the escape '\\u" + String.format("%04x", (int) c) + "' instead." + at(start));
                default:
            }
            StringBuilder w = new StringBuilder();
            while (i < n) {
                char d = s.charAt(i);
                if (Character.isWhitespace(d) || "()[]{},=!<>~&|\"'".indexOf(d) >= 0) {
                    if (d == '[' && w.toString().equalsIgnoreCase("cf")) {
                        int close = s.indexOf(']', i);
                        if (close < 0) throw new JqlException("Error in the JQL Query: Expecting ']' but got the end of the query." + at(i));
                        w.append(s, i, close + 1);
                        i = close + 1;
                        continue;
                    }
                    break;
                }
                if (d == '\\' && i + 1 < n) { w.append(s.charAt(i + 1)); i += 2; continue; }
                w.append(d);
                i++;
            }
            String word = w.toString();
            String lower = word.toLowerCase(Locale.ROOT);
            out.add(new Tok(lower.equals("and") ? T.AND : lower.equals("or") ? T.OR : lower.equals("not") ? T.NOT : T.WORD, word, start, null));
        }
        out.add(new Tok(T.EOF, "", n, null));
        return out;
    }

    private static String at(int pos) { return pos < 0 ? "" : " (line 1, character " + (pos + 1) + ")"; }

    // ---- parser ----

    private Tok peek() { return toks.get(p); }
    private Tok peek2() { return p + 1 < toks.size() ? toks.get(p + 1) : toks.get(toks.size() - 1); }
    private Tok next() { Tok t = toks.get(p); if (t.type != T.EOF) p++; return t; }

    private JqlException expecting(String what, Tok got) {
        String gotText = got.type == T.EOF ? "the end of the query" : "'" + got.text + "'";
        return new JqlException("Error in the JQL Query: Expecting " + what + " but got " + gotText + "." + at(got.pos));
    }

    private JqlQuery query() {
        Clause where = null;
        if (peek().type != T.EOF && !peek().isWord("order")) where = or();
        List<JqlQuery.Sort> sorts = new ArrayList<>();
        if (peek().isWord("order")) {
            next();
            if (!peek().isWord("by")) throw expecting("'by'", peek());
            next();
            do {
                Tok f = next();
                if (f.type != T.WORD && f.type != T.STRING || f.type == T.WORD && Clauses.RESERVED.contains(f.text.toLowerCase(Locale.ROOT)))
                    throw expecting("a field name", f);
                boolean desc = false;
                if (peek().isWord("asc")) next();
                else if (peek().isWord("desc")) { next(); desc = true; }
                sorts.add(new JqlQuery.Sort(f.text, desc));
            } while (peek().type == T.COMMA && next() != null);
        }
        if (peek().type != T.EOF) throw expecting(where == null ? "a field name" : "either 'OR' or 'AND'", peek());
        return new JqlQuery(where, sorts);
    }

    Clause or() {
        List<Clause> parts = new ArrayList<>();
        parts.add(and());
        while (peek().type == T.OR) { next(); parts.add(and()); }
        return parts.size() == 1 ? parts.get(0) : new Clauses.Or(parts);
    }

    private Clause and() {
        List<Clause> parts = new ArrayList<>();
        parts.add(not());
        while (peek().type == T.AND) { next(); parts.add(not()); }
        return parts.size() == 1 ? parts.get(0) : new Clauses.And(parts);
    }

    private Clause not() {
        Tok t = peek();
        if (t.type == T.NOT) { next(); return new Clauses.Not(not()); }
        if (t.type == T.LPAREN) {
            next();
            Clause c = or();
            if (peek().type != T.RPAREN) throw expecting("')'", peek());
            next();
            return c;
        }
        if (t.type == T.CLAUSE) { next(); return t.clause; }
        return terminal();
    }

    private TerminalClause terminal() {
        Tok f = next();
        if (f.type != T.WORD && f.type != T.STRING || f.type == T.WORD && Clauses.RESERVED.contains(f.text.toLowerCase(Locale.ROOT)))
            throw expecting("a field name", f);
        String field = f.text;
        Operator op = operator(field);
        Operand operand = operand(op, field);
        return new TerminalClauseImpl(field, op, operand);
    }

    private Operator operator(String field) {
        Tok t = next();
        if (t.type == T.OP) {
            if (t.text.equals("=")) return Operator.EQUALS;
            if (t.text.equals("!=")) return Operator.NOT_EQUALS;
            // Every operator other than '=' and '!=' is refused for every field in this stub,
            // unlike Jira, which accepts '<', '>', '<=', '>=', '~' and '!~' on fields that support
            // them, such as dates, numbers and text.
            throw new JqlException("The operator '" + t.text + "' is not supported by the '" + field + "' field.");
        }
        if (t.isWord("in")) return Operator.IN;
        if (t.isWord("is")) {
            if (peek().type == T.NOT) { next(); return Operator.IS_NOT; }
            return Operator.IS;
        }
        if (t.type == T.NOT && peek().isWord("in")) { next(); return Operator.NOT_IN; }
        String got = t.type == T.EOF ? "the end of the query" : "'" + t.text + "'";
        // Jira's history operators WAS, WAS IN, WAS NOT, WAS NOT IN and CHANGED are not recognised
        // here: 'was' lexes as a plain word and ends up at this generic error, whereas Jira
        // accepts them.
        throw new JqlException("Error in the JQL Query: Expecting operator but got " + got + ". The valid operators are '=', '!=', "
                + "'<', '>', '<=', '>=', '~', '!~', 'IN', 'NOT IN', 'IS' and 'IS NOT'." + at(t.pos));
    }

    private Operand operand(Operator op, String field) {
        Tok t = peek();
        Operand operand;
        boolean list = false;
        if (t.type == T.LPAREN) { operand = list(); list = true; }
        else if ((t.type == T.WORD || t.type == T.STRING) && peek2().type == T.LPAREN) operand = function();
        else if (t.type == T.WORD || t.type == T.STRING) { Object v = literal(next()); operand = v == null ? LiteralOperand.empty() : LiteralOperand.of(v); }
        else throw expecting("either a value, list or function", t);
        if (op == Operator.IS || op == Operator.IS_NOT) {
            if (!(operand instanceof LiteralOperand) || !((LiteralOperand) operand).isEmpty())
                throw new JqlException("The operator '" + op.getDisplayString() + "' only supports searching for EMPTY values, not '" + Clauses.operand(operand) + "', for the '" + field + "' field.");
        } else if (op == Operator.IN || op == Operator.NOT_IN) {
            if (!list && !(operand instanceof FunctionOperand))
                throw new JqlException("The operator '" + op.getDisplayString() + "' does not support the single value " + Clauses.operand(operand) + " for the '" + field + "' field. Use a list of values, e.g. (" + Clauses.operand(operand) + "), or a function.");
        } else if (list) {
            throw new JqlException("The operator '" + op.getDisplayString() + "' does not support the list of values " + Clauses.operand(operand) + " for the '" + field + "' field. Use 'in' instead.");
        }
        return operand;
    }

    private Operand list() {
        next(); // (
        List<Operand> items = new ArrayList<>();
        List<Object> literals = new ArrayList<>();
        boolean functions = false;
        do {
            Tok t = peek();
            if ((t.type == T.WORD || t.type == T.STRING) && peek2().type == T.LPAREN) { items.add(function()); functions = true; }
            else if (t.type == T.WORD || t.type == T.STRING) { Object v = literal(next()); literals.add(v); items.add(LiteralOperand.of(v)); }
            else throw expecting("either a value or function", t);
        } while (peek().type == T.COMMA && next() != null);
        if (peek().type != T.RPAREN) throw expecting("either ',' or ')'", peek());
        next();
        return functions ? new ListOperand(items) : new LiteralOperand(literals);
    }

    private FunctionOperand function() {
        Tok name = next();
        next(); // (
        List<String> args = new ArrayList<>();
        if (peek().type != T.RPAREN) {
            do {
                Tok a = next();
                if (a.type != T.WORD && a.type != T.STRING) throw expecting("a function argument", a);
                args.add(a.text);
            } while (peek().type == T.COMMA && next() != null);
        }
        if (peek().type != T.RPAREN) throw expecting("either ',' or ')'", peek());
        next();
        return new FunctionOperand(name.text, args);
    }

    private Object literal(Tok t) {
        if (t.type == T.STRING) return t.text;
        String lower = t.text.toLowerCase(Locale.ROOT);
        if (lower.equals("empty") || lower.equals("null")) return null;
        if (Clauses.RESERVED.contains(lower)) throw expecting("either a value, list or function", t);
        if (t.text.matches("-?\\d{1,18}")) return Long.valueOf(t.text);
        return t.text;
    }
}
