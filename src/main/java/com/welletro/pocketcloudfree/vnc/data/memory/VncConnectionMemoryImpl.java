package com.welletro.pocketcloudfree.vnc.data.memory;

import com.welletro.pocketcloudfree.vnc.VncConnection;

/**
 * In-memory record of a discovered VNC connection. isAutomatic() always returns true, so the
 * DAO's save and delete always take their automatic branch for this type.
 */
public class VncConnectionMemoryImpl implements VncConnection {

	public long id;
	public String name;
	public String MACAddress;
	public String status;
	public long creationDate;
	public String host;
	public String port;
	public String username;
	public String password;
	public int os;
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

	@Override
	public boolean isAutomatic() {
		return true;
	}

	@Override
	public String getMACAddress() {
		return MACAddress;
	}

	@Override
	public void setMACAddress(String mac) {
		MACAddress = mac;
	}

	@Override
	public String getStatus() {
		return status;
	}

	@Override
	public void setStatus(String status) {
		this.status = status;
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
