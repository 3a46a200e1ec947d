/*
 * Turns a JSON directory listing into a header plus file entries and adds the entries to the
 * caller's list. The first array element is the header and every later element is a file. The
 * browser's activity type decides which entries are kept.
 */
package com.welletro.pocketcloudfree.browser;

import com.welletro.pocketcloudfree.filebrowser.utils.Constants;
import com.welletro.pocketcloudfree.helper.LogWrapper;
import com.welletro.pocketcloudfree.json.JSONFile;
import com.welletro.pocketcloudfree.json.JSONFileBrowserHeader;
import com.welletro.pocketcloudfree.xmpp.XmppMessages;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class HelperUtils {
            
    /**
     * Returns the header only when its getBf() is non-null. Otherwise it returns null even though
     * entries were already added to `files`. An empty array, or a JSONException, also gives null,
     * and entries added before the exception stay in the list.
     */
    public static JSONFileBrowserHeader postFilesForFileExplore(List<JSONFile> files,String jsonString, int fileTransferProtocolType, String originalSeq,BrowserInterface browserInterface,String currentUserHostID) {
        JSONFileBrowserHeader fileheader = null;
        int startIndex = 0;
        try {
                JSONArray jsonarray = new JSONArray(jsonString);
                if(jsonarray.length() == 0) {
                    return null;
                }

                // The first element is the header, the file entries follow it
                fileheader = new JSONFileBrowserHeader(jsonarray.getJSONObject(startIndex));
            
            startIndex++;
            
            JSONFile jsonFile;
            for(int i=startIndex; i< jsonarray.length(); i++){
                jsonFile = new JSONFile(jsonarray.getJSONObject(i), fileheader,fileTransferProtocolType,currentUserHostID);
                // Stop once the sequence no longer matches the last search issued
                if(fileTransferProtocolType == 1 && !originalSeq.equals(String.valueOf(XmppMessages.getLastSearchSeq()))) {
                    break;
                }
                // Copy and move keep only entries whose getFT() is 3, while the regular type keeps
                // every entry. For example, a header followed by three entries in a regular
                // browser adds all three.
                if((browserInterface.getActivityType() == Constants.FOR_COPY_TO || 
                    browserInterface.getActivityType() == Constants.FOR_MOVE_TO)) {
                    if(jsonFile.getFT() == 3){
                        files.add(jsonFile);
                    }
                } else if(browserInterface.getActivityType() == Constants.FOR_REGULAR) {
                        files.add(jsonFile);
                }
            }
            
            if(fileheader.getBf()!= null) {
                return fileheader;
            }
        } catch (JSONException e) {LogWrapper.exception(e);}
        
        return null;
    }
    
}
