/*
 * Contract for a deferred operation that can be run later and reports its URI and file share key.
 */
package com.welletro.pocketcloudfree.pendingops;

public interface PendingOp {
    void handlePendingOp();
    
    String getUri();
    
    String getFileShareKey();
}
