/*
 * Integer codes, zero through six, for a license key's validity result; zero means valid and each
 * other value names one specific rejection.
 */
package com.welletro.pocketcloudfree.licensing;

public class KeyValidityType {
	public static final int KEY_VALID = 0;
	public static final int KEY_GRACE_PERIOD = 1;
	public static final int KEY_EXPIRED = 2;
	public static final int KEY_FEATURE_NOT_SUPPORTED = 3;
	public static final int KEY_INVALID_TYPE = 4;
	public static final int KEY_INVALID_PRODUCT = 5;
	public static final int KEY_INVALID = 6;
}
