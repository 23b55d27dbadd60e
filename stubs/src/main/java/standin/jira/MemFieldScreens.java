// Stand-in Jira: field screens. One screen, the default (FieldScreen.DEFAULT_SCREEN_ID), with one tab that records
// the field ids added to it.
package standin.jira;

import com.atlassian.jira.issue.fields.screen.FieldScreen;
import com.atlassian.jira.issue.fields.screen.FieldScreenManager;
import com.atlassian.jira.issue.fields.screen.FieldScreenTab;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public final class MemFieldScreens implements FieldScreenManager {
    private final Screen defaultScreen = new Screen(FieldScreen.DEFAULT_SCREEN_ID, "Default Screen");

    /**
     * Any id other than the default screen's gives null, because only that screen exists here;
     * Jira finds every stored screen.
     */
    @Override public FieldScreen getFieldScreen(Long id) { return defaultScreen.id.equals(id) ? defaultScreen : null; }
    @Override public Collection<FieldScreen> getFieldScreens() { return Collections.singletonList(defaultScreen); }

    public static final class Screen implements FieldScreen {
        private final Long id;
        private final String name;
        private final List<Tab> tabs = new ArrayList<>();
        Screen(Long id, String name) { this.id = id; this.name = name; tabs.add(new Tab("Field Tab")); }
        public Long getId() { return id; }
        public String getName() { return name; }
        @Override public boolean containsField(String fieldId) { for (Tab t : tabs) if (t.fields().contains(fieldId)) return true; return false; }
        @Override public FieldScreenTab getTab(int index) { return tabs.get(index); }
        @Override public String toString() { return name + " " + tabs; }
    }

    public static final class Tab implements FieldScreenTab {
        private final String name;
        private final List<String> fieldIds = Collections.synchronizedList(new ArrayList<>());
        Tab(String name) { this.name = name; }
        public String getName() { return name; }
        @Override public void addFieldScreenLayoutItem(String fieldId) { if (fieldId != null && !fieldIds.contains(fieldId)) fieldIds.add(fieldId); }
        /** The field ids on this tab, in the order they were added. */
        public List<String> fields() { synchronized (fieldIds) { return new ArrayList<>(fieldIds); } }
        @Override public String toString() { return name + fields(); }
    }
}
