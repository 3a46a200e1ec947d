package com.welletro.pocketcloudfree.vnc.data.sqlite;

import com.welletro.pocketcloudfree.vnc.data.memory.VncConnectionMemoryImpl;

/**
 * Mutable value object for one manually added VNC connection, as stored in the vnc_connections
 * table. The same fields as the in-memory record of a discovered connection, but always manual:
 * isAutomatic and getStatus return fixed values, and setStatus ignores its argument.
 */
public class VncConnectionSQLiteImpl extends VncConnectionMemoryImpl {

	@Override
	public boolean isAutomatic() {
		return false;
	}

	@Override
	public String getStatus() {
		return "manual";
	}

	@Override
	public void setStatus(String status) {
	}
}
