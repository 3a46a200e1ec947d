/*
 * Grace-period codes 0 to 3; the number in each name is not the stored value.
 */
package com.welletro.pocketcloudfree.licensing;

public class GracePeriod
{
    public static final int GRACE_PERIOD_0 = 0;
    public static final int GRACE_PERIOD_15 = 1;
    public static final int GRACE_PERIOD_30 = 2;
    public static final int GRACE_PERIOD_45 = 3;
}
