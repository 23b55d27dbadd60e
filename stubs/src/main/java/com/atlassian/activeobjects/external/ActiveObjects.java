// Stand-in for the Atlassian ActiveObjects API: declares only the members this plug-in calls (see README, "Stand-ins").
package com.atlassian.activeobjects.external;

import java.util.*;

public interface ActiveObjects {
    <K> int count(Class<? extends net.java.ao.RawEntity<K>> a0, net.java.ao.Query a1);
    <T extends net.java.ao.RawEntity<K>, K> T create(Class<T> a0, net.java.ao.DBParam... a1);
    void delete(net.java.ao.RawEntity<?>... a0);
    <T extends net.java.ao.RawEntity<K>, K> T[] find(Class<T> a0);
    <T extends net.java.ao.RawEntity<K>, K> T[] find(Class<T> a0, net.java.ao.Query a1);
    void migrate(Class<? extends net.java.ao.RawEntity<?>>... a0);
}
