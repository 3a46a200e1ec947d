/*
 * Presents a ViewConnection as a general Connection entry in the connection list. It forwards the
 * id, name, address, creation date and sort id to the wrapped object. The rest are fixed values:
 * type "view", manual status, not automatic, no MAC address and OS 0. Identity is a string built
 * once from id, type and the automatic flag, and equals and hashCode use only that string.
 */
package com.welletro.pocketcloudfree.view;

import com.welletro.pocketcloudfree.Connection;

public class ViewConnectionListAdapter implements Connection {

  /**
   * The DAO writes this value into the type column of sorted_connections. It matches what getType
   * returns.
   */
  public static final String TYPE = "view";
  private ViewConnection connection;
  private final String UID;

  public ViewConnectionListAdapter(ViewConnection conn) {
    connection = conn;
    // The UID is fixed at construction, so id 12 gives "12viewfalse". A later setId on the wrapped
    // connection does not change it, so wrap a connection only after it has its stored id.
    UID = getId() + getType() + isAutomatic();
  }

  @Override
  public String getAddress() {
    return connection.getAddress();
  }

  @Override
  public long getId() {
    return connection.getId();
  }

  @Override
  public Long getCreationDate() {
    return connection.getCreationDate();
  }
  
  @Override
  public String getName() {
    return connection.getName();
  }

  @Override
  public String getType() {
    return "view";
  }

  @Override
  public boolean isAutomatic() {
    return false;
  }

  @Override
  public String getMACAddress() {
    return null;
  }

  @Override
  public String getStatus() {
    return "manual";
  }

  @Override
  public int getOS() {
    return 0;
  }
  
  @Override
  public String listName() {
    // When no name is set, this falls back to "user@server", or to just the server when the View
    // user is also null. A null server is appended as the text "null".
    String name = null;
    if (connection.getName() != null) {
      name = connection.getName();
    } else {
      StringBuilder sb = new StringBuilder();
      if ( connection.getViewuser() != null)
        sb.append(connection.getViewuser()).append("@");
      sb.append(connection.getViewserver());
      name = sb.toString();
    }
    return name;
  }
  
  @Override
  public Integer getSortId() {
    return connection.getSortId();
  }

  @Override
  public String toString() {
    String id = "id: " + getId();
    String name = "name: " + getName();
    String type = "type: " + getType();
    String lname = "list name: " + listName();
    String auto = "automatic: " + isAutomatic();
    String mac = "mac address: " + getMACAddress();
    String status = "status: " + getStatus();
    String sortId = "sortId: " + getSortId();
    return id + "," + name + "," + type + "," + lname + "," + auto + "," + mac + "," + status + "," + sortId;
  }

  /**
   * Equality compares UIDs only, so any Connection type with the same UID is equal; anything
   * else is not.
   */
  @Override
  public boolean equals(Object o) {
    return o instanceof Connection && UID.equals(((Connection)o).getUID());
  }

  @Override
  public String getUID() {
    return UID;
  }

  @Override
  public int hashCode() {
    return UID.hashCode();
  }
}
