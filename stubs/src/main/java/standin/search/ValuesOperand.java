// Stand-in Jira search: a literal operand (one value, several values in "in (...)", or EMPTY when the list is empty).
package standin.search;

import com.atlassian.query.operand.Operand;
import java.util.ArrayList;
import java.util.List;

public class ValuesOperand implements Operand {
    private final List<String> values;
    public ValuesOperand(List<String> values) { this.values = new ArrayList<>(values); }
    public List<String> getValues() { return values; }
    public boolean isEmpty() { return values.isEmpty(); }
    @Override public String toString() { return values.isEmpty() ? "EMPTY" : values.size() == 1 ? values.get(0) : values.toString(); }
}
