/*
 * Names the manual VNC connection table and maps its columns to cursor indexes. Unlike the
 * automatic table, it has no mac or status columns.
 */
package com.welletro.pocketcloudfree.vnc;

public class VncTable {
	public static final String NAME = "vnc_connections";
	public static final int LAST_COLUMN_ID = 7;

	public enum Columns {
		ID (0, "id"),
		Host (1, "host"),
		Port (2, "port"),
		Username (3, "username"),
		Password (4, "password"),
		CreationDate (5, "creationDate"),
		Name (6, "nickname"),
		OperatingSystem (7, "os");

		public final int index;
		public final String name;
		
		Columns (int key, String value) {
			index = key;
			name = value;
		}
	}
}
