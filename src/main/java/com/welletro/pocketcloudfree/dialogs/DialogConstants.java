/*
 * Integer IDs for the dialogs the app opens by number, for example through
 * Activity.showDialog(int) as ConnectionContextMenuDialog does with UPGRADE_PREMIUM_SERVICES. The
 * Javadoc headers group them by kind: progress, RSA, error, menu, transfer, delete, shared-file
 * and connection context menu. The values are not sequential: they include zero, negatives, small
 * numbers, numbers in the 1000s and the 2000s. A new constant's value has to be compared against
 * every existing one, not only its group.
 */
package com.welletro.pocketcloudfree.dialogs;

public interface DialogConstants {
    /**
     * Progress Dialog Constants
     */
    public static final int CONNECTION_PROGRESS = 0;
    /**
     * Negative IDs such as this one, NO_NETWORK and SSL_INVALID_CERT are valid ints for showDialog
     * and sit outside the positive ranges.
     */
    public static final int DISCONNECTING_PROGRESS = -79;
    public static final int FILE_DOWNLOADING_DIALOG = 1013;
    public static final int VIDEO_PROGRESS_DIALOG = 1041;
    public static final int STATIC_PROGRESS_DIALOG = 44;
    
    /**
     * RSA Dialog Constants
     */
    public static final int RSA_ERROR_DIALOG = 72;
    public static final int RSA_NEXTTOKEN_DIALOG = 73;
    /**
     * The four RSA IDs form the consecutive run 70 to 73.
     */
    public static final int RSA_PROGRESS_DIALOG = 71;
    public static final int RSA_PROMPT_DIALOG = 70;
    
    /**
     * Error Dialog Constants
     */
    public static final int BAD_FILE = 15;
    public static final int CERTIFICATE_ACCEPT_DIALOG = 11;
    public static final int DESKTOP_ERROR_DIALOG = 2;
    public static final int DOMAIN_ERROR_DIALOG = 1;
    public static final int HOST_ERROR_DIALOG = 3;
    public static final int INVALID_CONNECTION_OR_DOMAIN = 12;
    public static final int LVL_UNLICENSED_APP_DIALOG = 14;
    public static final int MISSING_CREDENTIALS = 17;
    public static final int MISSING_SERVER_DATA = 28;
    public static final int NO_NETWORK = -7;
    public static final int OTHER_ERROR_DIALOG = 4;
    public static final int PARTNER_USERNAME_REQUIRED = 10;
    public static final int SSL_CERT_DIALOG = 8;
    public static final int SSL_INVALID_CERT = -10;
    public static final int TUNNEL_ERROR_DIALOG = 20;
	/**
	 * Most IDs from here down to the menu group are in the 1000s; the billing and user-setup IDs
	 * are in the 2000s.
	 */
	public static final int CONNECTION_ERROR_DIALOG = 1032;
	public static final int CUSTOM_MESSAGE_DIALOG = 32;
	public static final int NLA_CONNECTED_DIALOG = 13;
	public static final int STATIC_MESSAGE_DIALOG = 37;
	public static final int RENAME_FILE_DIALOG = 1021;
	public static final int OPEN_DOWNLOADED_FILE = 1014;
	public static final int FILE_TOO_BIG_DIALOG = 1047;
	public static final int VIDEO_FAILED_DIALOG = 1042;
	public static final int FILE_DOWNLOAD_ERR_FROM_REMOTE = 1052;
	public static final int NO_UPLOAD_LOCATION = 1034;
	public static final int UPDATE_COMPANION_DIALOG = 1033;
	public static final int ALL_READY_HAVE_RUNNING_SESSION = 25;
	public static final int ADD_NEW_FOLDER_TO_COMPANION = 1050;
	public static final int SUBSCRIPTION_SUPPORTED_SOON = 1049;
	public static final int ADD_DIRECTORY = 1030;
	public static final int CANNOT_CONNECT_BILLING = 2000;
	public static final int FILE_OPERATION_FAILED = 1040;
	public static final int FILE_DOWNLOAD_ERR = 1036;
	/**
	 * The constant name is used exactly as spelled here wherever it is referenced.
	 */
	public static final int FILE_STATUS_DILAOG = 1031;
	public static final int REFRESHING_USER_INFO = 2002;
	public static final int INITIALIZING_NEW_USER = 2001;
	public static final int APP_ALREADY_RUNNING = 19;
	
	public static final int SOFTBANK_LICENSE_EXPIRED = 1818;

	/**
     * Menu Dialog Constants
     */
    public static final int TOP_RIGHT_MENU = 1028;
    public static final int UPLOAD_MENU = 1029;
    public static final int FILE_PICK_AND_RETURN = 1023;
    public static final int SHOW_FILES_MENU = 1022;
    public static final int RESTART_VIEW_LOGIN = 24;
    
    /**
     * Transfer Dialog Constants
     */
    public static final int SHARE_FILE_MENU = 1025;
    public static final int TRANSFER_FILE_MENU = 1027;
    public static final int EDIT_FILE_MENU = 1026;
    public static final int TELL_A_FRIEND = 1037;
    public static final int UPGRADE_PREMIUM_SERVICES = 1038;

    /**
     * Delete File Dialog Constants
     */
    public static final int DELETEFILEWARNING = 1035;
    
    /**
     * File on Shared File/Downloadable File Dialog Constants
     */
    public static final int SHARED_FILE_OPTIONS = 1043;
    public static final int SHARED_FILE_DOWNLOAD = 1044;
    public static final int OPEN_SHARED_FILE = 1045;
    
    /**
     * Connection Context Menu Dialog Constants
     */
    public static final int SHOW_CONNECTION_CONTEXT_MENU = 1046;
    
    /**
     * These two IDs sit apart from their related file dialogs, so group position says nothing
     * about their values.
     */
    public static final int FILE_TOO_BIG_SHARE_DIALOG = 1048;
    public static final int FILE_TOO_BIG_SHARE_OVER_1G_DIALOG = 1051;
    public static final int OUT_OF_MEMORY_DIALOG = 1042;
	public static final int CONNECTION_GONE_OFFLINE = 1039;

}
