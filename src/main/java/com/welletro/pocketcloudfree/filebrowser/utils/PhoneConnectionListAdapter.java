/*
 * Represents the device itself as a fixed, always-online Connection entry whose address and type
 * are both "local". Only the display name and the sort id can change.
 */
package com.welletro.pocketcloudfree.filebrowser.utils;

import com.welletro.pocketcloudfree.Connection;

public class PhoneConnectionListAdapter implements Connection {

	public static final String TYPE = "local";
	private String name = "My Device";
	private Integer sortId = 0;
	/**
	 * Built once from the constant getters, which gives "-1localtrue". setName and setSortId never
	 * change it.
	 */
	private final String UID = this.getId()+getType()+isAutomatic();
	/**
	 * Equality and hashCode rest on UID alone, so any two instances are equal whatever their name
	 * or sortId; anything that is not a Connection is not equal.
	 */
	@Override
	public boolean equals(Object another) {
		return another instanceof Connection && this.UID.equals(((Connection)another).getUID());
	}

	@Override
	public long getId() {
		return -1;
	}

	@Override
	public String getAddress() {
		return "local";
	}

	@Override
	public int getOS() {
		return 3;
	}

	@Override
	public Long getCreationDate() {
		return 0l;
	}

	@Override
	public String getMACAddress() {
		return null;
	}

	public void setName(String val) {
		this.name = val;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public Integer getSortId() {
		return sortId;
	}

	/**
	 * The int is boxed into the Integer field. getSortId never returns null, because the field
	 * starts at 0.
	 */
	public void setSortId(int sortId){
		this.sortId = sortId;
	}
	
	@Override
	public String getStatus() {
		return "online";
	}

	@Override
	public String getType() {
		return TYPE;
	}

	@Override
	public String listName() {
		return this.name;
	}
	
	@Override
	public int hashCode() {
		return UID.hashCode();
	}

	@Override
	public boolean isAutomatic() {
		return true;
	}

	@Override
	public String getUID() {
		return UID;
	}
	
	@Override
	public String toString(){
		String s = "id: "+this.getId();
		String s1 = "name: "+this.listName();
		String s2 = "address:" +this.getAddress();
		String s3 = "status: "+this.getStatus();
		String s4 = "sortId: "+this.getSortId();
		String s5 = "os:" +this.getOS();
		String s6 = "type: "+this.getType();
		
		// For a fresh instance this gives "id: -1, name: My Device, address:local, status: online,
		// sortId: 0, os:3, type: local".
		return s+", "+s1+", "+s2+", "+s3+", "+s4+", "+s5+", "+s6;
	}
}
