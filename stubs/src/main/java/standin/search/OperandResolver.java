// Stand-in Jira search: JqlOperandResolver. Literal operands give their values (Long, String, EMPTY), function operands
// the values of the JQL function registered under that name (JqlFunctions), lists the values of their elements.
package standin.search;

import com.atlassian.jira.jql.operand.JqlOperandResolver;
import com.atlassian.jira.jql.operand.QueryLiteral;
import com.atlassian.jira.jql.query.QueryCreationContext;
import com.atlassian.jira.plugin.jql.function.AbstractJqlFunction;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.query.clause.TerminalClause;
import com.atlassian.query.operand.FunctionOperand;
import com.atlassian.query.operand.Operand;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Only getValues is offered; Jira's JqlOperandResolver also validates operands and answers
 * questions such as isEmptyOperand, isFunctionOperand and isListOperand.
 */
public class OperandResolver implements JqlOperandResolver {

    public List<QueryLiteral> getValues(ApplicationUser user, Operand operand, TerminalClause clause) {
        return values(new QueryContext(user, Collections.emptySet()), operand, clause);
    }

    /** The JQL function registered under this name, or null. */
    public static AbstractJqlFunction function(String name) {
        Object f = name == null ? null : JqlFunctions.get(name);
        return f instanceof AbstractJqlFunction ? (AbstractJqlFunction) f : null;
    }

    /** The operand's values; null for a function nobody registered (as Jira). */
    public static List<QueryLiteral> values(QueryCreationContext context, Operand operand, TerminalClause clause) {
        List<QueryLiteral> out = new ArrayList<>();
        if (operand == null) return out;
        if (operand instanceof FunctionOperand) {
            FunctionOperand fo = (FunctionOperand) operand;
            AbstractJqlFunction f = function(fo.getName());
            if (f == null) return null;
            List<QueryLiteral> values = f.getValues(context, fo, clause);
            return values == null ? out : new ArrayList<>(values);
        }
        if (operand instanceof ListOperand) {
            for (Operand o : ((ListOperand) operand).getOperands()) {
                List<QueryLiteral> values = values(context, o, clause);
                if (values != null) out.addAll(values);
            }
            return out;
        }
        if (operand instanceof LiteralOperand) {
            LiteralOperand lo = (LiteralOperand) operand;
            if (lo.isEmpty()) out.add(new QueryLiteral(operand));
            for (Object v : lo.getLiterals()) {
                if (v == null) out.add(new QueryLiteral(operand));
                else if (v instanceof Number) out.add(new QueryLiteral(operand, ((Number) v).longValue()));
                else out.add(new QueryLiteral(operand, v.toString()));
            }
            return out;
        }
        if (operand instanceof ValuesOperand) {
            ValuesOperand vo = (ValuesOperand) operand;
            if (vo.isEmpty()) out.add(new QueryLiteral(operand));
            for (String v : vo.getValues()) out.add(v == null ? new QueryLiteral(operand) : new QueryLiteral(operand, v));
            return out;
        }
        return out;
    }
}
