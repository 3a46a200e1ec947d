/*
 * Groups integer constants for the virtual channel protocol: client request codes that
 * VirtualChannelHandler passes as the channel number to VirtualChannelWrapper.send, two XACTO
 * codes, and small values from 1 to 10.
 */
package com.welletro.pocketcloudfree.virtualchannel;

public class VirtualChannels {
	public static final int XACTO_GET_DIRECT_LINK = 0x4001;
	public static final int XACTO_XAUTH_ACCESS_TOKEN = 0x4100;
	
	/**
	 * VIDEO_BOOST_CAPABLE and MORE_DATA share the value 1, so the number alone cannot tell them
	 * apart.
	 */
	public static final int VIDEO_BOOST_CAPABLE = 1;
	public static final int MORE_DATA = 1;
	public static final int RAWFILE = 2;
	public static final int FOLDER = 3;
	public static final int ALL_PROGRAMS = 4;
	public static final int MY_DOCUMENTS = 5;
	public static final int MY_COMPUTER = 6;
	public static final int DEFAULT_MAIL = 7;
	public static final int DEFAULT_BROWSER = 8;
	public static final int HISTORY_URL = 9;
	public static final int GROUP_CATEGORY = 10;

	public static final int CLIENT_CANCELSEARCH = 34;

	/**
	 * The file operation codes are listed out of numeric order; their values cover 51 to 55 with
	 * no gaps.
	 */
	public static final int CLIENT_DELETEFILE = 52;
	public static final int CLIENT_MOVEFILE = 51;
	public static final int CLIENT_COPYPASTEFILE = 54;
	public static final int CLIENT_RENAMEFILE = 53;
	public static final int CLIENT_MKDIR = 55;

	public static final int CLIENT_GETICON = 17;

	public static final int CLIENT_FILEEXPLORE = 16;
	public static final int CLIENT_SEARCHFILE = 25;
	public static final int CLIENT_ADV_GETICON = 63;


	//************* TS PRINT REDIRECTION************************//*
	public static final int CLIENT_GETRAWFILEINFO = 0x27;
	public static final int CLIENT_GETRAWFILEDATA = 0x2B;
	public static final int CLIENT_PRINTFILE = 0x2D;
	public static final int CLIENT_GETPRINTERS = 0x2C;
	
	public static final int CLIENT_GETTSPOLICY = 0x2E;
	

	//************* TS FILE TRANSFER *************************//
	public static final int CLIENT_UPLOAD_INIT = 0x30;
	public static final int CLIENT_UPLOAD = 0x31;
	public static final int CLIENT_UPLOAD_FINISHED = 0x32;

    public static final int CLIENT_SHAREFILE = 0x45;

/**
 * Written in decimal, unlike the hex codes nearby. 40 equals 0x28, which falls between
 * CLIENT_GETRAWFILEINFO (0x27) and CLIENT_GETRAWFILEDATA (0x2B), so any new hex code in that range
 * must avoid it.
 */
public static final int CLIENT_STARTVIDEOBOOST = 40;
public static final int CLIENT_STOPVIDEOBOOST = 41;
}
