package com.welletro.pocketcloudfree.vnc.data.sqlite;

import com.welletro.pocketcloudfree.vnc.VncConnection;

/**
 * Mutable value object for one manually added VNC connection, as stored in the vnc_connections
 * table.
 */
public class VncConnectionSQLiteImpl implements VncConnection {
	public long id;
	public String host;
	public String port;
	public String username;
	public String password;
	public String macAddress;
	public String name;
	public int os;
	public long creationDate;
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
	public String getHost() {
		return host;
	}

	@Override
	public void setHost(String host) {
		this.host = host;
	}

	@Override
	public String getUsername() {
		return username;
	}

	@Override
	public void setUsername(String username) {
		this.username = username;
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
	public String getPort() {
		return port;
	}

	@Override
	public void setPort(String port) {
		this.port = port;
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
	public int getOs() {
		return os;
	}

	@Override
	public void setOs(int os) {
		this.os = os;
	}

	/**
	 * Connections of this type are always manual. isAutomatic and getStatus return fixed values,
	 * and setStatus ignores its argument.
	 */
	@Override
	public boolean isAutomatic() {
		return false;
	}

	@Override
	public String getMACAddress() {
		return macAddress;
	}

	@Override
	public void setMACAddress(String mac) {
		this.macAddress = mac;
	}

	@Override
	public String getStatus() {
		return "manual";
	}

	@Override
	public void setStatus(String status) {
	}

	@Override
	public void setSortId(int sortId) {
		this.sortId = sortId;
	}

	@Override
	public Integer getSortId() {
		return sortId;
	}
}
