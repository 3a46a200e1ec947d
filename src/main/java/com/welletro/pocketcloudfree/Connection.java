/*
 * Contract shared by saved remote connections: identity (id, UID, MAC address), name, list name
 * and address, status, creation date, sort order, automatic flag and destination operating system,
 * plus string constants naming the local, VNC, RDP and View connection kinds.
 */
package com.welletro.pocketcloudfree;

public interface Connection {

    public abstract long getId();

    public abstract String getMACAddress();

    public abstract String getType();

    public abstract String getUID();

    public abstract String getName();

    public abstract String getAddress();

    public abstract String listName();

    public abstract String getStatus();

    public abstract Long getCreationDate();

    public abstract boolean isAutomatic();

    public abstract Integer getSortId();

    public abstract boolean equals(Object o);

    public abstract int hashCode();
    
    /* Operating system of the connection destination. */
    public abstract int getOS();

    public static final String TYPE_LOCAL = "local";

    public static final String TYPE_VNC = "vnc";    

    public static final String TYPE_RDP = "rdp";   

    public static final String TYPE_VIEW = "view";
}
