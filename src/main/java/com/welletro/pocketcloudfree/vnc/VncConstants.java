/*
 * Holds the VNC library name and the scancode for the delete key.
 */
package com.welletro.pocketcloudfree.vnc;

public class VncConstants {
    
	public static final String LIBRARY_NAME = "vnc";
	
	public static final int SCANCODE_DELETE = 0x66;
}
