// Stand-in Jira: the launcher. Does Jira's part for one build of the plug-in: reads atlassian-plugin.xml,
// creates the components and modules, seeds data and serves REST, actions and search on 127.0.0.1.
package standin;

public final class Launcher {
    private Launcher() { }

    public static void main(String[] args) throws Exception { throw new UnsupportedOperationException("TODO"); }
}
