/*
 * Integer status codes 0 to 2 describing a license server's answer about a license.
 */
package com.welletro.pocketcloudfree.licensing;

public class LicenseServerStatus
{
    public static final int LICENSED = 0;
    public static final int PASSED_MAX_NUMBERO_OF_LICENSE = 1;
    public static final int LICENSE_EXPIRED = 2;
}
