// Stand-in for the WebWork 1 API: declares only the members this plug-in calls (see README, "Stand-ins").
package webwork.action;

public class ServletActionContext {
    /** The request the current thread serves (null outside a request). */
    public static javax.servlet.http.HttpServletRequest getRequest() { return standin.Host.request(); }
}
