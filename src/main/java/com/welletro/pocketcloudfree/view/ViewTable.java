package com.welletro.pocketcloudfree.view;

/**
 * Defines the view connections table.
 */
public class ViewTable {

  /**
   * The table name.
   */
  public static final String NAME = "view_connections";

  /**
   * Must equal Height.index, the highest column position.
   */
  public static final int LAST_COLUMN_ID = 19;
  /**
   * Defines all columns used in the table, along with their order in the table.
   */
  public enum Columns {
    ID(0, "id"), 
    Host(1, "address"), 
    Port(2, "port"), 
    Username(3, "user"), 
    Password(4, "password"), 
    Resolution(5, "resolution"), 
    Name(6, "name"), 
    Console(7, "console"), 
    ViewServer(8, "viewserver"), 
    ViewPort(9, "viewport"), 
    ViewUser(10, "ViewUser"), 
    ViewPassword(11, "ViewPassword"), 
    ViewDomain(12, "ViewDomain"), 
    ViewDesktop(13, "ViewDesktop"), 
    EnableSSL(14, "ssl"),
    CreationDate(15, "creationDate"),
    Trust(16, "trust"),
    KeyboardLayout(17, "kblayout"),
    Width(18, "width"),
    Height(19, "height");


    public final int index;
    public final String name;

    private Columns(int index, String name) {
      this.index = index;
      this.name = name;
    }
  }


}
