// Stand-in for the WebWork 1 API: declares only the members this plug-in calls (see README, "Stand-ins").
package webwork.util;

import java.util.*;

public class TextUtil {
    public static String escapeHTML(String a0) { return null; }
}
