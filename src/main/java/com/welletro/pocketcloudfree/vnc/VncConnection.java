/*
 * Defines the accessors a VNC connection record exposes: host, port, credentials, MAC address,
 * status, creation time, nickname, operating system code and sort position. The DAOs persist these
 * records, and VncConnectionListAdapter presents them in lists.
 */
package com.welletro.pocketcloudfree.vnc;

public interface VncConnection {

	public long getId();
	public void setId (long id);
	public String getHost();
	public void setHost(String host);
	public String getUsername();
	public void setUsername(String username);
	public String getPassword();
	public void setPassword(String password);
	public String getPort();
	public void setPort(String port);
	public long getCreationDate();
	public void setCreationDate (long creationDate);
	public String getName();
	public void setName (String name);
	public int getOs();
	public void setOs (int os);
	public boolean isAutomatic();
	public String getMACAddress();
	public void setMACAddress(String mac);
	public String getStatus();
	public void setStatus (String status);
	public void setSortId (int sortId);
	public Integer getSortId();
	
	public String toString();
}
