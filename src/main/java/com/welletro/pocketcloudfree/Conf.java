package com.welletro.pocketcloudfree;

public final class Conf {
	
    public static final int    PRODUCT_ID = 3;
    public static final int    POCKETCLOUD_PRODUCT_ID = 3;
    public static final int    FILE_BROWSER_PRODUCT_ID = 4;
    public static final String URL_UPLOAD_STATS=     "https://stats.example/android/stats";
    public static final String URL_WYSE =            "http://www.vendor.example";
    public static final String URL_FB_SUPPORT_CENTER ="http://support.example/categories/20024716";
    public static final String URL_JP_SUPPORT_CENTER ="http://support.example/categories/20021973?locale=67";
    public static final String URL_PC =              "http://www.product.example";
    public static final String URL_PC_BUGS =         " https://spreadsheets0.google.com/viewform?formkey=YOUR_FORM_KEY";
    public static final String URL_PC_FORUM =        "http://community.vendor.example/forum/forumdisplay.php?9";
    public static final String URL_PC_SUPPORT_CENTER ="http://support.example/forums";
    public static final String TIME_SERVLET="time";
    public static final String VERSION_SERVLET="version/check/1";
    public static final String LICENSING_SERVLET="license";
    public static final String LICENSING_ADDRESS="https://licensing.example/";
    public static final String MAC_COMPANION_MIN_VERSION="2.0.14";
    public static final String WINDOWS_COMPANION_MIN_VERSION="2.2.22";
    public static final String JNIGRAPHICS_STUBS="jnigraphics";
    public static final String WYSE_LIB="wyse";
    public static final int ACTION_APPLICATION_DEVELOPMENT_SETTINGS = 100;

    /** System property naming a host (scheme://host:port) that stands in for every web service the app calls. */
    public static final String SERVICE_HOST_PROPERTY = "pocketcloud.service.host";

    /** The url itself, or, when SERVICE_HOST_PROPERTY is set, the url with its scheme, host and port replaced by that host. */
    public static String serviceUrl(String url) {
        String host = System.getProperty(SERVICE_HOST_PROPERTY);
        return host == null || host.length() == 0 ? url : url.trim().replaceFirst("^[a-zA-Z]+://[^/?]*", host);
    }

    //define advertisement types
    public static final int ADV_TEST=2;
    public static final int ADV_ANDROID=0;
    public static final int ADV_VCAST=1;
    public static final int ADV_MARKETS=3;
    public static final int ADV_CISCO=4;
    public static final int ADV_MOBIROO = 5;
    public static final int ADV_TYPE = ADV_ANDROID;

    //define Markets
    public static final int MARKET_ANDROID=0;
    public static final int MARKET_VCAST=1;
    public static final int MARKET_MARKETS=2;
    public static final int MARKET_CISCO=3;
    public static final int MARKET_MOBIROO = 4;
    public static final int MARKET_TEST = 5;
    
    // AlertDialogs results
    public static final int EULA_RESULT = 5;
    public static final int EULA_RESULT_DECLINE = 5;
    public static final int EULA_RESULT_ACCEPT  = 6;
   
    /** Standard file broser acquiring where to put a file request and result id */
	public static final int FOR_COPY_OR_PASTE_REQUEST = 10;
	public static final int FOR_COPY_OR_PASTE_RESULT = FOR_COPY_OR_PASTE_REQUEST + 1;	

	/**
	 * Android market type specification.
	 * */
	public static final int APP_MARKET = Conf.APP_TYPE; // DO NOT EDIT

    //Define the application types
    public static final int APP_FREE = 0;
    public static final int APP_FULL = 1;
    public static final int APP_TEST = 2;
    public static final int APP_ENTERPRISE = 3;
    public static final int APP_TYPE = ADV_TYPE;
    
    public static final int REQUEST_MOBIROO = APP_TEST*100 + 41;
    
    //Partner with whom we integrate
    public static final Partner PARTNER = Partner.NONE;
    
    //------------------------------BILLING PART---------

    /** Do we have billing ? */
    public static final boolean BILLING_ENABLED = true;
    

    public static String[] packageList = {
    	"com.welletro.pocketcloudfull",
    	"com.welletro.pocketcloudfree",
    	"com.welletro.pocketcloudenterprise",
    	"com.welletro.pocketcloudcius",
    	"com.welletro.pocketcloudvcastfree",
    	"com.welletro.pocketcloudvcastfull",
    	"com.welletro.pocketcloud.marketsfree",
    	"com.welletro.pocketcloud.wmarketsfull",
    	"com.welletro.pocketcloudmobiroofull"
    };

    //--------------------------END BILLING PART-------------------------
    //Define what kind of device are we running on
    //1 means Phone
    //0 means Tablet
    public static final int ANDROID_TABLET = 0;
    public static final int ANDROID_PHONE = 1;
    public static int ANDROID_DEVICE_TYPE = ANDROID_PHONE;

    //Should we show a debug touch pointer
    public static boolean SHOW_TOUCH_POINTER = false;
    
    /** Parcelable Uri key */
    public static String URI  = "uri";
    
    /** File to start with */
    public static String FILE_TO_START = "file_to_start";
    
    // Keys for Jingle extras
	public static final String EXTRA_JINGLE_ERR_TITLE = "jingleMessageTitle";
	public static final String EXTRA_JINGLE_ERR_MESSAGE = "jingleMessage";

	
	/** Stop code in case of failure */
	public static String JINGLE_STOP_CODE    = "JINGLE_STOP_CODE";
	//jingle remote machine URI
	public static String JINGE_REMOTE_MACHINE_URI = "JINGE_REMOTE_MACHINE_URI";
	    
	public static final String EXTRA_VBOOS_URI = "com.welletro.pocketcloudfree.video_boost_uri";
	public static final String EXTRA_VBOOST_SOCK = "com.welletro.pocketcloudfree.video_boost_sockfd";
	public static final String EXTRA_VBOOST_PORT = "com.welletro.pocketcloudfree.video_boost_rdp";
	
    // Enterprise licence and update state read on resume by the older base screens
    // (ParentActivity, ParentListActivity).
    public static boolean ONLINE_LICENSE_CHECKFAILED = false;
    public static boolean IS_ENTERPRISE_UPDATE_NEEDED = false;

    //quick check if we use secure server or not
    //If the LICENSING_ADDRESS will switch https we will swtich to https automatically
    public static boolean IS_SSL_ON = LICENSING_ADDRESS.toLowerCase().startsWith("https");

    // Picking and return stream
    public static String PICK_AND_RETURN = "pick_and_return";
    //Pasted value in case we perform a pick and return operation
    public static String PASTED_VALUE = "pasted_value";
    
    public static final String EXTRA_URL = "com.welletro.pocketcloudfree.url";
    
	// Pick and return request and result id
	public static final int PICK_AND_RETURN_REQUEST = 8;
	public static final int PICK_AND_RETURN_RESULT = PICK_AND_RETURN_REQUEST + 1;
	
	/** JinGle status stream */
	public static String STATUS = "status";
	
	//Turn on video streaming
	public static final boolean VIDEO_STREAMING_ENABLED = false;
    
    /** File browser virtual channel will return this on result */
	public static final String FILE_BROWSER_RETUNED_FILES = "FILE_BROWSER_RETUNED_FILES";
	
	/** Upload/Downlad 
	 * low memory flag for the device,
	 * used to size upload/download buffers
	 * */
	public static boolean LOW_MEMORY = false;
	
	
	// Video boost file path key
	public static final String VIDEO_BOOST_FILE_PATH = "VIDEO_BOOST_FILE_PATH";
	
    /**
     * Logging
     */
	//General Channel name
	public static final String CHANNEL = "VIRTUAL_CHANNEL";
	
    //Set TRUE to enable Debug verbose logging V
    public static boolean LOG_VERBOSE_ENABLED = BuildConfig.DEBUG;
    
    //Set TRUE to enable Debug Info logging I
    public static boolean LOG_INFO_ENABLED = BuildConfig.DEBUG;
    
    //Set TRUE to enable Debug Debug logging D
    public static boolean LOG_DEBUG_ENABLED = BuildConfig.DEBUG;
    
    //Set TRUE to enable Debug Warning logging W
    public static boolean LOG_WARNING_ENABLED = BuildConfig.DEBUG;
    
    //Set TRUE to enable Debug Error logging E
    public static boolean LOG_ERROR_ENABLED = BuildConfig.DEBUG;

    // Use public testing server?
    public static final boolean BETA_SERVER = false;

    public static boolean isStrictMode = false;
   
}
