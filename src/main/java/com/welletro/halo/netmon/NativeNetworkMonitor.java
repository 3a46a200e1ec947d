/*
 * Declares an empty class whose only member is a no-argument constructor.
 */
package com.welletro.halo.netmon;

public class NativeNetworkMonitor
{
    public NativeNetworkMonitor()
    {
    }
}
