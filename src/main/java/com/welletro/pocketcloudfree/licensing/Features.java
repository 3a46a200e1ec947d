/*
 * Bit flags for a license's features field; License.featureEmail tests the EMAIL bit.
 */
package com.welletro.pocketcloudfree.licensing;

public class Features
{
    public static final int EMAIL = 1;
    public static final int SPEACIALKEY = 2;
}
