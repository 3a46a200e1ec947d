package com.welletro.pocketcloudfree.view.data.sqlite;

import android.graphics.Rect;

import com.welletro.pocketcloudfree.view.ViewConnection;

/**
 * Mutable value object for one VMware View connection, as stored in the view connections table.
 */
public class ViewConnectionSQLiteImpl implements ViewConnection {
  public long id;
  public long creationDate;
  public String name;
  public String address;
  public String port;
  public String user;
  public String password;
  public int console;
  public String viewServer;
  public String viewPort;
  public String viewUser;
  public String viewPassword;
  public String viewDomain;
  public String viewDesktop;
  public int ssl;
  public int trust;
  public int kbLayout;
  public int width;
  public int height;
  public Rect resolution;
  public Integer sortId;

  @Override
  public long getId() {
    return id;
  }

  @Override
  public void setId(long id) {
    this.id = id;
  }

  @Override
  public long getCreationDate() {
    return creationDate;
  }

  @Override
  public void setCreationDate(long creationDate) {
    this.creationDate = creationDate;
  }

  @Override
  public String getName() {
    return name;
  }

  @Override
  public void setName(String name) {
    this.name = name;
  }

  @Override
  public String getAddress() {
    return address;
  }

  @Override
  public void setAddress(String address) {
    this.address = address;
  }

  @Override
  public String getPort() {
    return port;
  }

  @Override
  public void setPort(String port) {
    this.port = port;
  }

  @Override
  public String getUser() {
    return user;
  }

  @Override
  public void setUser(String user) {
    this.user = user;
  }

  @Override
  public String getPassword() {
    return password;
  }

  @Override
  public void setPassword(String password) {
    this.password = password;
  }

  @Override
  public int getConsole() {
    return console;
  }

  @Override
  public void setConsole(int console) {
    this.console = console;
  }

  @Override
  public String getViewserver() {
    return viewServer;
  }

  @Override
  public void setViewserver(String viewServer) {
    this.viewServer = viewServer;
  }

  @Override
  public String getViewport() {
    return viewPort;
  }

  @Override
  public void setViewport(String viewPort) {
    this.viewPort = viewPort;
  }

  @Override
  public String getViewuser() {
    return viewUser;
  }

  @Override
  public void setViewuser(String viewUser) {
    this.viewUser = viewUser;
  }

  @Override
  public String getViewpassword() {
    return viewPassword;
  }

  @Override
  public void setViewpassword(String viewPassword) {
    this.viewPassword = viewPassword;
  }

  @Override
  public String getViewdomain() {
    return viewDomain;
  }

  @Override
  public void setViewdomain(String viewDomain) {
    this.viewDomain = viewDomain;
  }

  @Override
  public String getViewdesktop() {
    return viewDesktop;
  }

  @Override
  public void setViewdesktop(String viewDesktop) {
    this.viewDesktop = viewDesktop;
  }

  @Override
  public int getSsl() {
    return ssl;
  }

  @Override
  public void setSsl(int ssl) {
    this.ssl = ssl;
  }

  @Override
  public int getTrust() {
    return trust;
  }

  @Override
  public void setTrust(int trust) {
    this.trust = trust;
  }

  @Override
  public int getKbLayout() {
    return kbLayout;
  }

  @Override
  public void setKbLayout(int kbLayout) {
    this.kbLayout = kbLayout;
  }

  /**
   * Creates an empty Rect on first use; through setResolution, width and height become 0 too.
   */
  @Override
  public Rect getResolution() {
    if (resolution == null)
      setResolution(new Rect());
    return resolution;
  }

  @Override
  public void setResolution(Rect resolution) {
    this.resolution = resolution;
    setWidth(resolution.width());
    setHeight(resolution.height());
  }

  @Override
  public int getWidth() {
    return width;
  }

  @Override
  public void setWidth(int width) {
    this.width = width;
  }

  @Override
  public int getHeight() {
    return height;
  }

  @Override
  public void setHeight(int height) {
    this.height = height;
  }

  @Override
  public Integer getSortId() {
    return sortId;
  }

  @Override
  public void setSortId(int sortId) {
    this.sortId = sortId;
  }
}
