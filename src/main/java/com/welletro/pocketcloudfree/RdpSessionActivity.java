/*
 * Runs a remote desktop (RDP) session on screen. It reads the connection settings from the
 * launching intent, passes them and the drawing bitmap to native methods, and starts startRDP on a
 * daemon thread. Public methods with no caller in this class receive session events and turn them
 * into dialogs, drawing, sound or credential prompts, mostly by posting runnables to the handler.
 * Examples are connectionStatus, gdi_data, playSound and onServerRequestedCredentials. Bitmap
 * writes run under the bitmap lock, and dirty regions are guarded by dirtyRects or dirtyLock. The
 * native caches are filled in onCreate before connect, and onDestroy frees them before
 * rdpFinalize.
 */
package com.welletro.pocketcloudfree;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Toast;

import com.welletro.pocketcloudfree.connection.ConnectionManager;
import com.welletro.pocketcloudfree.connection.ConnectionUtils;
import com.welletro.pocketcloudfree.connection.SessionInfo;
import com.welletro.pocketcloudfree.connection.fields.SessionFields;
import com.welletro.pocketcloudfree.connection.types.RDPSessionInfo;
import com.welletro.pocketcloudfree.dialogs.CredentialsDialog;
import com.welletro.pocketcloudfree.dialogs.DialogInputInterface;
import com.welletro.pocketcloudfree.dialogs.SSLCertificateDialog;
import com.welletro.pocketcloudfree.dialogs.SpinnerProgressDialog;
import com.welletro.pocketcloudfree.dialogs.StaticMessageDialog;
import com.welletro.pocketcloudfree.helper.LogWrapper;
import com.welletro.pocketcloudfree.helper.ViewUtilities;
import com.welletro.pocketcloudfree.jingle.JingleWrapper;
import com.welletro.pocketcloudfree.keyboard.Scancodes;
import com.welletro.pocketcloudfree.rdp.session.RdpSessionInputConnection;
import com.welletro.pocketcloudfree.services.NetworkStatusController;
import com.welletro.pocketcloudfree.session.AbstractSessionActivity;
import com.welletro.pocketcloudfree.session.SessionConstants;
import com.welletro.pocketcloudfree.session.SessionDrawingView;
import com.welletro.pocketcloudfree.session.SessionInputConnection;
import com.welletro.pocketcloudfree.settings.Settings;
import com.welletro.pocketcloudfree.utils.AppUtils;
import com.welletro.pocketcloudfree.utils.DebugUtils;
import com.welletro.pocketcloudfree.utils.DeviceUtils;
import com.welletro.pocketcloudfree.utils.StringUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Locale;
import java.util.concurrent.ArrayBlockingQueue;

import org.json.JSONObject;

/**
 * Implements DialogInputInterface so that the credential dialogs built here, which receive this
 * activity, return the user's input through setUserInput and onDialogButtonClicked.
 */
public class RdpSessionActivity extends AbstractSessionActivity implements
		SessionConstants, Scancodes, DialogInputInterface {

	private static final String TAG = "RdpSessionActivity";
	
	// connection status codes reported by native code
	private static final int RDP_CONNECTED = 0;
	/**
	 * Negative values are failures. connectionStatus maps each named code to a dialog or a retry,
	 * and any unlisted value is handled like RDP_DISCONNECTED.
	 */
	private static final int RDP_ERR_RES_INIT = -1;
	private static final int RDP_ERR_CONNECTION = -2;
	private static final int RDP_ERR_WINDOW_INIT = -3;
	/**
	 * Compared with the value returned by startRDP, not with status callbacks; it shares the value
	 * 0 with RDP_CONNECTED.
	 */
	private static final int RDP_CLOSE_OK = 0;
	private static final int ETIMEDOUT = 110;
	private static final int ERR_AUTH_FAILED = -6403;
	private static final int RDP_SSL_NOT_SUPPORTED = -102;
	private static final int RDP_ERR_NLA_REQ = -105;
	private static final int RDP_TSGW_INVALID = -135;
	private static final int RDP_DISCONNECTED = -9;
	
	/**
	 * Dialog ids for showDialog; onCreateDialog builds each one and onPrepareDialog adjusts some
	 * of them before they are shown.
	 */
	private static final int CONNECT_ERROR_DIALOG = 22;
	private static final int RDP_DISCONNECTING_DIALOG = 20;
	private static final int RDP_FILE_ERROR_DIALOG = 21;
    private static final int NLA_PROMPT = 23;
    private static final int RDP_PROMPT = 24;
    private static final int RDGW_PROMPT = 25;
    
	/**
	 * Upper bound on width times height checked in getConnectionData. For example, 1920x1500 is
	 * exactly 2,880,000 and passes, while 1920x1501 fails.
	 */
	private static final long MAX_RESOLUTION = 2880000L;
    
    static final int DCON_TYPE_QUICK = 0;
    static final int DCON_TYPE_PDU = 1;

	/**
	 * Pixel source for GDI_BITMAP and GDI_MEMBLT, stored row by row with a stride of width and
	 * starting at the unclipped left and top corner.
	 */
	private int[] colors;
	private static final Rect dirty = new Rect();
	/**
	 * The current clip rectangle, set by GDI_CLIP. It is static, so it is shared by every instance
	 * and by the static clip().
	 */
	private static final Rect clip = new Rect();
	private static final Rect session = new Rect();
	/**
	 * Current drawing bounds, inclusive on all four sides. They are static so that clip() can
	 * narrow them in place, and gdi_data reads them after clipping.
	 */
	private static int left, top, right, bottom;
	/**
	 * Held while a screen block is copied and its priority rect is queued; it is supplied through
	 * setDirtyLock.
	 */
	private Object dirtyLock;
	/**
	 * Source and destination corners for GDI_SCRBLT; the destination is rewritten with its clipped
	 * values.
	 */
	private int srcx, srcy, dstx, dsty;
	private Canvas canvas;
	private int color;
	/**
	 * width and height give the size of the pending operation, and width is also the row stride
	 * into colors. pxwidth is only compared with the bitmap width for logging.
	 */
	private int width, height, pxwidth;
	/**
	 * Selects which GDI_ case gdi_data runs; a value with no matching case does nothing.
	 */
	private int function;
	/**
	 * String resource shown as the body of CONNECT_ERROR_DIALOG; -1 means none has been chosen
	 * yet.
	 */
	private int dialogMessage;
	/**
	 * Integer booleans for native calls that take 0 or 1, such as the certificate-check flag.
	 */
	private int FALSE = 0;
	private int TRUE = 1;

	public final static int VIDEO_BOOST_ON = 1;
	public final static int VIDEO_BOOST_OFF = 0;
	private RDPSessionInfo connection;
	/**
	 * Colour depth reported once the session is known; zero means not yet reported, so
	 * getRequestedBpp falls back to the connection's requested depth.
	 */
	private int discoveredBpp;
	/**
	 * Thread that runs startRDP. Whether it is alive decides if a credential answer goes through
	 * notifyRDPLogin or starts a new connect.
	 */
	private Thread rdpThread;
	/**
	 * Set by disconnectSession. While it is true, connectionStatus ignores the status code and
	 * finishes the activity five seconds later.
	 */
	volatile boolean userDisconnected = false;
	/**
	 * Set in connectionStatus during a user disconnect so that showNLAEnabled stops showing its
	 * toast; init clears it.
	 */
	volatile boolean disableNLAToast = false;
	/**
	 * AudioTrack parameters written by changeAudioQuality and read by getAudioTrack. They stay
	 * zero when the quality setting returns early.
	 */
	private int PCM_HZ;
	private int PCM_BITS;
	private int PCM_CHANNEL;

	/**
	 * Operation codes matched against function in gdi_data.
	 */
	private final int GDI_BITMAP = 1;
	private final int GDI_SCRBLT = 2;
	private final int GDI_RECT = 3;
	private final int GDI_LINETO = 4;
	private final int GDI_CLIP = 5;
	private final int GDI_MEMBLT = 6;

	/**
	 * Results passed to notifyRDPLogin. CANCELED aborts a pending login, and OK is also the
	 * success value expected from the cache calls in onCreate.
	 */
	private final int CANCELED = -1;
	private final int OK = 0;

	/**
	 * Order matters: the drawing objects must exist before cacheGDI receives the bitmap, and each
	 * native cache must succeed before connect. A failed client, sound, certificate or drawing
	 * cache finishes the activity. A failed virtual-channel cache only turns off autoKeyboard. If
	 * verifyConnectionData finds missing credentials, it posts a prompt instead of connecting, and
	 * the connection starts later from onDialogButtonClicked.
	 */
	@Override
    public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			LogWrapper.i("RdpSessionActivity.onCreate starting up RDP session.");
			init();

			ViewUtilities.cacheScreenDimensions(this);

			requestWindowFeature(Window.FEATURE_NO_TITLE);
			// Resize the window when the soft keyboard is shown
			this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

            // video boost
		    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1 ) {
		    	// Video boost is requested only above API level 10 (GINGERBREAD_MR1);
		    	// isHttpStreamingCapable applies the same test.
		    	LogWrapper.i( "Enabling video boost.");
		        setVideoBoost(VIDEO_BOOST_ON);
		    } else {
		    	LogWrapper.d( "No video boost available.");
				setVideoBoost(VIDEO_BOOST_OFF);
		    }
		    
			LogWrapper.d("Creating activity");
			// After a failed createActivity, the resolutionToBig and outOfMemory flags choose the
			// message. dialogMessage is set before showDialog because the error dialog reads it
			// when it is built.
			if (!createActivity()) {
				Toast.makeText(this, R.string.error, Toast.LENGTH_LONG).show();
				LogWrapper.e("Failed to create drawing session.");
				
				if (resolutionToBig) {
					dialogMessage = R.string.invalid_res_too_big;
					showDialog(CONNECT_ERROR_DIALOG);
				} else if (outOfMemory) {
					dialogMessage = R.string.out_of_memory_error;
					showDialog(CONNECT_ERROR_DIALOG);
				} else {
					dialogMessage = R.string.err_unknown;
					showDialog(CONNECT_ERROR_DIALOG);
				}
			} else {
				//erase any old icons
				try {
					// Clears the bitmap to transparent so that no earlier content shows; Bitmap
					// throws IllegalStateException here for an immutable bitmap, and that case is
					// only logged.
					getBitmap().eraseColor(Color.TRANSPARENT);
				} catch (IllegalStateException e) {
					LogWrapper.e("Couldn't erase bitmap color.", e);
				}
				getSessionDrawingView().invalidate();
				setDisconnecting(false);
				setUserCancelled(false);
				
				// Uses the device's native output rate with fixed stereo 16-bit PCM;
				// changeAudioQuality turns these values into AudioTrack constants.
				final int rate = AudioTrack.getNativeOutputSampleRate(AudioManager.STREAM_MUSIC);
				final int channels = 2;
				final int bits = 16;
				final int audioCoding = 0;
				changeAudioQuality(rate, channels, bits, audioCoding);
				
		        setVolumeControlStream(AudioManager.STREAM_MUSIC);
				
				final Settings settings = Settings.getInstance(this);

				acceptAllCerts = settings.acceptAllCertificates();
				// The inverse of acceptAllCerts: 1 when certificates should be checked and 0 when
				// every certificate is accepted.
				int cert_check = settings.acceptAllCertificates() ? FALSE : TRUE;
				
				if(cacheClient() != OK) {
					LogWrapper.e("Failed to cache client methods.");
					showToast(R.string.error);
					finish();
				}  else if (cacheSound() != OK) {
					LogWrapper.e("Failed to cache sound methods.");
					finish();
				} else {
					if(cacheVChannel() != OK) {
						LogWrapper.w("Couldn't cache virtual channel methods, autokeyboard disabled.");
						autoKeyboard = false;
					}
					
					// This cache reports failure with any negative value, unlike the other caches,
					// which must return exactly OK.
					if (cacheMocana(cert_check) < 0) {
						LogWrapper.e("Couldn't cache mocana!");
						showToast(R.string.error);
						finish();
					} else if (cacheGDI(getBitmap(), getBitmapLock()) != OK) {
						showToast(R.string.error);
						LogWrapper.e("Failed to cache drawing methods.");
						finish();
					} else if (verifyConnectionData() == false) {
						LogWrapper.w("Verification failed.");
					} else {
						connect();
					}
				}
			}
	}
	
    /**
     * Turns video boost back on, matching onPause, which turns it off.
     */
    @Override
    public void onResume() {
        super.onResume();
		LogWrapper.i("RdpSessionActivity.onResume starting up RDP session.");
		updateGraphics(VIDEO_BOOST_ON);
	}
    
    @Override
    public void onRestart() {
    	super.onRestart();
    }
    
    /**
     * A user-requested disconnect always ends the activity.
     */
    @Override
    public void userDisconnected() {
    	disconnectSession(true);
    }
    
    /**
     * exit ends the activity. If the session thread is still running, the disconnecting dialog is
     * posted and finishing is left to connectionStatus, which sees userDisconnected set. Otherwise
     * finish is called at once. reconnect forces a native disconnect even without a live thread
     * and then connects again with NLA forced. userDisconnected records exit before anything else
     * runs.
     */
    private void disconnectSession(boolean exit, boolean reconnect) {
    	userDisconnected = exit;
    	DebugUtils.dumpStackTrace();
    	LogWrapper.i("Disconnecting session. exit? " + exit + " reconnect? " + reconnect);
    	
    	// make sure tool bar isn't over progress dialog
    	getHandler().post(hideToolBarLayer);
    	// The touch pointer is hidden for the same reason as the tool bar.
    	getHandler().post(hideTP);
    	
		// A native disconnect is skipped when no session thread is running, unless a reconnect was
		// requested.
		if ((rdpThread != null && rdpThread.isAlive()) || reconnect) {
			LogWrapper.i("rdpThread still alive, going to execute disconnect " + ((reconnect)?"with reconnect":"without reconnect"));
			rdpDisconnectExecute(reconnect);
		}
		
    	if(exit) {
			LogWrapper.w("Disconnect session, will exit.");
    		if (rdpThread != null && rdpThread.isAlive()) {
    			LogWrapper.i("posting disconnectingNotification");
    			getHandler().post(disconnectingNotification);
    		} else {
	    			LogWrapper.i("Session didn't start yet, exiting app.");
	    			finish();
	    			
    		}
    	} else {
    		LogWrapper.w("Disconnect session, will not exit.");
    	}
    }
    
    /**
     * Runs rdpDisconnect on a new thread so that the caller does not wait on that synchronized
     * native call. It passes 1 when the network is connected and 0 when not. With reconnect,
     * forceNLA is set before connect is posted back to the handler, so nlaEnabled returns 1 for
     * the new attempt.
     */
    private void rdpDisconnectExecute(final boolean reconnect) {
		LogWrapper.i("rdpDisconnectExecute called while network connection status is " + NetworkStatusController.isConnected(this));
		new Thread(new Runnable() {

			@Override
			public void run() {
				rdpDisconnect((NetworkStatusController.isConnected(RdpSessionActivity.this)? 1 : 0));
				if (reconnect) {
					forceNLA = true;
					getHandler().post(new Runnable() {
						
						@Override
						public void run() {
							connect();
						}
					});
				}
			}

		}).start();
    }
    
    private void disconnectSession(boolean exit) {
    	disconnectSession(exit, false);
    }
    
	/**
	 * Video boost is switched off before the superclass pause runs.
	 */
	@Override
    public void onPause() {
		updateGraphics(VIDEO_BOOST_OFF);
        super.onPause();
    }
    
    @Override
    public void onStop() {
    	super.onStop();
    }

	/**
	 * Stops rendering and removes any pending updateView first. The native session is disconnected
	 * only if getConnectionState still reports RDP_CONNECTED. Sound is stopped, native references
	 * are freed and the certificate is cleared before rdpFinalize, which runs last.
	 */
	@Override
    public void onDestroy() {
		super.onDestroy();
		
		setResult(RESULT_OK);
		// switch off video boost
		updateGraphics(VIDEO_BOOST_OFF);
		
		rendering = false;
		getHandler().removeCallbacks(updateView);
		if (tpView != null) {
			tpView.clearTPRunnables();
		}
		
		// Compared with RDP_CONNECTED, the same 0 code that connectionStatus treats as a
		// successful connection.
		if (getConnectionState() == RDP_CONNECTED) {
			LogWrapper.i("Notice: executing rdp_disconnect onDestroy");
			rdpDisconnect((NetworkStatusController.isConnected(this)? 1 : 0));
		}
		
		stopSound();
		
		 //frees up memory allocated to java object references.
		freeResources();
		// free up and delete certificate.
		clearSessionCertificate();
		   
		// Nulls out local references.
		dereference();
		   
		//frees up memory allocated by native code
		rdpFinalize();
    }
	
	/**
	 * Does nothing to the keys until created is set. After that it releases any latched modifier,
	 * Windows and extra keys so that none stay held across the change, then passes the change to
	 * the drawing view.
	 */
	@Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (created) {
            //reset the mod key bits on configuration change
            resetModKeys();
            resetWinKeys();
            resetExtraKeys();

            getSessionDrawingView().onConfigurationChanged(newConfig);
        }
    }

	/**
	 * Returns true only when both the superclass setup and createDrawingObjects succeed;
	 * createDrawingObjects is not tried if the superclass fails.
	 */
	@Override
	public boolean createActivity() {
		boolean result = false;
		if (super.createActivity()) {
			LogWrapper.i("Creating drawing objects.");
			result = createDrawingObjects();
		}
		return result;
	}
	
	/**
	 * Resets the per-session flags. forceNLA and acceptAllCerts may be switched on later by an NLA
	 * retry or by accepting the certificate dialog.
	 */
	private void init() {
		autoKeyboard = false;
		forceNLA = false;
		acceptAllCerts = false;
		resolutionToBig = false;
		disableNLAToast = false;
		connection = null;
		dialogMessage = -1;
		cert = null;
	}

	/**
	 * Returns 1 when the saved connection enables NLA or when forceNLA has been set by a retry or
	 * a certificate acceptance, and 0 otherwise.
	 */
	private final int nlaEnabled() {
		int val = connection.nlaEnabled() ? 1 : 0;
		if (forceNLA) {
			LogWrapper.i("Forcing NLA auth (required by host).");
			val = 1;
		}
		LogWrapper.d("nalEnabled enabled ? " + (val == 1 ? "on" : "off"));
		return val;
	}
	
	/**
	 * Releases each native cache filled in onCreate, in a fixed order; freeQueues has an empty
	 * body.
	 */
	private void freeResources() {
		LogWrapper.i("Freeing RDP Resources");
		freeGDIRefs();
		freeClientRefs();
		freeSoundRefs();
		freeMocanaRefs();
		freeVChannelRefs();
		
		freeQueues();
	}
	
	private void freeQueues() {
	}
	
	/**
	 * Body of rdpThread. Certificate checking is turned on only when the user has not chosen to
	 * accept all certificates and the connection is not automatic. The thread stays in startRDP
	 * until it returns a status, and the view update loop is then removed. The activity finishes
	 * here only on RDP_CLOSE_OK after a user cancel, or on an exception; any other outcome leaves
	 * it open.
	 */
	class RDP implements Runnable {

		private static final String TAG = "RDP";
		
		@Override
		public void run() {
			try {
				if (!acceptAllCerts && !connection.automatic()) {
					LogWrapper.i("RDP.run User wants to verify certificate.");
					setCertificateCheckingEnabled(TRUE);
				} else {
					LogWrapper.i("RDP.run User is ignoring certificate warnings.");
					setCertificateCheckingEnabled(FALSE);
				}
				LogWrapper.i("RDP.run Starting RDP session.");
				int rdpReturn = startRDP();
				LogWrapper.i("RDP.run RDP session exited with status " + rdpReturn);
				getHandler().removeCallbacks(updateView);
				if (rdpReturn == RDP_CLOSE_OK) {
					if (isUserCancelled()) {
						LogWrapper.i("RDP.run Successfully exiting session");
						RdpSessionActivity.this.finish();
					} else {
						LogWrapper.w("RDP.run Session terminated, waiting for response.");
					}
				} else {
					LogWrapper.w("RDP.run Session terminated, waiting for status callback. status=" + rdpReturn);
				}
			} catch (Exception e) {
				LogWrapper.e("RDP.run RDP exception occured.", e);
				RdpSessionActivity.this.finish();
			}
		}
	}
	
	
	/**
	 * Locks dirtyRects around the superclass add so that concurrent callers do not interleave
	 * their changes.
	 */
	@Override
	public void addDirtyRect(int left, int top, int right, int bottom) {
		synchronized (dirtyRects) {
			super.addDirtyRect(left, top, right, bottom);
		}
	}
	
	/**
	 * Reads the RDP settings from the launching intent; a null container or an oversized
	 * resolution returns false. When width times height exceeds MAX_RESOLUTION, both sides are
	 * divided by the screen density and checked again. For example, 2560x1600 is 4,096,000; with a
	 * density of 2 it becomes 1280x800, or 1,024,000 pixels, and is accepted. If the size is still
	 * too large, resolutionToBig is set so the failure path in onCreate can pick the matching
	 * message.
	 */
	@Override
	public boolean getConnectionData() {
		boolean result = false;	
		final SessionInfo session = ConnectionUtils.getSessionInfo(getIntent());
		connection = session.getRDPSessionInfo();
		if (connection == null) {
			LogWrapper.w("Couldn't parse session info to RDP container.");
		} else {
			connection.resolution().width();
			int w = connection.resWidth();
			int h = connection.resHeight();
			
			LogWrapper.i("Session Resolution " + w + "x" + h);
			
			long wxh = w * h;
			if (wxh > MAX_RESOLUTION) {
				w /= ViewUtilities.SCREEN_DENSITY;
				h /= ViewUtilities.SCREEN_DENSITY;
			}

			if (w * h > MAX_RESOLUTION) {
				LogWrapper.w("Session resolution too large!");
				resolutionToBig = true;
			} else {
				LogWrapper.i("Creating session with resolution " + w + "x" + h);
				
				setSessionWidth(w);
				setSessionHeight(h);

				final Settings settings = Settings.getInstance(this);
				autoKeyboard = settings.autoKeyboardEnabled();
				setTapSoundOn(settings.tapSoundEnabled());
							
				result = true;
			}
		}
		
		return result;
	}
	
	/**
	 * Pushes all connection settings into native code before startRDP runs. Any exception is
	 * caught and logged, so connect carries on with whatever was already set. Only a negative
	 * setRDPParams result finishes the activity, and connect checks for that with isFinishing.
	 */
	private void setConnectionOptions() {
		
		try {
            String user;
            String pass;
            String domain;
			String dir;
			String shell;
			int port_number;
            
			user = connection.getUsername();
			pass = connection.getPassword();
			domain = connection.getDomain();
			dir = connection.workingDirecotry();
			shell = connection.alternateShell();
			
			String loadBalanceInfo = connection.getLoadBalanceInfo();
			
			LogWrapper.d("-----loadBalanceInfo: " + loadBalanceInfo);
			
			final int jnglPort = JingleWrapper.getCurrentPort();
			
			// Automatic connections use the port that JingleWrapper currently holds instead of the
			// saved port.
			if (connection.automatic()) {
				port_number = jnglPort;
			} else {
				port_number = connection.port();
			}
			
			setLocale(connection.keyboardLocale());
			
			// The address always ends with a port; for example, host with port 3389 becomes
			// host:3389.
			String address =  connection.address();
			address += ":" + port_number;
			
			if (connection.automatic()) {
				LogWrapper.d("RdpSessionActivity.setConnectionOptions [SESSION DEBUG] address: " + address + ", port: " + port_number);
		    	// For automatic connections the peer details are handed to JingleWrapper; the
		    	// saved port is passed both as a number and as a string.
		    	JingleWrapper
		    		.getInstance()
		    		.setConnectionInfo(
		    			connection.fullJID(),
		    			connection.hostId(),
		    			connection.name(),
		    			(connection.isVNC() ? 1 : 0),
		    			connection.port(),
		    			String.valueOf((connection.port())),
		    			0);
			}
			
			LogWrapper.d("RdpSessionActivity.setConnectionOptions Connection information: " + connection.toStringMin());
			if(setRDPParams(address, user, pass, domain, dir, shell, loadBalanceInfo) < 0)
			{
				LogWrapper.e("Failed to set rdp parameters for session!");
				finish();//error setting up connection
			}
			
			// Gateway parameters are set only when a gateway host is present, and the gateway
			// password is masked in the log.
			if (!StringUtils.isEmpty(connection.gatewayHost())) {
				LogWrapper.i("RdpSessionActivity.setConnectionOptions Setting RD Gateway information: " + 
							"{ host:" + connection.gatewayHost() + ", user:" + connection.getGWUsername() + 
							", password:*****, domain:" + connection.getGWDomain() + " }");
				
				final String gwhost = connection.gatewayHost();
				final String gwuser = connection.getGWUsername();
				final String gwpass = connection.getGWPassword();
				final String gwdomain = connection.getGWDomain();
			
				setRDGatewayParams(gwhost, gwuser, gwpass, gwdomain);
			}
			
			// This local shadows the autoKeyboard field and comes straight from settings, so
			// onCreate clearing the field after a failed virtual-channel cache does not change it.
			final int autoKeyboard = Settings.getInstance(this).autoKeyboardEnabled() ? 1 : 0;
			final int consoleSessionOn = connection.consoleModeEnabled() ? 1 : 0;
			final int _kbdLocale= connection.keyboardLocale();
						
			setOptions(getSessionWidth(), getSessionHeight(), consoleSessionOn, autoKeyboard, _kbdLocale);
			
			// Each experience option becomes 1 or 0, and the requested colour depth is passed
			// unchanged.
			int wallpaper = connection.wallpaperEnabled(this) ? 1 : 0;
			int windowDrag = connection.windowDraggingEnabled(this) ? 1 : 0;
			int menuAni = connection.menuAnimationEnabled(this) ? 1 : 0;
			int _themes = connection.themesEnabled(this) ? 1 : 0;
			int fontSmoothing = connection.fontSmoothingEnabled(this) ? 1 : 0;
			int reqBpp = connection.requestedBpp();	
			setExperience(wallpaper, windowDrag, menuAni, _themes, fontSmoothing, reqBpp);
			
		} catch(Exception e) {
			//invalid data for this connection cant connect
			LogWrapper.e("RdpSessionActivity.setConnectionOptions Failed to set connection options.", e);
		}
	}

    /**
     * Also runs from the certificate dialog, from the credential dialog when no session thread is
     * alive, and from an NLA reconnect. It returns early if setConnectionOptions finished the
     * activity. The network type sent to native code is 3 for WiMAX, 1 for Wi-Fi, 2 for mobile and
     * 0 for none. They are checked in that order, so WiMAX wins when several networks are up. A
     * new daemon RDP thread is then started.
     */
    @Override
    public void connect() {
		multiTouchSuppotTaskSupported = 0;
		rdpInitMultiTouch();

		setConnectionOptions();		
		if (isFinishing()) {
			return;
		}
		showDialog(CONNECTION_PROGRESS_DIALOG);
		
		final ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		final NetworkInfo mobileInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		final NetworkInfo wifiInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		final NetworkInfo wimaxInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIMAX);
		
		if (wimaxInfo != null && wimaxInfo.isConnectedOrConnecting()) {
			setConnectionType(3);
		} else if (wifiInfo != null && wifiInfo.isConnectedOrConnecting()) {
			setConnectionType(1);
		} else if (mobileInfo != null && mobileInfo.isConnectedOrConnecting()) {
			setConnectionType(2);
		} else {
			setConnectionType(0);
		}
		
		setAudioQuality(connection.soundQuality(this));
		rdpThread = new Thread(new RDP(), "RDP");
	    rdpThread.setDaemon(true);
		rdpThread.start();
	}
    
	@Override
	public void dereference() {
		super.dereference();
	}
	
	/**
	 * For each modifier that the keyboard manager reports as latched, sends its scancode with
	 * action 1. Alt, Ctrl, Command or Windows also resets the extra keys afterwards. Shift resets
	 * the Windows keys instead and does not, by itself, reset the extra keys.
	 */
	@Override
	public void resetModKeys() {
		boolean modifierKeyUsed = false;
		
		if (keyboardManager.leftAltKeyEnabled()) {
			LogWrapper.i("Modifier key used, reset extra keys.");
			modifierKeyUsed = true;
			handleScancode(1, SessionKeyMap.ALTL.getScanCode());
		}
		if (keyboardManager.leftCtrlKeyEnabled()) {
			LogWrapper.i("Modifier key used, reset extra keys.");
			modifierKeyUsed = true;
			handleScancode(1, SessionKeyMap.CTRLL.getScanCode());
		}
		if (keyboardManager.commandKeyEnabled()) {
			LogWrapper.i("Modifier key used, reset extra keys.");
			modifierKeyUsed = true;
			handleScancode(1, SessionKeyMap.COMMAND.getScanCode());
		}
		if (keyboardManager.leftWinKeyEnabled()) {
			LogWrapper.i("Modifier key used, reset extra keys.");
			modifierKeyUsed = true;
			handleScancode(1, SessionKeyMap.WINLOGO.getScanCode());
		}
		if (keyboardManager.leftShiftKeyEnabled()) {
			handleScancode(1, SessionKeyMap.SHIFTL.getScanCode());
			resetWinKeys();
		}
		
		if(modifierKeyUsed) {
			resetExtraKeys();
		}
	}
	
	/**
	 * Sends Left Ctrl and then Esc with the same action value, so the Windows key is emulated as
	 * Ctrl+Esc.
	 */
	@Override
	public void handleMetaKey(int action) {
		LogWrapper.d("Win-key event (ctrl + esc), action: " + action);
		handleScancode(action, SessionKeyMap.CTRLL.getScanCode());
		handleScancode(action, SessionKeyMap.ESC.getScanCode());
	}

	@Override
	public SessionInputConnection onCreateInputConnection (final SessionDrawingView view,
			EditorInfo outAttrs) {
		return new RdpSessionInputConnection(this, view, false);
	}
	
    /**
     * Only actions 0 and 1 are expected; any other value is logged but still passed to
     * processScancode.
     */
    @Override
	public void handleScancode(int action, int code) {
		if (action != 0 && action != 1) {
			LogWrapper.e("Bad action called for rdp session");
		}
		LogWrapper.v("RdpSessionActivity handleScancode - code=" + code + "; action=" + action);
		processScancode(action, code);
	}
    
    @Override
	public void handleUnicode(int action, int code) {
		LogWrapper.v("RdpSessionActivity handleUnicode - code=" + code + "; action=" + action);
		processUnicode(action, code);
	}

    /**
     * The x and y arguments are not used. The direction goes as the second value to processTouch,
     * and the last value is 1 when mouse buttons are swapped.
     */
    @Override
	public void handleScroll(int direction, int x, int y) {
		processTouch(4, direction, 0, Settings.getInstance(this).swapMouseButtons() ? 1 : 0);
	}

	/**
	 * Applies one drawing operation, chosen by function, using coordinates and colours already
	 * placed in the fields. Bitmap writes happen under the bitmap lock, and the changed area is
	 * then added as a dirty rect. GDI_SCRBLT instead queues a priority rect under dirtyLock, and
	 * GDI_CLIP only stores the clip rectangle. _left and _top keep the unclipped corner so the
	 * pixel offset can be corrected after clipping.
	 */
	public final void gdi_data() {
		int _left = left;
		int _top = top;
		
		switch (function) {
			case GDI_BITMAP: {
                synchronized (getBitmapLock()) {
                    try {
                            // These checks only log a region that runs past the bitmap edges;
                            // setPixels throws IllegalArgumentException if the clipped bounds
                            // still fall outside.
                            if(top + height > getBitmap().getHeight()) {
                                    LogWrapper.i("h-clipped");
                            }
                            if(left + pxwidth > getBitmap().getWidth()) {
                                    LogWrapper.i("w-clipped");
                            }
                            clip();
                            
                            if (getBitmap().isRecycled()) {
                            	LogWrapper.e("who recycled?");
                            }
                            
                            if (!getBitmap().isMutable()) {
                            	LogWrapper.e("oom error?");
                            }

                            if (left != _left || top != _top) {
                                    LogWrapper.i("Clip over GDI_BITMAP");
                            }

                            getBitmap().prepareToDraw();
                            // The offset skips the columns and rows that clipping removed, in a
                            // buffer whose stride is width. For example, with width 100 and an
                            // unclipped corner of (10,20) clipped to (15,22), the first pixel read
                            // is 5 + 2*100 = 205. The counts add 1 because the bounds are
                            // inclusive.
                            getBitmap().setPixels(colors, (left - _left) + (top - _top) * width, width, left, top, (right - left + 1), (bottom - top + 1));
                            
                    }catch (IllegalArgumentException e) {
                            LogWrapper.w("Known mac-rdp issue.", e);
                    } catch (Exception e) {
                            LogWrapper.exception(e);
                    }
                }

				addDirtyRect(left, top, right, bottom);
				break;
			}
			case GDI_SCRBLT: {
				synchronized (getBitmapLock()) {
					// Builds the inclusive destination rectangle, clips it, then writes the
					// clipped corner and size back. For example, dstx 50 with width 30 gives right
					// 79, and a clip right edge of 70 leaves width 21.
					left = dstx;
					top = dsty;
					right = left + width - 1;
					bottom = top + height - 1;
					clip();
					dstx = left;
					dsty = top;
					width = right - left + 1;
					height = bottom - top + 1;
				}
    			// The copy and its priority rect are done together under dirtyLock, so both happen
    			// under one hold of that lock.
    			synchronized (dirtyLock) {
        			copyRect(srcx, srcy, dstx, dsty, width, height);
        			addPriorityRect(new Rect(dstx, dsty, dstx + width - 1, dsty + height - 1));
    			}
				break;
			}
			case GDI_RECT: {
				synchronized (getBitmapLock()) {
					clip();
					fillRect(left, top, right, bottom, color);
				}
				addDirtyRect(left, top, right, bottom);
				break;
			}
			case GDI_LINETO: {
				synchronized (getBitmapLock()) {
					// Changes the shared paint's colour before drawing; canvas must already have
					// been supplied through setCanvas.
					getPaint().setColor(color);
					clip();
					canvas.drawLine(left, top, right, bottom, getPaint());
				}
				addDirtyRect(left, top, right, bottom);
				break;
			}
			case GDI_CLIP: {
				// Only stores the rectangle; later operations are narrowed by clip(). Setting all
				// four edges to zero turns clipping off.
				clip.set(left, top, right, bottom);
				break;
			}
			case GDI_MEMBLT: {
				synchronized (getBitmapLock()) {
					try {
						clip();
						
                        getBitmap().prepareToDraw();
						getBitmap().setPixels(colors, (left - _left) + (top - _top) * width, width, left, top, (right - left + 1), (bottom - top + 1));
						
					} catch (IllegalArgumentException e) {
						LogWrapper.exception(e);
					} catch (Exception e) {
						LogWrapper.exception(e);
					}
				}
				addDirtyRect(left, top, right, bottom);
				break;
			}
		}
	}

	/**
	 * Restricts the current drawing bounds to the clip rectangle, if one is set.
	 */
	public static final void clip() {
		// A clip counts as set when its four edges do not sum to zero. Each bound only moves
		// inward; for example, left 5 with a clip left of 10 becomes 10, while left 15 stays 15.
		if (clip.left + clip.right + clip.top + clip.bottom != 0) {
			if (left < clip.left) {
				left = clip.left;
			}
			if (top < clip.top) {
				top = clip.top;
			}
			if (right > clip.right) {
				right = clip.right;
			}
			if (bottom > clip.bottom) {
				bottom = clip.bottom;
			}
		}
	}

	/**
	 * Once the activity is finishing, every status is ignored. After a user disconnect the code is
	 * not examined: the disconnecting dialog is posted if rendering never started, and the
	 * activity finishes five seconds later. Otherwise each status becomes handler work.
	 * RDP_CONNECTED starts rendering, and failures choose dialogMessage before posting
	 * closeOnFailedConnect. ERR_AUTH_FAILED asks for credentials again, and RDP_ERR_NLA_REQ
	 * reconnects with NLA forced.
	 */
	public final void connectionStatus(int status) {
		LogWrapper.i("RDP connection status : " + status);
		
		if (isFinishing()) {
			LogWrapper.e("Ignoring callback, session is finishing (java).");
			return;
		}
		
		if (userDisconnected)  {
			LogWrapper.i("Session exited, user disconnected " + getConnectionState());
			if (!rendering) {
				disableNLAToast = true;
				getHandler().post(disconnectingNotification);
                LogWrapper.i("posted disconnectingNotification");
			}
			getHandler().postDelayed(new Runnable() {
				@Override
				public void run() {
					LogWrapper.i("posting finish");
					dismissAnyDialog();
					RdpSessionActivity.this.finish();
				}
				
			}, 5000);
		} else {
			switch (status) {
				case RDP_CONNECTED:
					setReconnecting(false);
					getHandler().post(startUpdateLoop);
					onRenderStart();
					AppUtils.incrementAppRate(getApplicationContext());
					break;
				case ETIMEDOUT:
					LogWrapper.e("RDP: Session timed out!");
					dialogMessage = R.string.rdp_err_res_init_fail;
					getHandler().post(closeOnFailedConnect);
					break;
				case ERR_AUTH_FAILED:
					setDisconnecting(false);
					getHandler().post(invalidCredentials);
					break;
				case RDP_DISCONNECTED:
					LogWrapper.i("RDP: Session disconnected.");
					getHandler().removeCallbacks(this.updateView);
					if (!isUserCancelled()) {
						getHandler().post(showRDPDisconnect);
					}
					break;
				case RDP_ERR_CONNECTION:
					LogWrapper.e("RDP: Unknown connection error.");
					// A connection error that arrives during a disconnect or after a user cancel
					// shows nothing.
					if (!isDisconnecting() && !isUserCancelled()) {
						dialogMessage = R.string.rdp_err_connection_fail;
						getHandler().post(closeOnFailedConnect);
						LogWrapper.i("schedule closeOnFailedConnect");
					}
					break;
				case RDP_ERR_RES_INIT:
					LogWrapper.e("RDP: Invalid resolution.");
					dialogMessage = R.string.rdp_err_res_init_fail;
					getHandler().post(closeOnFailedConnect);
					break;
				case RDP_ERR_WINDOW_INIT:
					LogWrapper.e("RDP: Window error.");
					dialogMessage = R.string.rdp_err_window_init_fail;
					getHandler().post(closeOnFailedConnect);
					break;
				case RDP_ERR_NLA_REQ:
					LogWrapper.w("RDP: NLA Required.");
					dialogMessage = R.string.rdp_err_nla_req;
					LogWrapper.i("Reconnecting with NLA");
					getHandler().post(reconnectWithNLA);
					break;
				case RDP_SSL_NOT_SUPPORTED:
					LogWrapper.e("Network Level Authentication not supported.");
					getHandler().post(nlaNotSupported);
					break;
				case RDP_TSGW_INVALID:
					LogWrapper.e("tsgw not reachable or invalid.");
					getHandler().post(closeOnTSGWInvalid);
					break;
				// Any code not listed above is handled like RDP_DISCONNECTED.
				default:
					LogWrapper.w("Unknown error! " + status);
					LogWrapper.i("RDP: Session disconnected.");
					getHandler().removeCallbacks(this.updateView);
					if (!isUserCancelled()) {
						getHandler().post(showRDPDisconnect);
					}
			} 
		}
	}
	
	/**
	 * The show flag is only logged; when auto keyboard is on, the keyboard manager handles the
	 * server event by itself.
	 */
	public final void updateKeyboard(boolean show) {
		String action = (show) ? "show" : "hide";
		LogWrapper.d("Request to " + action + " keyboard.");
		if (Settings.getInstance(this).autoKeyboardEnabled()) {
			keyboardManager.serverEvent();
		} else {
			LogWrapper.d("Keyboard request ignored.");
		}
	}
	
	/**
	 * type is a Creds ordinal (0 login, 1 NLA, 2 gateway), and any other value throws. If the
	 * session is not disconnecting or finishing, the open dialog is closed and a prompt is posted;
	 * the answer returns through onDialogButtonClicked. Otherwise a short-lived thread answers
	 * CANCELED after 500 ms so that the request still gets a reply.
	 */
	public final void onServerRequestedCredentials(int type) {
		if (!isDisconnecting() && !isFinishing()) {
			Creds ctype = Creds.values()[type];
			LogWrapper.w("Blocking RDP thread, waiting for user credentials " + ctype.name());
			// Dismiss any showing dialog before posting the prompt.
			dismissDialogSafely(lastDisplayedDialog);
			getHandler().post(new CredentialRunnable(type));
		} else {
			LogWrapper.e("Why? User was disconnecting.");
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
						// no-op 
					}
					notifyRDPLogin(CANCELED);
				}
			}).start();
		}
	}
	
	/**
	 * Checks disconnecting and finishing again because the state may change between posting and
	 * running. Gateway requests show RDGW_PROMPT, and login, NLA and anything else show
	 * NLA_PROMPT.
	 */
	private class CredentialRunnable implements Runnable {
		private final int which;
		public CredentialRunnable(int which) {
			this.which = which;
		}

		@Override
		public void run() {
			if (isDisconnecting() || isFinishing()) {
				return;
			}
			
			Creds type = Creds.values()[which];
			switch (type) {
			case CREDENTIALS_GW:
				LogWrapper.i("Showing gateway prompt.");
				showDialog(RDGW_PROMPT);
				break;
			case CREDENTIALS_LOGIN:
			case CREDENTIALS_NLA:
			default:
				LogWrapper.i("Showing NLA prompt.");
				showDialog(NLA_PROMPT);
				break;
			}
		}
	}
	
	/**
	 * Quality settings 0 and 4 return before any PCM field is written, so the earlier values stay
	 * (zero on first use). Otherwise, 16 bits maps to 16-bit PCM and any other value to 8-bit, and
	 * 1 channel maps to mono and any other count to stereo. audioCoding is only logged.
	 */
	public final void changeAudioQuality(final int hz, final int channel,
			final int bits, final int audioCoding) {
		// Set appropriate PCM parameters.
		int rdpAudioQuality = connection.soundQuality(this);
		LogWrapper.i("Attempting to set audio quality to " + rdpAudioQuality);
		// sound quality settings 0 and 4 need no PCM setup
		if (rdpAudioQuality == 0 || rdpAudioQuality == 4) {
			LogWrapper.w("No audio changes necessary.");
			return;
		}
		PCM_HZ = hz;
		PCM_BITS = (bits == 16) ? AudioFormat.ENCODING_PCM_16BIT : AudioFormat.ENCODING_PCM_8BIT;
		PCM_CHANNEL = (channel == 1) ? AudioFormat.CHANNEL_CONFIGURATION_MONO : AudioFormat.CHANNEL_CONFIGURATION_STEREO;
		
		LogWrapper.i("changeAudioQuality hz:" + hz + " channel:" + channel
				+ " bits:" + bits + " audioCoding:" + audioCoding
				+ " min bufsize " + AudioTrack.getMinBufferSize(hz, PCM_CHANNEL, PCM_BITS));
	}
	
    /**
     * Creates the track lazily, with four times the minimum buffer size for the PCM fields, and
     * calls play on every call so that a track paused by pauseDelay resumes. Returns null when
     * construction throws; mAudioTrack then stays null, so the next call tries again.
     */
    private AudioTrack getAudioTrack() {
        if (mAudioTrack == null) {
            try {
                mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, PCM_HZ,
					        PCM_CHANNEL, PCM_BITS,
					        AudioTrack.getMinBufferSize(PCM_HZ, PCM_CHANNEL, PCM_BITS) * 4,
					        AudioTrack.MODE_STREAM);
            } catch (Exception e) {
                LogWrapper.e("Failed to change audio quality.");
                LogWrapper.exception(e);
                if (mAudioTrack != null) {
                    mAudioTrack.release();
                }
                return null;
            }
        }
        mAudioTrack.play();
        return mAudioTrack;
    }
	
	@Deprecated
	public final void playSound(ByteBuffer data) {
	    LogWrapper.e("Deprecated method, do not use!");
	}
	
	/**
	 * Scheduled by playSound. Each write pushes it back, so it runs only after five seconds with
	 * no new data.
	 */
	public Runnable pauseDelay = new Runnable() {
		// Pauses the audio track once playback has gone idle.
		@Override
		public void run() {
		    if (mAudioTrack != null) {
		        mAudioTrack.pause();
		    }
		}
		
	};
	
    public final void playSound(byte[] data) {
        // No track could be made for the current PCM parameters, so the data is dropped.
        AudioTrack track = getAudioTrack();
        if (track == null) {
            return;
        }
        // Writes the whole array; in stream mode this call can block until the track's buffer has
        // room.
        track.write(data, 0, data.length);
        
        // reschedule the idle pause
        getHandler().removeCallbacks(pauseDelay);
        getHandler().postDelayed(pauseDelay, 5000);
    }
	
	/**
	 * Applies the same level to both channels, and does nothing until a track exists.
	 */
	public final void setAudioLevel(int level) {
		try {
			if (mAudioTrack != null)
				mAudioTrack.setStereoVolume(level, level);
		} catch (Exception ex) {
			LogWrapper.e("Failed to set audio level.");
			LogWrapper.exception(ex);
		}
	}

	/**
	 * Nulls the field after release so that a later playSound builds a new track.
	 */
	public void stopSound() {
		try {
			if (mAudioTrack != null) {
				mAudioTrack.stop();
				mAudioTrack.release();
				mAudioTrack = null;
			}
		} catch (Exception ex) {
			LogWrapper.e("Failed to stop sound.");
			LogWrapper.exception(ex);
		}
	}
    
	private final int NONE = -1;
	private final int NOT_CONNECTED = 0;
	private final int ALIVE = 1;

	private boolean autoKeyboard;
	/**
	 * Per-session flags reset in init; forceNLA and acceptAllCerts are switched on by the NLA
	 * retry and by accepting the certificate dialog.
	 */
	private boolean forceNLA;
	private boolean acceptAllCerts;
	private boolean resolutionToBig;
	private AudioTrack mAudioTrack;
	
	
	/**
	 * The toast is posted to the handler and is skipped if the activity is finishing by the time
	 * it runs.
	 */
	public final void showNLAEnabled() {
		if (disableNLAToast) {
			return;
		}
		getHandler().post(new Runnable() {
			@Override
			public void run() {
				if (!isFinishing()) {
					Toast.makeText(RdpSessionActivity.this, R.string.nla_enabled_network, android.widget.Toast.LENGTH_SHORT).show();
				}
			}					      
		});
	}
	
	/**
	 * Marks multi-touch as supported at once. A background thread then looks up the stored session
	 * by host id and sets multiTouchSuppotEnabled from its saved flag, defaulting to false. The
	 * enabled flag stays unchanged if the intent's session, its host id or the stored session is
	 * missing.
	 */
	public final void setWindowsMultiTouch () {
		LogWrapper.v("RdpSessionActivity.setWindowsMultiTouch in");
		
		multiTouchSuppotTaskSupported = 1;
		
		new Thread(new Runnable() {
		
			@Override
			public void run() {
				SessionInfo sessionInfo = ConnectionUtils.getSessionInfo(getIntent());
				if(sessionInfo != null) {
					String hostID = sessionInfo.hostId();
					if(hostID != null) {
							SessionInfo currentSession = ConnectionManager.getInstance(getApplicationContext()).getByHID(hostID);
							if(currentSession != null) {
								boolean sessionSupported = currentSession.optBoolean(SessionFields.multiTouchSuppotEnabled, false);
								multiTouchSuppotEnabled = sessionSupported ? 1 : 0;
							 }
						}
					}
				}
		}).start();
		
					
		getHandler().post(new Runnable() {
			
			@Override
			public void run() {
				if (!isFinishing() ) {
					Toast.makeText(RdpSessionActivity.this, R.string.windows_multi_touch_selection_available, Toast.LENGTH_LONG).show();
				}
			}
		});
	}
	
    /**
     * Starts the video activity through an intent whose action is VideoActivity's class name, with
     * the port and socket descriptor as extras.
     */
    public final void launchVideoBoost(final int portNumber, final int FD) {
    	LogWrapper.i(" recieved : port number: " + portNumber + " socked id: " + FD );
    	Intent videoBoost = new Intent(VideoActivity.class.getName());
    	videoBoost.putExtra("com.welletro.pocketcloudfree.video_boost_sockfd", FD);
    	videoBoost.putExtra("com.welletro.pocketcloudfree.video_boost_rdp", portNumber);
    	startActivity(videoBoost);
    }
    
    /**
     * Returns 1 above API level 10 and 0 otherwise, the same test that onCreate uses for video
     * boost.
     */
    public final int isHttpStreamingCapable() {
    	return (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) ? 1 : 0;
    }
    
    /**
     * Closes the connecting dialog and asks for RDP credentials again.
     */
    private Runnable invalidCredentials = new Runnable() {
		@Override
		public void run() {
			dismissDialogSafely(CONNECTION_PROGRESS_DIALOG);
			showDialog(RDP_PROMPT);
		}
		
	};
	
	private Runnable nlaNotSupported = new Runnable() {
		@Override
		public void run() {
			dismissDialogSafely(CONNECTION_PROGRESS_DIALOG);
			showDialog(NLA_NOT_SUPPORTED);
		}
		
	};
	
    private final Runnable stopRdpProgressDialog = new Runnable() {
		public void run() {
			if (!isFinishing()) {
				dismissDialogSafely(lastDisplayedDialog);
			}
		}
	};

    /**
     * Removes any queued updateView before posting a new one, so two update loops are not queued.
     * rendering is set first, and connectionStatus uses it to decide whether a user disconnect
     * needs its dialog. The touch pointer is shown only on tablets or when Conf enables it, and
     * only if the user setting allows it.
     */
    private final Runnable startUpdateLoop = new Runnable() {
    	public void run() {
			if (!isFinishing()) {
	        	dismissDialogSafely(lastDisplayedDialog);
	        	getHandler().removeCallbacks(updateView);
	    		rendering = true;
	    		updateGraphics(VIDEO_BOOST_ON);

	    		// updateView is posted only after rendering is true.
	    		getHandler().post(updateView);
	    		getHandler().post(showToolBarLayer);
				if (DeviceUtils.isTablet() || Conf.SHOW_TOUCH_POINTER) {
					if (Settings.getInstance(RdpSessionActivity.this).touchPointerVisibility()) {
						getHandler().post(showTP);
					}
				}
			}
    	}
    };
    
	/**
	 * Disconnects without exiting and with reconnect, which sets forceNLA and calls connect again.
	 */
	private final Runnable reconnectWithNLA = new Runnable() {
    	public void run() {
        	dismissDialogSafely(lastDisplayedDialog);
			if (!isFinishing()) {
	    		disconnectSession(false, true);
			}
    	}
    };
    
    /**
     * The error dialog's text comes from dialogMessage, which connectionStatus sets before posting
     * this runnable.
     */
    private final Runnable closeOnFailedConnect = new Runnable() {
    	public void run() {
        	dismissDialogSafely(lastDisplayedDialog);
			if (!isFinishing()) {
	    		showDialog(CONNECT_ERROR_DIALOG);
			}
    	}
    };
    
	private final Runnable closeOnTSGWInvalid = new Runnable() {
    	public void run() {
        	dismissDialogSafely(lastDisplayedDialog);
			if (!isFinishing()) {
	    		showDialog(TSGW_INVALID_DIALOG);
			}
    	}
    };
    
    private final Runnable showRDPDisconnect = new Runnable() {
		public void run() {
        	dismissDialogSafely(lastDisplayedDialog);
			if (!isFinishing()) {
	    		showDialog(SESSION_SERVER_DISCONNECTED_DIALOG);
			}
    	}
    };
        
    /**
     * Called by showDialog to build a dialog for an id. The id is recorded in lastDisplayedDialog
     * so that later runnables can dismiss whichever dialog is showing.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        // Dismiss any dialog before showing a new one.
        dismissDialogSafely(lastDisplayedDialog);
        
        lastDisplayedDialog = id;

        Dialog dialog;
        switch (id) {
	        case CONNECTION_PROGRESS_DIALOG: {
					ProgressDialog pDialog = new ProgressDialog(this);
					pDialog.setMessage(getResources().getText(R.string.connecting));
					pDialog.setIndeterminate(true);
					pDialog.setCancelable(true);
					pDialog.setCanceledOnTouchOutside(false);
					// Cancelling records the user cancel before disconnecting, so RDP.run and the
					// status handling can see it. The disconnecting flag makes a second cancel do
					// nothing.
					pDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
		    				setUserCancelled(true);
							if (!isDisconnecting()) {
								LogWrapper.w("Stopping connection progress, disconnecting");
								setDisconnecting(true);
								disconnectSession(true);
							}
						}
					});
					dialog = pDialog;
		        	break;
	        }
	        // Button choices go to clickListener, and cancelling finishes the activity.
	        case SSL_CERT_DIALOG: {
					SSLCertificateDialog sslDialog = new SSLCertificateDialog(
							this, clickListener);
					sslDialog.setOnCancelListener(cancelListener);
					dialog = sslDialog;
		        	break;
	        }
	        case RDP_DISCONNECTING_DIALOG: {
				SpinnerProgressDialog disconnecting = new SpinnerProgressDialog(this, R.string.disconnecting_please_wait);
				disconnecting.setIndeterminate(true);
				disconnecting.setCancelable(false);
				disconnecting.setCanceledOnTouchOutside(false);
				dialog = disconnecting;
				break;
	        }
	        // The Cancel button reports RESULT_FIRST_USER to the caller before finishing.
	        case RDP_FILE_ERROR_DIALOG: {
				AlertDialog.Builder builder = new AlertDialog.Builder(this)
						.setTitle(R.string.rdp_file_error_title)
						.setIcon(AppUtils.getIcon()).setCancelable(false);
				builder.setMessage(getResources().getText(R.string.rdp_file_load_error));
				builder.setCancelable(false);
				builder.setNegativeButton(getResources().getText(R.string.cancel),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								setResult(RESULT_FIRST_USER);
								RdpSessionActivity.this.finish();
							}
						});
				builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						RdpSessionActivity.this.finish();
					}
				});
				dialog = builder.create();
				break;
	        }
			// Both OK and cancel finish the activity; the body text is whatever dialogMessage
			// holds when the dialog is built.
			case CONNECT_ERROR_DIALOG:
				StaticMessageDialog d = new StaticMessageDialog(this,
						R.string.connection_failed, dialogMessage);
				d.setButton(getString(R.string.ok),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
        						RdpSessionActivity.this.finish();
							}
						});
		        d.setCancelable(true);
				d.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface arg0) {
							arg0.dismiss();
							RdpSessionActivity.this.finish();
					}
				});
				dialog = d;
				break;
			// The password field starts empty; the user name and domain come from the saved
			// connection.
			case NLA_PROMPT:
				dialog = new CredentialsDialog(
					this, 
					R.string.rdp_creds_req,
					connection.getUsername(), 
					"", 
					connection.getDomain(), 
					ConnectionType.NLA, 
					this);
				break;
			case RDP_PROMPT: {
				int res = R.string.rdp_creds_req;
				dialog = new CredentialsDialog(
					this, 
					res,
					connection.getUsername(), 
					"", 
					connection.getDomain(), 
					ConnectionType.RDP, 
					this);
				break;
			}
			// Prefilled with the gateway user name and domain instead of the RDP ones.
			case RDGW_PROMPT:
				dialog = new CredentialsDialog(
					this, 
					R.string.rdgw_creds_req,
					connection.getGWUsername(), 
					"", 
					connection.getGWDomain(), 
					ConnectionType.GATEWAY, 
					this);
				break;
	        default: {
				dialog = super.onCreateDialog(id);
	        }
        }
        return dialog;
    }

	/**
	 * The certificate dialog is refilled with the current certificate, and the RDP prompt's title
	 * is reset.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		switch (id) {
			case SSL_CERT_DIALOG: {
				SSLCertificateDialog sslDialog = (SSLCertificateDialog) dialog;
				sslDialog.prepare(getCertificate());
				break;
			}
			case RDP_PROMPT: {
				int res = R.string.rdp_creds_req;
				CredentialsDialog credDialog = (CredentialsDialog) dialog;
				credDialog.setTitle(res);
				break;
			}
		}
	}

	@Override
	public int[] getColors() {
		return colors;
	}

	@Override
	public Object getDirtyLock() {
		return dirtyLock;
	}

	@Override
	public void setColors(int[] colors) {
		this.colors = colors;
	}

	@Override
	public void setDirtyLock(Object obj) {
		dirtyLock = obj;
	}

	@Override
	public void setCanvas(Canvas canvas) {
		this.canvas = canvas;
	}
	
	/**
	 * Depths above 16 use ARGB_8888 and all others RGB_565; for example, 24 gives ARGB_8888, and
	 * 15 or 16 gives RGB_565.
	 */
	@Override
    public Bitmap.Config getBitmapDepth() {
    	LogWrapper.i("getBitmapDepth " + getRequestedBpp());
        return (getRequestedBpp() > 16) ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565;
    }

	/**
	 * @return                      The path to redirect the remote disk to.  If null,
	 *                                  redirection is disabled.
	 */
	private final String getRootRedirectionDirectory()
	{
		String path = null;

		// Returns null when AppUtils reports the free or file-browser product, or when the
		// connection turns redirection off; a null connection counts as enabled. The SD card root
		// is preferred, with the app's private files directory as the fallback.
		if (!AppUtils.isFree() && !AppUtils.isFileBrowserProduct() &&
			(connection == null || connection.fileRedirectionEnabled()))
		{
			if (DeviceUtils.isSDCardAvailable() == true)
			{
				LogWrapper.i("File redirection is enabled on SD card.");
				path = Environment.getExternalStorageDirectory().getAbsolutePath();
			}
			else
			{
				LogWrapper.i("File redirection is enabled on local app files.");
				path = getApplicationContext().getFilesDir().getAbsolutePath();
			}
		}

		return path;
	}

	/**
	 * Sends CANCELED so that any login the session is waiting on gets an answer, then shows the
	 * non-cancelable disconnecting dialog.
	 */
	private Runnable disconnectingNotification = new Runnable() {
		@Override
		public void run() {
			if (!isFinishing()) {
				dismissAnyDialog();
				notifyRDPLogin(CANCELED);
				showDialog(RDP_DISCONNECTING_DIALOG);
			}
		}
	};

    private DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
        	dialog.dismiss();
        	finish();
        }
    };
    
    /**
     * Accepting the certificate turns certificate checks off for the retry and forces NLA before
     * connecting again; rejecting it finishes the activity.
     */
    private DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
	@Override
	public void onClick(DialogInterface dialog, int whichButton) {
			switch (whichButton) {
			case DialogInterface.BUTTON_POSITIVE: {
				acceptAllCerts = true;
				forceNLA = true;
				connect();
				break;
			}
			case DialogInterface.BUTTON_NEGATIVE: {
				finish();
				break;
			}
			default: {
				LogWrapper.w("Unhandled dialog button clicked: " + whichButton);
			}
			}
		}
	};
	
	/**
	 * Each of these calls builds a new StatFs for path; StatFs throws IllegalArgumentException for
	 * a path it cannot stat.
	 */
	public int getBlockSize(String path) {
		return new StatFs(path).getBlockSize();
	}
	
	public int getBlockCount(String path) {
		return new StatFs(path).getBlockCount();
	}
	
	public int getAvailableBlocks(String path) {
		return new StatFs(path).getAvailableBlocks();
	}
	
	public int getFreeBlocks(String path) {
		return new StatFs(path).getFreeBlocks();
	}
	
	/**
	 * Returns true only when no credentials are missing; a null connection returns false without
	 * prompting. With no gateway, or a gateway set to reuse RDP credentials, only the RDP user
	 * name is checked. When both sets are missing, the RDP prompt is posted first; the gateway
	 * prompt is posted only when the RDP credentials are present.
	 */
	private boolean verifyConnectionData() {
		LogWrapper.i("RdpSessionActivity.verifyConnectionData Checking connection data.");
		boolean missingCreds = true;
		boolean rdp = false;
		boolean gw = false;
		if (connection == null) {
			LogWrapper.e("RdpSessionActivity.verifyConnectionData No connection data!");
		} else {
			if (hasGateway()) {
				if (connection.useRDPCredentialsForGateway()) {
					LogWrapper.w("RdpSessionActivity.verifyConnectionData The user is missing Gateway credentials but checked to use RDP credentials.");
					gw = false;
				} else {
					gw = missingGatewayCredentials();
				}
				rdp = missingRdpCredentials();
			} else {
				rdp = missingRdpCredentials();
				gw = false;
			}
			missingCreds = rdp || gw;
			
			if (rdp) {
				LogWrapper.w("Missing credentials for RDP.");
				getHandler().post(rdpPrompt);
			} else if (gw) {
				LogWrapper.w("Missing credentials for gateway.");
				getHandler().post(rdgwPrompt);
			}
		}
		return !missingCreds;
	}
	
    private boolean hasGateway() {
    	return ! StringUtils.isEmpty(connection.gatewayHost());
	}
	
	/**
	 * When the gateway reuses RDP credentials, the RDP check gives the answer.
	 */
	private boolean missingGatewayCredentials() {
		boolean missing = false;
		if (connection.useRDPCredentialsForGateway()) {
			missing = missingRdpCredentials();
		} else {
			missing = StringUtils.isEmpty(connection.getGWUsername(), connection.getGWPassword());
		}
		return missing;
	}
	
	/**
	 * Only the user name is checked, so an empty password counts as present.
	 */
	private boolean missingRdpCredentials() {
		return StringUtils.isEmpty(connection.getUsername());
	}
	
    private Runnable nlaPrompt = new Runnable() {
		@Override
		public void run() {
			if (!isFinishing()) {
				showDialog(NLA_PROMPT);
			}
		}
    	
    };
    
    private Runnable rdpPrompt = new Runnable() {
		@Override
		public void run() {
			if (!isFinishing()) {
				showDialog(RDP_PROMPT);
			}
		}
    };
    
    private Runnable rdgwPrompt = new Runnable() {
		@Override
		public void run() {
			if (!isFinishing()) {
				showDialog(RDGW_PROMPT);
			}
		}
    };
    
    /**
     * Certificate dialog login credential types. 
     * @see CredentialsDialog
     */
	private static enum Creds { CREDENTIALS_LOGIN, CREDENTIALS_NLA, CREDENTIALS_GW }

    /**
     * Hides the soft keyboard left over from the credential dialog and shows the connecting dialog
     * again.
     */
    private Runnable resumeConnecting = new Runnable() {
		@Override
		public void run() {
			hideKeyboard.run();
			showDialog(CONNECTION_PROGRESS_DIALOG);
		}
    	
    };
    
    /**
     * which is a Creds ordinal, and login and NLA share the RDP values. Empty strings become null,
     * so callers see null for both unset and blank values.
     */
    public String getUsername(int which) {
    	Creds type = Creds.values()[which];
    	
    	String res;
    	switch (type) {
    	case CREDENTIALS_LOGIN:
    	case CREDENTIALS_NLA:
    		res = connection.getUsername();
    		break;
    	case CREDENTIALS_GW:
    		res = connection.getGWUsername();
    		break;
    	default:
    		LogWrapper.e("Unhandled Credential type " + which);
    		res = null;
    	}
    	
    	if (StringUtils.isEmpty(res)) {
    		res = null;
    	}
    	return res;
	}
    
    /**
     * Decodes UTF-16LE, upper-cases with English rules so the result does not depend on the device
     * locale, and encodes back to UTF-16LE. For example, the bytes of "ab" come back as those of
     * "AB". Any failure returns an empty array.
     */
    public byte[] getUppercaseBytes(byte[] utf16leBytes) {
    	byte[] empty = new byte[0];
    	try {
    		String utf16 = new String(utf16leBytes,"UTF-16LE");
    		empty = utf16.toUpperCase(Locale.ENGLISH).getBytes("UTF-16LE");
    	} catch (Exception e) {
    		LogWrapper.e("Unable to get UTF-16LE encoded byte array.",e);
    	}
    	return empty;
    }

	/**
	 * Uses the same mapping as getUsername: login and NLA read the RDP password, gateway reads the
	 * gateway password, and empty becomes null.
	 */
	public String getPassword(int which) {
		Creds type = Creds.values()[which];
		
		String res;
		switch (type) {
		case CREDENTIALS_LOGIN:
		case CREDENTIALS_NLA:
			res = connection.getPassword();
			break;
		case CREDENTIALS_GW:
			res = connection.getGWPassword();
			break;
		default: 
			LogWrapper.e("(Passowrd) Unhandled credential type " + which);
			res = null;
		}
		
    	if (StringUtils.isEmpty(res)) {
    		res = null;
    	}
    	return res;
	}

	public String getDomain(int which) {
		Creds type = Creds.values()[which];
		
		String res;
		switch (type) {
		case CREDENTIALS_LOGIN:
		case CREDENTIALS_NLA:
			res = connection.getDomain();
			break;
		case CREDENTIALS_GW:
			res = connection.getGWDomain();
			break;
		default: 
			LogWrapper.e("(Domain) Unhandled Credential type " + which);
			res = null;
		}
		
    	if (StringUtils.isEmpty(res)) {
    		res = null;
    	}
    	return res;
	}
	
	/**
	 * A discovered depth overrides the requested one once it is nonzero.
	 */
	public int getRequestedBpp() {
		return (discoveredBpp != 0) ? discoveredBpp : connection.requestedBpp();
	}
	
	/**
	 * Returns 1 when the bitmap was replaced, 0 when nothing changed and -1 when replacing failed.
	 * The new depth is stored first, so getBitmapDepth picks the matching config. The bitmap is
	 * rebuilt when it is ARGB_8888 and the depth drops below 24, or when it is RGB_565 and the
	 * depth rises above 16. For example, 32 with an RGB_565 bitmap recreates it as ARGB_8888 and
	 * passes it to cacheBitmap.
	 */
	public int setDiscoveredBpp(int discoveredBpp) {
		int result = -1;
		LogWrapper.i("setDiscoveredBpp: " + discoveredBpp + " previously: " + this.discoveredBpp);
		if (this.discoveredBpp != discoveredBpp) {
			this.discoveredBpp = discoveredBpp;
			if ( ((getBitmap() != null) && discoveredBpp < 24 && getBitmap().getConfig().compareTo(Bitmap.Config.ARGB_8888) == 0)
				|| discoveredBpp > 16 && getBitmap().getConfig().compareTo(Bitmap.Config.RGB_565) == 0) {
				try {
					LogWrapper.i("setDiscoveredBpp: adjusting client bitmap");
					getBitmap().recycle();
					setBitmap(Bitmap.createBitmap(getSessionWidth(), getSessionHeight(), getBitmapDepth()));
					cacheBitmap(getBitmap());
				} catch (Exception e) {
					LogWrapper.e("setDiscoveredBpp: Failed to adjust discovered bpp!");
					return result;
				} catch (OutOfMemoryError oom) {
					LogWrapper.e("setDiscoveredBpp: Failed to adjust discovere bpp, oom!",oom);
					return result;
				}
				LogWrapper.i("setDiscoveredBpp: changed");
				return 1;
			}
		}
		LogWrapper.i("setDiscoveredBpp: no change");
		return 0;
	}
	
	
	/**
	 * optString gives an empty string for a missing key. NLA and RDP answers both update the main
	 * credentials, while a gateway answer updates only the gateway ones.
	 */
	@Override
	public void setUserInput(ConnectionType type, JSONObject data) {
		String username = data.optString("username");
		String password = data.optString("password");
		String domain = data.optString("domain");
		
		switch (type) {
		case GATEWAY:
			LogWrapper.d("Updated gateway credentials: " + username + ", " + domain);
			connection.setGWUsername(username);
			connection.setGWPassword(password);
			connection.setGWDomain(domain);
			break;
		case NLA:
		case RDP:
			LogWrapper.d("Updated RDP credentials: u='"+username+"', p='*****', d='"+domain+"'");
			connection.setUsername(username);
			connection.setPassword(password);
			connection.setDomain(domain);
			break;
		default: 
			LogWrapper.e("Unhandled credential dialog type " + type);
			break;
		} 
	}
	
	/**
	 * With a live session thread, OK shows the connecting dialog and sends 0 to notifyRDPLogin so
	 * the pending login continues. Without one, OK starts a new connect, which is the path taken
	 * after verifyConnectionData prompted. Cancel or any other button marks the session as
	 * disconnecting and user-cancelled, and sends CANCELED only if a thread is running.
	 */
	@Override
	public void onDialogButtonClicked(ConnectionType type, int button) {
		boolean sendNotify = (rdpThread != null && rdpThread.isAlive());
				
		switch (button) {
		case DialogInterface.BUTTON_POSITIVE:
			LogWrapper.d("User entered credentials, resuming session.");
			if (sendNotify) {
				LogWrapper.d("Notifying server that user entered credentials.");
				getHandler().post(resumeConnecting);
				notifyRDPLogin(0);
			} else {
				LogWrapper.d("Connecting to session.");
				connect();
			}
			break;
		case DialogInterface.BUTTON_NEGATIVE:
		default:
			LogWrapper.d("User canceled credential request, ending session.");
			setDisconnecting(true);
			setUserCancelled(true);
			if (sendNotify) {
				notifyRDPLogin(CANCELED);
			}
			break;
		}
	}
	
	/**
	 * Playback thread that waits while its queue is empty and plays each queued buffer through
	 * playSound; fill bypasses the queue and plays at once.
	 */
	class SoundSink extends Thread implements Runnable {

		private static final boolean disableGraphics = false;
		private final int SINK_SIZE = AppUtils.isTest() ? 8 : 0;
		private static final boolean enableQueue = false;
		
		ArrayBlockingQueue<byte[]> abq = new ArrayBlockingQueue<byte[]>(8);
		byte []playBuf=new byte[1024];
		byte []fillBuf=new byte[1];
		boolean active=false;
		int minBufSize=0;
		int test = 0;
		FileOutputStream fos;
		
		private static final boolean saveAudioSample = false;
		File tmpFile, tmpDir;

		@SuppressLint("NewApi")
		public SoundSink() {
			super("SoundSink");
		}

		@Override
		public void run() {
			active=true;
			while(active){
				try{
					// The wait is released by notify in deactivate. Interrupts are ignored, so the
					// loop ends only when active is false.
					if ( abq.size() == 0 ) {
						synchronized(this){
							try {
								this.wait();
							} catch (InterruptedException e) {}
						}
					}
					playBuf=abq.take();
					playSound(playBuf);
					LogWrapper.i("abq " + abq.size() + " buf len " + playBuf.length);
				}catch(InterruptedException e) {}
			}
		}
		
		/**
		 * Reuses fillBuf while the buffer's capacity stays the same. get reads capacity bytes from
		 * the current position, so it throws BufferUnderflowException unless the position is zero.
		 */
		public void fill(final ByteBuffer data){
			if (fillBuf.length != data.capacity()) {
				fillBuf = new byte[data.capacity()];
			}
			data.get(fillBuf);
			playSound(fillBuf);
		}
		
		/**
		 * Clears active under the thread's own monitor and wakes a waiting run loop, then closes
		 * fos if a file was opened.
		 */
		public void deactivate(){			
			if(active) {
				synchronized(this){
					active=false;
					this.notify();
				}
			}
			active=false;
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					LogWrapper.exception(e);
				}
			}
		}
		
		public boolean isActive() {
			return active;
		}
	}
	
	/*
	 *  native methods
	 */
	public native int startRDP();
    @Override
    public native void processTouch(int action, int x, int y, int swapConfig);
    public native void processScancode(int action, int code);
    public native void processUnicode(int action, int code);
    public native int cacheClient();
    /**
     * Synchronized on the activity, so disconnect calls from the background thread and from
     * onDestroy run one at a time; bit is 1 when the network is connected.
     */
    public synchronized native void rdpDisconnect(int bit);
    /**
     * Receives the bitmap lock as a String, the same object that gdi_data synchronizes on through
     * getBitmapLock.
     */
    public native int cacheGDI(Bitmap bmp, String lock);
    public native void updateGraphics(int video_boost);
    public native void cacheBitmap(Bitmap bmp);
    public native int cacheVChannel();
    public native void freeGDIRefs();
    public native void freeClientRefs();
    public native void freeVChannelRefs();
    public native int cacheSound();
	public native void freeSoundRefs();
	public native int registerVideoBoost();
	public native int setRDPParams(String address, String user, String password, String domain, String dir, String alt_shell, String loadBalanceInfo);
	public native int setRDGatewayParams(String host, String user, String password, String domain);
	/**
	 * bit is 0 to continue after new credentials or CANCELED (-1) to abort the login.
	 */
	public native void notifyRDPLogin(int bit);
	public native void setOptions(int width, int height, int console_session_on, int autoKeyboard, int sl);
	public native void setExperience(int wallpaper, int windowDrag, int menuAni, int _themes, int fontSmoothingEnabled, int reqBpp);
	public native void rdpFinalize();
	public native void setConnectionType(int connectionType);
	public native void setAudioQuality(int audioQuality);
	public native void setVideoBoost(int set_video_boost);
	public native int getConnectionState();
	public native void turnAudioOff();
}
