/*
 * Names the table of manually saved RDP connections and maps each column to its index and column
 * name; LAST_COLUMN_ID is 16 although the indices 0 to 16 with one skipped give only 16 columns.
 */
package com.welletro.pocketcloudfree.rdp;

public class RdpTable {

  public static final String NAME = "rdp_connections";
  public static final int LAST_COLUMN_ID = 16;

  public static enum Columns {
    ID(0, "id"),
    Host(1, "address"),
    Port(2, "port"),
    Username(3, "user"),
    Password(4, "password"),
    Resolution(5, "resolution"),
    Label(6, "name"),
    EnableConsole(7, "console"),
    CreationDate(8, "creationDate"),
    Domain (9, "domain"),
    KeyboardLayout(10, "kblayout"),
    EnableNLA (11, "nla"),
    // index 12 is unused
    EnableFileRedirection (13, "frd"),
    /**
     * Links a row to a row of the gateway table by its id.
     */
    RDGatewayId (14, "rdgw_id"),
    Width(15, "width"),
    Height(16, "height");

    private Columns(int index, String name) {
      this.index = index;
      this.name = name;
    }

    public final int index;
    public final String name;
  }
}
