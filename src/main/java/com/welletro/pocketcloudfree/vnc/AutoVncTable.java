/*
 * Names the automatic VNC connection table and maps each column to its zero-based position, which
 * row readers use as cursor indexes.
 */
package com.welletro.pocketcloudfree.vnc;

public class AutoVncTable {
	public static final String NAME = "automatic_vnc_connections";
	public static final int LAST_COLUMN_ID = 9;
	
	public enum Columns {
		ID (0, "id"),
		Host (1, "host"),
		MAC (2, "mac"),
		Status (3, "status"),
		Port (4, "port"),
		Username (5, "username"),
		Password (6, "password"),
		CreationDate (7, "creationDate"),
		Name (8, "nickname"),
		OperatingSystem (9, "os");
		
		public final int index;
		public final String name;
		
		Columns (int key, String value) {
			index = key;
			name = value;
		}
	}
}
