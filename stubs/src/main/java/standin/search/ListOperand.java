// Stand-in Jira search: a JQL list that holds functions besides literals, e.g. "in (10000, subprojectsOf(APP))".
package standin.search;

import com.atlassian.query.operand.Operand;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ListOperand implements Operand {
    private final List<Operand> operands;
    public ListOperand(List<? extends Operand> operands) { this.operands = Collections.unmodifiableList(new ArrayList<>(operands)); }
    public List<Operand> getOperands() { return operands; }
    @Override public String toString() {
        List<String> parts = new ArrayList<>();
        for (Operand o : operands) parts.add(Clauses.operand(o));
        return "(" + String.join(", ", parts) + ")";
    }
}
