/*
 * Callbacks reporting database outcomes: success or error messages, or a database failure.
 */
package com.welletro.pocketcloudfree.persistence;

public interface DatabaseListener {
    
    public void onSuccess(String message);
    
    public void onError(String message);
    
    public void onDatabaseError();
}
