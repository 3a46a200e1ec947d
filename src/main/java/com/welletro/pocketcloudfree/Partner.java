/*
 * Partner identifiers, each paired with the display name that getFriendlyName returns.
 */
package com.welletro.pocketcloudfree;

public enum Partner {
	NONE("None"),
	SOFTBANK("SoftBank");
	
	private Partner(String name){
		this.friendlyName = name;
	}
	
	public String getFriendlyName(){
		return friendlyName;
	}
	
	private String friendlyName;
}
