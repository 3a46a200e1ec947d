/*
 * Names the table of Remote Desktop Gateway connections and maps each of its seven columns to an
 * index and column name; LAST_COLUMN_ID matches the last index, 6.
 */
package com.welletro.pocketcloudfree.rdp;

/**
 * RDGW Connections
 *
 */
public class RdgwTable {

  public static final String NAME = "rdgw_connections";
  public static final int LAST_COLUMN_ID = 6;

  public static enum Columns {
    ID(0, "id"),
    Host(1, "host"),
    UseRdpCredentials(2, "use_rdp_creds"),
    Username(3, "username"),
    Password(4, "password"),
    Domain(5, "domain"),
    CreationDate(6, "creationDate");

    private Columns(int index, String name) {
      this.index = index;
      this.name = name;
    }

    public final int index;
    public final String name;
  }
}
