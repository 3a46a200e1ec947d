package com.welletro.pocketcloudfree.persistence.tables;

/**
 * Connection table defines a database table used to store desktops or host.
 */
public class ConnectionsTable {
    /**
     * Indexes of the columns in the table to avoid calling getColumnIndex
     */
    public enum Columns {
        /**
         * Indexes must follow the column order in CREATE_CONNECTIONS_TABLE (id, automatic, type,
         * host_id, data). Reordering either side makes cursor reads return the wrong column.
         */
        ID(0), AUTOMATIC(1), TYPE(2), HOST_ID(3), DATA(4);

        public final int columnIndex;

        Columns(int index) {
            columnIndex = index;
        }
    }

    public static final String NAME = "connections";

    /**
     * Create table sql statement
     */
    public static final String CREATE_CONNECTIONS_TABLE = "create table " + NAME + " (" +
            "id integer primary key autoincrement, automatic integer, type integer, " +
            "host_id text, data text)";
}
