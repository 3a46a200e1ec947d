/*
 * Contract for objects that report authorization and update state and accept a flag marking an
 * update as required.
 */
package com.welletro.pocketcloudfree.licensing;

public interface AuthorizedCallback
{
    public boolean isAuthorized();
    
    public boolean isUpdated();
    
    public void setUpdatedRequired(boolean inState);
}
