package com.welletro.pocketcloudfree.connectionlist;

/**
 * Database to keep track of a sorted list of all connections.
 */
public class SortedConnectionTable {

    public static final String NAME = "sorted_connections";
    /**
     * Must equal the highest Columns index (SORTED_ID is 4); update both together.
     */
    public static final int LAST_COLUMN_ID = 4;

    /**
     * SortedConnections columns.
     */
    public enum Columns {
        ID(0, "id"),
        CONNECTION_ID(1, "connection_id"),
        TYPE(2, "type"),
        IS_AUTOMATIC(3, "is_automatic"),
        /**
         * The SQL name is "sort_id", not the constant name, so always use name.
         */
        SORTED_ID(4, "sort_id");

        public final int index;
        public final String name;

        private Columns(int key, String val) {
            index = key;
            name = val;
        }
    }

}
