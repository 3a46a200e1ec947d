/*
 * Wraps a VncConnection so it can be shown as a generic Connection. Most getters are forwarded to
 * the wrapped record, and the type is always "vnc". Identity is a UID string built once at
 * construction and used by equals and hashCode.
 */
package com.welletro.pocketcloudfree.vnc;

import com.welletro.pocketcloudfree.Connection;
import com.welletro.pocketcloudfree.helper.LogWrapper;

public class VncConnectionListAdapter implements Connection {

	private VncConnection connection;

	public static final String TYPE = "vnc";
	
	private final String UID;

	public VncConnectionListAdapter (VncConnection connection) {
		this.connection = connection;
		// UID joins the id, type and automatic flag, so id 5 automatic gives "5vnctrue" and manual
		// gives "5vncfalse". It is not recomputed if the wrapped id changes later.
		this.UID = getId() + getType() + isAutomatic();
		LogWrapper.i("Connection UID: " + getUID());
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
		return TYPE;
	}

	@Override
	public String getAddress() {
		return connection.getHost();
	}

	@Override
	public String listName() {
		// Falls back to the host when no nickname is set.
		return (connection.getName() != null ? connection.getName() : connection.getHost());
	}

	@Override
	public boolean isAutomatic() {
		return connection.isAutomatic();
	}
	
	public VncConnection getConnection () {
		return connection;
	}

	@Override
	public String getMACAddress() {
		return connection.getMACAddress();
	}

	@Override
	public String getStatus() {
		return connection.getStatus();
	}

	@Override
	public String toString() {
		StringBuilder buffer = new StringBuilder();
		String id = "id: " + getId();
		String name = "name: " + getName();
		String type = "type: " + getType();
		String listName = "list name: " + listName();
		String automatic = "automatic: " + isAutomatic();
		String macAddress = "mac address: " + getMACAddress();
		String status = "status: " + getStatus();
		String sortId = "sortId: " + getSortId();
		buffer.append(id + "," + name + "," + type + "," + listName + "," + automatic + "," + macAddress + "," + status + "," + sortId);
		return buffer.toString();
	}

	@Override
	public int getOS() {
		return connection.getOs();
	}

	@Override
	public Integer getSortId() {
		return connection.getSortId();
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Connection && this.UID.equals(((Connection) o).getUID());
	}
	
	@Override
	public String getUID () {
		return this.UID;
	}

	@Override
	public int hashCode() {
		return this.UID.hashCode();
	}
}
