/*
 * Declares the data of one View connection: a host address, port, credentials and display
 * settings, alongside the View server, port, user, password, domain and desktop, plus security,
 * trust and keyboard settings. The SQLite DAO in this package copies these values to and from
 * table columns, and it encrypts both passwords on the way in. The list adapter wraps an instance
 * so that it can appear in the general connection list.
 */
package com.welletro.pocketcloudfree.view;

import android.graphics.Rect;

/**
 * VMware View Connection model interface
 */
public interface ViewConnection {
  
  /**
   * The SQLite DAO treats -1 as not yet stored. newImpl sets it, and save inserts a new row and
   * then writes the generated row id back through setId.
   */
  public abstract long getId();

  public abstract long getCreationDate();

  public abstract String getName();

  public abstract String getAddress();

  public abstract String getPort();
  
  public abstract String getUser();

  public abstract String getPassword();

  /**
   * save reads both width and height from this Rect, so it must be set before a connection is
   * saved.
   */
  public abstract Rect getResolution();
  
  public abstract int getConsole();

  public abstract String getViewserver();

  public abstract String getViewport();

  public abstract String getViewuser();

  public abstract String getViewpassword();
 
  public abstract String getViewdomain();

  public abstract String getViewdesktop();
  
  public abstract int getSsl();

  public abstract int getTrust();

  public abstract int getKbLayout();
  
  public abstract int getWidth();
  
  public abstract int getHeight();
  
  public abstract void setId(long id);

  public abstract void setName(String name);
  
  public abstract void setCreationDate(long creationDate);

  public abstract void setAddress(String address);
  
  public abstract void setPort(String port);

  public abstract void setUser(String user);
  
  public abstract void setPassword(String password);

  public abstract void setResolution(Rect resolution);

  public abstract void setConsole(int console);

  public abstract void setViewserver(String viewServer);

  public abstract void setViewport(String viewPort);
  
  public abstract void setViewuser(String viewUser);

  public abstract void setViewpassword(String viewPassword);

  public abstract void setViewdomain(String domain);
  
  public abstract void setViewdesktop(String viewdesktop);

  public abstract void setSsl(int ssl);

  public abstract void setTrust(int trust);

  public abstract void setKbLayout(int layout);
  
  public abstract void setWidth(int width);

  public abstract void setHeight(int height);

  /**
   * The return type is boxed, so the value can be absent. createFromRow sets it only when a
   * matching sorted_connections row exists.
   */
  public abstract Integer getSortId();

  public abstract void setSortId(int sortId);
}
