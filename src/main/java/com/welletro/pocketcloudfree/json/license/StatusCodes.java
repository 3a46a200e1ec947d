/*
 * Integer status codes for license JSON: one means success, zero failure.
 */
package com.welletro.pocketcloudfree.json.license;

public class StatusCodes {
	public static final int SUCCESS = 1;
	public static final int FAILED = 0;	
}
