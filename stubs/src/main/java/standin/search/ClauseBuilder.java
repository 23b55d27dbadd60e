// Stand-in Jira search: JqlClauseBuilder (and its ConditionBuilder) as Jira's: one mutable builder, every call returns
// it; clauses must be joined by and()/or() (Jira's default "none"), sub()/endsub() nest, not() negates what follows;
// buildQuery() combines them with Jira's precedence (NOT > AND > OR) and throws IllegalStateException when malformed.
package standin.search;

import com.atlassian.jira.jql.builder.ConditionBuilder;
import com.atlassian.jira.jql.builder.JqlClauseBuilder;
import com.atlassian.query.Query;
import com.atlassian.query.clause.Clause;
import com.atlassian.query.clause.TerminalClauseImpl;
import com.atlassian.query.operand.Operand;
import com.atlassian.query.operator.Operator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class ClauseBuilder implements JqlClauseBuilder {
    /**
     * Every clause and every and/or/not/sub/endsub call only appends a token. So two clauses with
     * no and()/or() between them are not refused at the second call, as Jira's builder refuses
     * them with IllegalStateException. Any such error can only come later, from buildQuery.
     */
    private final List<JqlParser.Tok> tokens = new ArrayList<>();

    private final class Condition implements ConditionBuilder {
        private final String field;
        Condition(String field) { this.field = field; }
        public JqlClauseBuilder eq(Long value) { return add(field, Operator.EQUALS, LiteralOperand.of(value)); }
        public JqlClauseBuilder eq(String value) { return add(field, Operator.EQUALS, LiteralOperand.of(value)); }
        public JqlClauseBuilder isEmpty() { return add(field, Operator.IS, LiteralOperand.empty()); }
    }

    /** Adds a ready-made clause (the stand-in's own way in, e.g. for tests). */
    public JqlClauseBuilder addClause(Clause clause) { tokens.add(JqlParser.Tok.clause(clause)); return this; }

    private JqlClauseBuilder add(String field, Operator op, Operand operand) { return addClause(new TerminalClauseImpl(field, op, operand)); }

    private JqlClauseBuilder values(String field, Object[] values) {
        if (values == null || values.length == 0) throw new IllegalArgumentException("Trying to add a '" + field + "' condition without values.");
        return add(field, values.length == 1 ? Operator.EQUALS : Operator.IN, new LiteralOperand(Arrays.asList(values)));
    }

    private JqlClauseBuilder token(JqlParser.T type, String text) { tokens.add(JqlParser.Tok.of(type, text)); return this; }

    public JqlClauseBuilder addCondition(String a0, Operator a1, Operand a2) { return add(a0, a1, a2); }
    public ConditionBuilder affectedVersion() { return new Condition("affectedVersion"); }
    public JqlClauseBuilder affectedVersion(String a0) { return values("affectedVersion", new Object[] {a0}); }
    public JqlClauseBuilder affectedVersionIsEmpty() { return add("affectedVersion", Operator.IS, LiteralOperand.empty()); }
    public JqlClauseBuilder and() { return token(JqlParser.T.AND, "AND"); }
    public ConditionBuilder component() { return new Condition("component"); }
    public JqlClauseBuilder component(Long... a0) { return values("component", a0); }
    public ConditionBuilder customField(Long a0) { return new Condition("cf[" + a0 + "]"); }
    public JqlClauseBuilder endsub() { return token(JqlParser.T.RPAREN, ")"); }
    public JqlClauseBuilder fixVersion(Long a0) { return values("fixVersion", new Object[] {a0}); }
    public JqlClauseBuilder fixVersion(String a0) { return values("fixVersion", new Object[] {a0}); }
    public JqlClauseBuilder fixVersionIsEmpty() { return add("fixVersion", Operator.IS, LiteralOperand.empty()); }
    public JqlClauseBuilder not() { return token(JqlParser.T.NOT, "NOT"); }
    public JqlClauseBuilder or() { return token(JqlParser.T.OR, "OR"); }
    public JqlClauseBuilder project(String... a0) { return values("project", a0); }
    public JqlClauseBuilder statusCategory(String... a0) { return values("statusCategory", a0); }
    public JqlClauseBuilder sub() { return token(JqlParser.T.LPAREN, "("); }
    public JqlClauseBuilder unresolved() { return add("resolution", Operator.EQUALS, LiteralOperand.of("Unresolved")); }

    public Query buildQuery() {
        try {
            return new JqlQuery(JqlParser.parseTokens(tokens), Collections.emptyList());
        } catch (JqlParser.JqlException e) {
            throw new IllegalStateException("The JQL builder holds no complete query (" + e.getMessage() + "): " + describe());
        }
    }

    private String describe() {
        List<String> parts = new ArrayList<>();
        for (JqlParser.Tok t : tokens) parts.add(t.text);
        return String.join(" ", parts);
    }

    @Override public String toString() { return describe(); }
}
