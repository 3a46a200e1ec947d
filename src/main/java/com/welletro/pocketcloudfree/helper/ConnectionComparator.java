/*
 * Orders connections by name in descending order, for example "b" before "a", by comparing the
 * second name against the first.
 */
package com.welletro.pocketcloudfree.helper;

import com.welletro.pocketcloudfree.Connection;

import java.util.Comparator;

public class ConnectionComparator implements Comparator<Connection> {
    public int compare(Connection object1, Connection object2) {
        return object2.getName().compareTo(object1.getName());
    }
}
