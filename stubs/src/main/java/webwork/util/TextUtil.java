// Stand-in for the WebWork 1 API: declares only the members this plug-in calls (see README, "Stand-ins").
package webwork.util;

public class TextUtil {
    /** The text with &amp;, &lt;, &gt;, quotes escaped for HTML. */
    public static String escapeHTML(String text) { return text == null ? null : standin.web.Views.escape(text); }
}
