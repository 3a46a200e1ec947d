/*
 * Numeric codes naming the license commands: adding and checking a license.
 */
package com.welletro.pocketcloudfree.json.license;

/**
 * License command codes.
 *
 */
public class LicenseCommands {
	public static int ADD_LICENSE 				= 1;
	public static int CHECK_LICENSE				= 3;
}
