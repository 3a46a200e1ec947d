/*
 * Sends virtual channel messages through native methods and tags each one with a sequence number
 * kept in static fields shared by all callers. send passes the current number to the native layer
 * and then records it as the last sent number, but it does not advance the counter. The counter
 * changes only through incrementSeqNo, setCurrentSequenceNumber or
 * setLastSequenceAndIncrementCurrent. getInstance creates the single instance on its first call.
 */
package com.welletro.pocketcloudfree.virtualchannel;

public class VirtualChannelWrapper {

    private static VirtualChannelWrapper INSTANCE;
    private static int currentSequenceNumber = 0;
    private static int lastSentSequenceNumber = 0;

    public static int getLastSentSequenceNumber() {
        return lastSentSequenceNumber;
    }

    /**
     * A new channel is needed when none was initialized yet, when the last one was
     * initialized for another JID, or when the Wyse channel is not connected.
     */
    public boolean shouldCreateWyseVirtualChannel(final String websiteJid) {
        return getLastInitilizedVirtualURI() == null
                || !getLastInitilizedVirtualURI().equals(websiteJid)
                || isVCWysebConnected() != 1;
    }

    public static void setLastSentSequenceNumber(int lastSeqNumber) {
        lastSentSequenceNumber = lastSeqNumber;
    }

    public static void incrementSeqNo() {
        currentSequenceNumber++;
    }

    public static int getCurrentSequenceNumber() {
        return currentSequenceNumber;
    }

    public static void setCurrentSequenceNumber(int seqNo) {
        currentSequenceNumber = seqNo;
    }

    public static VirtualChannelWrapper getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new VirtualChannelWrapper();
        }
        return INSTANCE;
    }

    /**
     * The last sent number is recorded after the native call returns. Two sends with no increment
     * between them carry the same sequence number.
     */
    public void send(int virtualChannelNumber, String msg,  int over) {
        this.sendToChannel(virtualChannelNumber, msg, currentSequenceNumber, over);
        lastSentSequenceNumber = currentSequenceNumber;
    }

    /**
     * Example: if current is 5, last sent becomes 5 and current becomes 6, so the next send uses
     * 6.
     */
    public void setLastSequenceAndIncrementCurrent() {
        lastSentSequenceNumber = currentSequenceNumber;
        currentSequenceNumber++;
    }

    public void sendJson( String json, int over){
    	sendJsonToChannel(json, over);
    }
    
    

    // ************
    // Native Calls
    // ************

    
    private native void sendJsonToChannel( String json, int over);
    
    private native void sendToChannel(int channel, String msg, int seqNo, int over);

    public native void clearInitilizedVirtualURI();

    public native String getLastInitilizedVirtualURI();

    public native void clearInitilizedVideoVirtualURI();

    public native String getLastInitilizedVideoVirtualURI();

    public native void sendFileChunk(int chunkId, int transactionID, int length, byte[] chunk, int over);

    public native int isVCWysebConnected();
}
