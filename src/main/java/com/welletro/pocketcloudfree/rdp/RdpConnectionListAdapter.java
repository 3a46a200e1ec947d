/*
 * Wraps an RdpConnection as a generic Connection for connection lists, passing most calls straight
 * through and adding a display name and an identity key. The key is built once in the constructor
 * and drives equals and hashCode, so list entries compare by id, type and automatic flag instead
 * of by object.
 */
package com.welletro.pocketcloudfree.rdp;

import com.welletro.pocketcloudfree.Connection;

public class RdpConnectionListAdapter implements Connection {

	public static final String TYPE = "rdp";

	private final String UID;
	private RdpConnection connection;

	public RdpConnectionListAdapter(RdpConnection connection) {
		this.connection = connection;
		// For id 5 on a manual connection the UID is "5rdpfalse", while an automatic connection
		// with id 5 gets "5rdptrue", so the two never compare equal; a later change to the wrapped
		// id does not update it.
		UID = getId() + getType() + isAutomatic();
	}

	@Override
	public long getId() {
		return connection.getId();
	}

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
		return connection.getAddress();
	}

	@Override
	public String listName() {
		String listName = null;

		if (null != connection.getName()) {
			listName = connection.getName();
		} else {
			StringBuilder sb = new StringBuilder();

			if (null != connection.getUser()) {
				sb.append(connection.getUser());
				sb.append("@");
			}

			sb.append(connection.getAddress());

			listName = sb.toString();
		}

		return listName;
	}

	@Override
	public boolean isAutomatic() {
		return connection.isAutomatic();
	}

	public RdpConnection getConnection() {
		return connection;
	}

	public String getMACAddress() {
		return connection.getMACAddress();
	}

	public String getStatus() {
		return connection.getStatus();
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		String id = "id: " + getId();
		String name = "name: " + getName();
		String type = "type: " + getType();
		String listName = "list name: " + listName();
		String automatic = "automatic: " + isAutomatic();
		String macAddress = "mac address: " + getMACAddress();
		String status = "status: " + getStatus();
		String sortId = "sortId: " + getSortId();
		sb.append(id).append(",").append(name).append(",").append(type)
				.append(",").append(listName).append(",").append(automatic)
				.append(",").append(macAddress).append(",").append(status)
				.append(",").append(sortId);
		return sb.toString();
	}

	@Override
	public int getOS() {
		return 0;
	}
	
	@Override
	public Integer getSortId()
	{
		return connection.getSortId();
	}

	@Override
	public boolean equals(Object o) {
		// Any Connection type with the same UID counts as equal, which agrees with hashCode using
		// the same string.
		return o instanceof Connection && this.UID
				.equals(((Connection) o).getUID());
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
