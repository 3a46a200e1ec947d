/*
 * Declares an empty interface, so implementing it requires no methods.
 */
package com.welletro.halo.netmon;

public interface NetworkListener
{
}
