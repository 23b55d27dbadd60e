// Stand-in for the WebWork 1 API: declares only the members this plug-in calls (see README, "Stand-ins").
package webwork.action;

import java.util.*;

public interface Action {
}
