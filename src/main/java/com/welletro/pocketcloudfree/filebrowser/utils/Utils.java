/*
 * Helpers for the file browser: a check of the companion app version per operating system,
 * dispatch of a search to this device or to a remote computer, and formatting of byte counts.
 */
package com.welletro.pocketcloudfree.filebrowser.utils;

import com.welletro.pocketcloudfree.asynctask.LocalFileSearch;
import com.welletro.pocketcloudfree.browser.BrowserInterface;
import com.welletro.pocketcloudfree.connection.ConnectionManager;
import com.welletro.pocketcloudfree.helper.LogWrapper;
import com.welletro.pocketcloudfree.keyboard.OperatingSystems;
import com.welletro.pocketcloudfree.xmpp.XmppMessages;

import java.io.File;
import java.text.DecimalFormat;

public class Utils {

	/**
	 * OS codes 0 and 1 have minimum versions, 3 never needs an upgrade, and any other code, or a
	 * version of "unknown", is reported as needing one.
	 */
	public static boolean companionNeedsUpgrade(int os, String currentCompanionVersion) {
		String minCompanionVersion;

		switch (os) {
			case 0:
				minCompanionVersion =  "2.2.22";
				break;
			case 1:
				minCompanionVersion =  "2.0.14";
				break;
			case 3:
				return false;
			default:
				LogWrapper.e("Unhandled operating system for mac companion checker.");
				return true;
		}

		if (!currentCompanionVersion.equals("unknown")) {
			boolean ret = true;
			LogWrapper.v("Minimum companion version required: " + minCompanionVersion);
			LogWrapper.v("Current companion version: " + currentCompanionVersion);

			String[] minVersion = minCompanionVersion.split("\\.");
			String[] curVersion = currentCompanionVersion.split("\\.");

			// Compares part by part over the minimum's parts, after removing non-digits from each.
			// Example: minimum 2.2.22 and current 2.2.3 match on 2 and 2, then 3 < 22 gives true;
			// current 2.3.0 returns false at the second part; an equal version gives false.
			for (int i = 0; i < minVersion.length; i++) {
				minVersion[i] = minVersion[i].replaceAll("[^\\d]", "");
				curVersion[i] = curVersion[i].replaceAll("[^\\d]", "");
				int min = Integer.valueOf(minVersion[i]);
				int cur = Integer.valueOf(curVersion[i]);

				if (cur > min) {
					return false;
				} else if (cur == min) {
					ret = false;
				} else {
					ret = true;
					break;
				}
			}

			LogWrapper.w(OperatingSystems.getName(os) + " companion needs update.");
			return ret;
		}
		return true;
	}

	public static void searchOneComputer(String searchTxt, int searchType, String from, BrowserInterface binterface, String uid) {
		LogWrapper.v("Searching : URI: " + uid + " Text: " + searchTxt + " Folder: " + from);
		// The id "local" searches this device with a background LocalFileSearch starting at the
		// folder in from; any other id sends an XMPP search to the JID found for that id.
		if (uid.equals("local")) {
			// Records the id in the pending-search map with false before the search starts.
			binterface.getPendingSearch().put("local", false);

			LocalFileSearch search = LocalFileSearch.Create(
					binterface,
					searchTxt,
					0,
					new File(from),
					XmppMessages.getLastSentMessageID());

			search.start();
		} else {
			binterface.getPendingSearch().put(uid,false);
			String to =  ConnectionManager.getInstance().findJID(uid);
			XmppMessages.searchComputer(to, from,searchTxt, searchType);
		}
	}

	/**
	 * Units change at powers of 1000 but the divisor is 1024.
	 */
	private static final double RATIO = 1024.0;
	private static final double BYTES_1000  = Math.pow(1000.0,1);//1000B
	private static final double KBYTES_1000  = Math.pow(1000.0,2);//1000KB
	private static final double MBYTES_1000  = Math.pow(1000.0,3);//1000MB
	private static final double GBYTES_1000  = Math.pow(1000.0,4);//1000GB
	
	/**
	 * Example: 1500 is at least 1000 and below 1,000,000, so 1500/1024 = 1.46 gives "1.5 KB";
	 * 1,000,000 gives 0.95 MB, shown as "1 MB"; 999 gives "999 B".
	 */
	public static String getConversion(double val){  

		// At most one decimal digit, with no trailing zero.
		DecimalFormat size = new DecimalFormat("#.#");
		
		if (val >= BYTES_1000 && val < KBYTES_1000){  
			return size.format(val/Math.pow(RATIO,1)) + " KB";  
		}   
		else if (val >= KBYTES_1000 && val < MBYTES_1000){  
			return size.format(val/Math.pow(RATIO,2)) + " MB";  
		}
		else if (val >= MBYTES_1000 && val < GBYTES_1000){  
			return size.format(val/Math.pow(RATIO,3)) + " GB";  
		}   
		else if (val >= GBYTES_1000){  
			return size.format(val/Math.pow(RATIO,4)) + " TB";  
		}   
		else{  
			return size.format(val) + " B";  
		}  
	}
	
}
