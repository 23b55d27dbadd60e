// Stand-in for the Atlassian Events API: declares only the members this plug-in calls (see README, "Stand-ins").
package com.atlassian.event.api;

import java.util.*;

public interface EventPublisher {
    void publish(Object a0);
    void register(Object a0);
    void unregister(Object a0);
}
