/*
 * Negative integer codes for license failures: invalid or expired key, bad token, count exceeded,
 * inactive.
 */
package com.welletro.pocketcloudfree.json.license;

public class ErrorCodes {
	public final static int INVALID_KEY 				= -1;
	public final static int EXPIRED_KEY 				= -2;
	public final static int INVALID_AUTH_TOKEN 			= -3;
	public final static int LICENSE_COUNT_EXCEEDED 		= -4;
	public final static int LICENSE_INACTIVE 			= -5;
}
