/*
 * Names the table of automatically found RDP connections and maps each column to its index and
 * column name, with LAST_COLUMN_ID equal to the highest index, 16.
 */
package com.welletro.pocketcloudfree.rdp;

public class AutoRdpTable {

	public static final String NAME = "automatic_rdp_connections";
	public static final int LAST_COLUMN_ID = 16;

	/**
	 * Unlike RdpTable, these rows have MAC and status columns and no gateway id.
	 */
	public static enum Columns {
		ID(0, "id"), 
		Host(1, "address"), 
		MAC(2, "mac"), 
		Status(3, "status"), 
		Port(4, "port"), 
		Username(5, "user"), 
		Paassword(6, "password"), 
		Resolution(7, "resolution"), 
		Name(8, "name"),
		Console(9, "console"),
		CreationDate(10, "creationDate"),
		KeyboardLayout(11, "kblayout"),
		Domain (12, "domain"),
		EnableNLA (13, "nla"),
		EnableFileRedirection (14, "frd"),
		Width (15, "width"),
		Height (16, "height");


		public final int index;
		public final String name;

		private Columns(int index, String name) {
			this.index = index;
			this.name = name;
		}
	}

}
