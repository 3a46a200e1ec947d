/*
 * Empty marker interface with no methods to implement.
 */
package com.welletro.pocketcloudfree.autodiscovery;

public interface CompanionCallback {
}
