// Stand-in Jira search: literal values as JQL holds them: Long (unquoted number), String (word or quoted), null (EMPTY).
// No values at all is the EMPTY operand (as in ValuesOperand); "in (...)" gives one literal per list element.
package standin.search;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class LiteralOperand extends ValuesOperand {
    private final List<Object> literals;

    public LiteralOperand(List<?> literals) {
        super(strings(literals));
        this.literals = Collections.unmodifiableList(new ArrayList<>(literals));
    }

    public static LiteralOperand of(Object... literals) { return new LiteralOperand(Arrays.asList(literals)); }
    public static LiteralOperand empty() { return new LiteralOperand(Collections.emptyList()); }

    /** Long, String or null (EMPTY) per value. */
    public List<Object> getLiterals() { return literals; }

    private static List<String> strings(List<?> literals) {
        List<String> out = new ArrayList<>();
        for (Object o : literals) out.add(o == null ? null : o.toString());
        return out;
    }

    @Override public String toString() {
        if (literals.isEmpty()) return "EMPTY";
        if (literals.size() == 1) return Clauses.literal(literals.get(0));
        List<String> parts = new ArrayList<>();
        for (Object o : literals) parts.add(Clauses.literal(o));
        return "(" + String.join(", ", parts) + ")";
    }
}
