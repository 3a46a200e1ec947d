/*
 * Builds numbered JSON commands and sends them as XMPP messages through JingleWrapper to receivers
 * named by full JID. The class keeps static state that all callers share: a running sequence
 * number, the number last sent, the number of the latest search, and the last file request
 * together with its receiver so that it can be sent again. Most senders take xmppLock, stamp the
 * command with the current sequence number, record that number as last sent and then advance it.
 * Icon requests and search continuations do not advance the counter.
 */
package com.welletro.pocketcloudfree.xmpp;

import android.content.Context;
import android.util.DisplayMetrics;

import com.welletro.pocketcloudfree.connection.ConnectionManager;
import com.welletro.pocketcloudfree.connection.SessionInfo;
import com.welletro.pocketcloudfree.helper.IOUtils;
import com.welletro.pocketcloudfree.helper.LogWrapper;
import com.welletro.pocketcloudfree.jingle.JingleWrapper;
import com.welletro.pocketcloudfree.json.JSONFileRequest;
import com.welletro.pocketcloudfree.json.JSONPrintFileRequest;
import com.welletro.pocketcloudfree.json.JsonAdvancedIconRequest;
import com.welletro.pocketcloudfree.json.JsonCommand;
import com.welletro.pocketcloudfree.json.JsonNewFolder;
import com.welletro.pocketcloudfree.json.JsonRemoteBatchOperation;
import com.welletro.pocketcloudfree.json.JsonRemoteFileOperation;
import com.welletro.pocketcloudfree.json.JsonSearchFileRequest;
import com.welletro.pocketcloudfree.nfc.NfcUtils;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * Low-level XMPP messages.
 *
 */
public class XmppMessages
{
	/**
	 * The file request kept for sendFileLastRequestAgain. It is set by each sendFileRequest call,
	 * with the tag removed when one matched, and reset to null by clear.
	 */
	private static JSONFileRequest lastRequest = null;
    /**
     * The receiver of the last file request. A resend goes to this JID.
     */
    private static String cachedFullJID = null;

    /**
     * The sequence number stamped on the most recently sent command. Senders set it just before
     * they advance currentMessageID.
     */
    private static int lastSentMessageID = 0;

    /**
     * Current index of message (sequence number).
     */
    private static int currentMessageID = 0;
    /**
     * Last sequence number for search.
     */
    private static int lastSearchID = 0;

    /**
     * Locks
     */
    private static Object xmppLock = new Object();

    /**
     * Clear last file request and its cached receiver.
     */
    public static void clear()
    {
        synchronized (xmppLock)
        {
            lastRequest = null;
            cachedFullJID = null;
        }
    }

    public static int getLastSentMessageID()
    {
        synchronized (xmppLock)
        {
            return lastSentMessageID;
        }
    }

    public static void setLastSentMessageID(final int lastSentMessageID)
    {
        synchronized (xmppLock)
        {
        	XmppMessages.lastSentMessageID = lastSentMessageID;
        }
    }

    public static int getCurrentMessageID()
    {
        synchronized (xmppLock)
        {
            return currentMessageID;
        }
    }

    public static synchronized void setCurrentMessageID(final int currentMessageID)
    {
        synchronized (xmppLock)
        {
        	XmppMessages.currentMessageID = currentMessageID;
        }
    }

    /**
     * Pre-increments and returns the new value, so a counter at 5 becomes 6 and the call returns
     * 6.
     */
    public static int incrementCurrentMessage()
    {
        synchronized (xmppLock)
        {
            return ++currentMessageID;
        }
    }

    /**
     * Pre-decrements and returns the new value, so a counter at 6 becomes 5 and the call returns
     * 5.
     */
    public static int decrementCurrentMessage()
    {
        synchronized (xmppLock)
        {
            return --currentMessageID;
        }
    }

    /**
     * Cancel search on specific receiver with receiver's jid
     *
     * @param fullJID
     */
    public static void sendCancelSearch(final String fullJID)
    {
        // Command 34 has an empty payload and carries the current sequence number. This method
        // neither records that number as last sent nor advances it.
        final JsonCommand cancel = new JsonCommand(
                34, "", String.valueOf(currentMessageID));

        final ConnectionManager manager = ConnectionManager.getInstance();
        // The name is used only for the log line. It falls back to the raw JID when there is no
        // manager or no session entry for that JID.
        String name = fullJID;
        if (manager != null)
        {
            final SessionInfo item = manager.get(fullJID);
            if (item != null)
                name = item.name();
        }

        LogWrapper.i("Sending search cancel to " + name);
        JingleWrapper.getInstance().sendXmpp(fullJID,
                cancel.toJsonString());
    }

    /**
     * @param position id of the requested icon
     */
    public static void sendIconRequest(Context context, final int position, String fullJID)
    {
        synchronized (xmppLock)
        {
        	// send request for new size
        	DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        	int newWidth, newHeight;
        	// The icon edge in pixels follows screen density: low gives 24, medium 32, high 48 and
        	// xhigh 64. Any other density falls back to 32 and logs an error.
        	switch(metrics.densityDpi)
        	{
	        	case(DisplayMetrics.DENSITY_LOW):
	        		newWidth = 24;
	        		newHeight = 24;
	        		break;

        		case(DisplayMetrics.DENSITY_MEDIUM): // baseline density - this is what res/ folder represents
        			newWidth = 32;
        			newHeight = 32;
        			break;

	        	case(DisplayMetrics.DENSITY_HIGH):
		        	newWidth = 48;
		        	newHeight = 48;
		        	break;
	        	
	        	case(DisplayMetrics.DENSITY_XHIGH):
	        		newWidth = 64;
	        		newHeight = 64;
	        		break;
	        		
	        	default:
	        		newWidth = 32;
	        		newHeight = 32;
        			LogWrapper.e("Unsupported desntiy " + metrics.densityDpi);

        	}

            // The request asks for the icon at the chosen square size, for example 48x48 on a
            // high-density screen.
            final JsonAdvancedIconRequest iconReq = new JsonAdvancedIconRequest(position, newWidth, newHeight);
            final JsonCommand askIcon = new JsonCommand(
                    63, iconReq.toJsonString(),
                    String.valueOf(currentMessageID));
            JingleWrapper.getInstance().sendXmpp(fullJID, askIcon.toJsonString());
            // The number is recorded as last sent but not advanced, so the next command reuses
            // this sequence number.
            lastSentMessageID = currentMessageID;
        }
    }

    /**
     * Sends the stored request again to its cached receiver under the current sequence number,
     * then advances the counter. It returns false and sends nothing when no request is stored,
     * which is the case at start and after clear.
     */
    public static boolean sendFileLastRequestAgain()
    {
        synchronized (xmppLock)
        {
            if (null == lastRequest)
                return false;
	        final JsonCommand command = new JsonCommand(16, lastRequest.toJsonString(), String.valueOf(currentMessageID));
	        JingleWrapper.getInstance().sendXmpp(cachedFullJID, command.toJsonString());
	
	        lastSentMessageID = currentMessageID;
	
	        ++currentMessageID;
	
	        return true;
        }
    }

    public static void sendFileRequest(final int filetype, final String file, final String fullJID){
    	// The send runs on a new thread so the caller never waits on the lock or the network. The
    	// overload it calls takes xmppLock again, which works because Java monitors are reentrant.
    	// No tag is removed.
    	new Thread("SendFileRequest"){
    		@Override
    		public void run() {
    			synchronized (xmppLock){
    				sendFileRequest(filetype, file, fullJID, null);
    			}
    		}
    	}.start();
    }
    
    /**
     * 
     * @param filetype
     * @param filez
     * @param fullJID
     * @param tagToRemove
     * When the requested path ends with this tag, the request kept for resending is stored without it.
     */
    public static void sendFileRequest(final int filetype, final String filez, final String fullJID, final String tagToRemove)
    {
        synchronized (xmppLock)
        {
        	String file = filez;
        	// A null path is treated as the empty string.
        	if(file == null) file = "";
        	
        	// The separator is detected from the path itself, so the trailing-separator check
        	// below works for either separator style.
        	final String pathSeperator = IOUtils.detectFileSeperatorType(file);
        	
        	//strip a trailing separator unless the path is only the separator
        	if(file.endsWith(pathSeperator) && file.length() != 1) file = file.substring(0, file.length() - 1);
        	
        	// After the strip, "/docs/" has become "/docs", while a path made only of "/" is kept
        	// as it is.
        	JSONFileRequest fr;
        	// The full path is still sent, but only the stored copy loses the tag. For example,
        	// file "/a/b/TAG" with tag "TAG" sends "/a/b/TAG" and keeps "/a/b/" for a resend. The
        	// length argument is always the character count of the path it goes with.
        	if(tagToRemove != null && file.endsWith(tagToRemove)){
        		
        		final int keeper = file.length() - tagToRemove.length();
        		final String filenotag = file.substring(0, keeper);
        		
		        fr = new JSONFileRequest(filetype, file.length(), file);
		        lastRequest = new JSONFileRequest(filetype, filenotag.length(), filenotag);
		        
        	}else{
		        fr = new JSONFileRequest(filetype, file.length(), file);
		        lastRequest = fr;
        	}
            // The receiver is cached together with the request so that sendFileLastRequestAgain
            // can address it.
            cachedFullJID = fullJID;

            LogWrapper.i("Sending file request for: " + file);
            final JsonCommand command = new JsonCommand(16, fr.toJsonString(), String.valueOf(currentMessageID));
            JingleWrapper.getInstance().sendXmpp(fullJID, command.toJsonString());
            LogWrapper.v("Sending request to '" + fullJID + "'.");
            LogWrapper.v("JSON request: " + command.toJsonString());

            lastSentMessageID = currentMessageID;
            ++currentMessageID;
        }
    }

    public static void sendShowAllPrinters(String fullJID)
    {
        synchronized (xmppLock)
        {
            // Command 44 is sent with a null payload.
            final JsonCommand command = new JsonCommand(
                    44, null,
                    String.valueOf(currentMessageID));

            JingleWrapper.getInstance().sendXmpp(fullJID, command.toJsonString());
            lastSentMessageID = currentMessageID;
            ++currentMessageID;
        }
    }

    public static void sendFileDelete(String fullJID, List<String> filename){
    	synchronized (xmppLock)
    	{
    		// A delete is a batch operation with an empty destination, sent as command 52.
    		JsonRemoteBatchOperation request = new JsonRemoteBatchOperation(filename, "");
    		JsonCommand requestDelete = new JsonCommand(52, request.toJsonString(), String.valueOf(currentMessageID));
    		
            JingleWrapper.getInstance().sendXmpp(fullJID, requestDelete.toJsonString());
            lastSentMessageID = currentMessageID;
            ++currentMessageID;
    	}
    }
    
    public static void sendCopyPaste(String fullJID, List<String> from, String to){
    	synchronized (xmppLock)
    	{
    		// Copy uses the same batch payload as delete, but with a destination, and is sent as
    		// command 54.
    		JsonRemoteBatchOperation request = new JsonRemoteBatchOperation(from, to);
    		JsonCommand requestDelete = new JsonCommand(54, request.toJsonString(), String.valueOf(currentMessageID));
    		
            JingleWrapper.getInstance().sendXmpp(fullJID, requestDelete.toJsonString());
            lastSentMessageID = currentMessageID;
            ++currentMessageID;
    	}
    }
    
    public static void sendRename(String fullJID, String from, String to){
    	synchronized (xmppLock)
    	{
    		// A rename carries one source and one target path and is sent as command 53.
    		JsonRemoteFileOperation request = new JsonRemoteFileOperation(from, to);
    		JsonCommand requestRename = new JsonCommand(53, request.toJsonString(), String.valueOf(currentMessageID));
    		
            JingleWrapper.getInstance().sendXmpp(fullJID, requestRename.toJsonString());
            lastSentMessageID = currentMessageID;
            ++currentMessageID;
    	}
    }

    public static void sendMove(String fullJID, List<String> files, String to){
    	synchronized (xmppLock)
    	{
    		// A move is a batch operation sent as command 51.
    		JsonRemoteBatchOperation request = new JsonRemoteBatchOperation(files, to);
    		JsonCommand move = new JsonCommand(51, request.toJsonString(), String.valueOf(currentMessageID));
    		
            JingleWrapper.getInstance().sendXmpp(fullJID, move.toJsonString());
            lastSentMessageID = currentMessageID;
            ++currentMessageID;
    	}
    }
    
    public static void sendPrinterFile(String fullJID, String printerName, String printerFile)
    {
        synchronized (xmppLock)
        {
            // The print payload names the printer and the file, and is sent as command 45.
            final JSONPrintFileRequest request = new JSONPrintFileRequest(printerName, printerFile);
            final JsonCommand command = new JsonCommand(
                    45, request.toJsonString(),
                    String.valueOf(currentMessageID));
            JingleWrapper.getInstance().sendXmpp(fullJID, command.toJsonString());
            lastSentMessageID = currentMessageID;
            ++currentMessageID;
        }
    }
    
    public static void sendNewFolder(String fullJID, String folder){
    	synchronized (xmppLock)
    	{
    		// A new folder is sent as command 55 with the folder name as its payload.
    		JsonNewFolder request = new JsonNewFolder(folder);
    		JsonCommand newFolder = new JsonCommand(55, request.toJsonString(), String.valueOf(currentMessageID));
    		
    		LogWrapper.v("Sending new folder request to " + fullJID);
    		
            JingleWrapper.getInstance().sendXmpp(fullJID, newFolder.toJsonString());
            lastSentMessageID = currentMessageID;
            ++currentMessageID;
    	}
    }
    
    /**
     * Returns the sequence number of the latest search started by searchComputers or
     * searchComputer.
     */
    public static int getLastSearchSeq(){
        return lastSearchID;
    }
    
    /**
     * Searches on the list of computers/devices.
     */
    public static void searchComputers(List<String> hostIdList, String folderPath, String searchTerm, int searchType){
    	synchronized (xmppLock)
    	{
    		JsonSearchFileRequest request = new JsonSearchFileRequest(folderPath, searchTerm, searchType);
    		// One command is built and sent to every host, so all hosts in the batch share a
    		// single sequence number.
    		JsonCommand searchCommand = new JsonCommand(25, request.toJsonString(), String.valueOf(currentMessageID));
    		
    		LogWrapper.i("Searching '" + searchTerm + "' in '" + folderPath + "'");
    		for(String hostID : hostIdList){
				// Null host ids and the "local" host are skipped, and no message goes to them.
				if(hostID == null || hostID.equals("local"))
					continue;
    			
				LogWrapper.i("Sending query to " + hostID);
				// Each host id is turned into a JID through ConnectionManager before sending.
				String jid = ConnectionManager.getInstance().findJID(hostID);
    			sendXmpp(jid, searchCommand.toJsonString());
    		}
    		
        	// The counter advances once for the whole batch, even when every host was skipped.
        	lastSearchID = currentMessageID;
            lastSentMessageID = currentMessageID;
            ++currentMessageID;
    	
    	}
    }
    
	public static void searchComputer(String fullJID, String folderPath, String searchTerm, int searchType){
    	synchronized (xmppLock)
    	{
    		// This is the single-receiver form of searchComputers. It uses the same command 25 and
    		// the same sequence bookkeeping.
    		JsonSearchFileRequest request = new JsonSearchFileRequest(folderPath, searchTerm, searchType);
    		JsonCommand searchCommand = new JsonCommand(25, request.toJsonString(), String.valueOf(currentMessageID));
    		
    		sendXmpp(fullJID, searchCommand.toJsonString());
    		
        	lastSearchID = currentMessageID;
            lastSentMessageID = currentMessageID;
            ++currentMessageID;
    	}
    }
    
	/**
	 * Continue search already in progress on every receiver in the list.
	 * @param fullJidList
	 * @param sequenceNumber
	 */
	public static void continueSearchComputer(List<String> fullJidList, String folderPath, String searchTerm, int sequenceNumber){
    	synchronized (xmppLock)
    	{
    		// The search type is fixed to 2. The caller's sequence number is used instead of the
    		// current one, so replies can be matched to the search already running.
    		JsonSearchFileRequest request = new JsonSearchFileRequest(folderPath, searchTerm, 2);
    		JsonCommand searchCommand = new JsonCommand(25, request.toJsonString(), String.valueOf(sequenceNumber));
    		
            for(String fullJID : fullJidList)
            {
                sendXmpp(fullJID, searchCommand.toJsonString());
            }

            // Only the last-sent number changes here. currentMessageID and lastSearchID are left
            // as they are.
            lastSentMessageID = sequenceNumber;
    	
    	}
    }

	
	
	/**
	 * A shorthand used by the search methods for JingleWrapper's send.
	 */
	private static void sendXmpp(String to, String message) {
		JingleWrapper.getInstance().sendXmpp(to, message);
	}

	// nfc feature
	public static void sendRequestFileKey(String destJid, String fullPath) {
        synchronized (xmppLock)
        {
        	// The payload is a JSON object whose file-name key comes from NfcUtils.
        	JSONObject command = new JSONObject();
        	try {
				command.put(NfcUtils.NfcKeys.FILE_NAME.getName(), fullPath);
			} catch (JSONException e) {
				// If the payload cannot be built, the method logs and returns without sending
				// anything or touching the counters.
				LogWrapper.e("Unable to request file.", e);
				return;
			}
        	
            // The file-key request is sent as command 69 and follows the usual stamp, record and
            // advance steps.
            final JsonCommand request = new JsonCommand(69, command.toString(), String.valueOf(currentMessageID));
            JingleWrapper.getInstance().sendXmpp(destJid, request.toJsonString());
            lastSentMessageID = currentMessageID;
            ++currentMessageID;
        }
        		
	}
	
	/**
	 * Returns the stored request, which may have had its tag stripped, or null when nothing is
	 * stored.
	 */
	public static JSONFileRequest getLastRequest() {
		return lastRequest;
	}
}
