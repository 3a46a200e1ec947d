/*
 * Runs an abstract remote desktop session screen: it builds the drawing view, key rows, touch
 * pointer and a bottom toolbar, drives a redraw loop from dirty rectangles, and manages the
 * session's managed dialogs. onCreate caches the native session and registers a network listener.
 * After the session is established, createActivity builds the GUI and createDrawingObjects
 * allocates the session bitmap. updateView then reposts itself about 24 times a second,
 * invalidating whatever rectangles producers queued through addDirtyRect or addPriorityRect.
 * Subclasses supply connection data, input handling, the canvas and the pixel buffer, and
 * dereference drops the shared objects once the session ends.
 */
package com.welletro.pocketcloudfree.session;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.ResultReceiver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.RelativeLayout;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.welletro.pocketcloudfree.R;
import com.welletro.pocketcloudfree.SoundManager;
import com.welletro.pocketcloudfree.VideoActivity;
import com.welletro.pocketcloudfree.connection.ConnectionManager;
import com.welletro.pocketcloudfree.connection.ConnectionUtils;
import com.welletro.pocketcloudfree.connection.SessionInfo;
import com.welletro.pocketcloudfree.connection.fields.SessionFields;
import com.welletro.pocketcloudfree.dialogs.HelpDialog;
import com.welletro.pocketcloudfree.dialogs.SessionAdditionalMenuDialog;
import com.welletro.pocketcloudfree.dialogs.SessionReconnectDialog;
import com.welletro.pocketcloudfree.dialogs.StaticMessageDialog;
import com.welletro.pocketcloudfree.helper.AnimationHelper;
import com.welletro.pocketcloudfree.helper.LogWrapper;
import com.welletro.pocketcloudfree.helper.ViewUtilities;
import com.welletro.pocketcloudfree.keyboard.KeyboardLocale;
import com.welletro.pocketcloudfree.keyboard.KeyboardManager;
import com.welletro.pocketcloudfree.secure.SecureActivity;
import com.welletro.pocketcloudfree.services.AutoDiscovery;
import com.welletro.pocketcloudfree.services.NetworkStatusController;
import com.welletro.pocketcloudfree.settings.Settings;
import com.welletro.pocketcloudfree.utils.AppUtils;
import com.welletro.pocketcloudfree.utils.DeviceUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Subclasses implement the abstract connection, input and canvas members. The GUI helpers here
 * assume createActivity has already returned true, since most of them read views it creates.
 */
public abstract class AbstractSessionActivity extends SecureActivity implements SessionConstants
{
	private final String TAG = AbstractSessionActivity.class.getSimpleName();

	/**
	 * Set to true by onRenderStart and never reset in this class; volatile so reads from other
	 * threads see the change.
	 */
	protected volatile boolean rendering = false;
	/**
	 * Set when building the views or the session bitmap fails with OutOfMemoryError, or when the
	 * bitmap arguments are rejected.
	 */
	protected boolean outOfMemory;
	/**
	 * A nonzero value adds the touch toggle entry to the session menu.
	 */
	public int multiTouchSuppotTaskSupported = 0;
	/**
	 * A value of 1 makes the menu offer the disable entry; any other value offers the enable
	 * entry.
	 */
	public int multiTouchSuppotEnabled = 0;

	public static final int CONNECTION_PROGRESS_DIALOG = 6;

	/**
	 * Managed dialog ids passed to showDialog; lastDisplayedDialog uses -1 for no dialog.
	 */
	protected static final int NETWORK_DISCONNECTED = 2;
	protected static final int NETWORK_CONNECTED_DIALOG = 3;
	protected static final int RECONNECT_DIALOG = 4;
	protected static final int SESSION_SERVER_DISCONNECTED_DIALOG = 5;
	protected static final int REALLY_DISCONNECT_DIALOG = 7;

	protected static final int NLA_NOT_SUPPORTED = 80;
	protected static final int SESSION_ADDITIONAL_MENU = 81;
	protected static final int SESSIOM_HELP_DLG = 82;
	protected static final int TSGW_INVALID_DIALOG=83;

	/**
	 * Number of key rows whose height is reserved as bottom padding when the key rows are shown
	 * without a soft keyboard.
	 */
	private static final int WIN_KEY_ROWS = 3;

	protected static final int MAX_FPS = 24;
	/**
	 * Number of consecutive idle ticks in updateView that still force a full redraw after the
	 * queues empty.
	 */
	protected static final int MAX_OVERRUN = 3;

	/**
	 * locale selects the Japanese extra key layout; os 0 selects the Windows layouts and any other
	 * value the mac layout. os is separate from the OS field returned by getOs.
	 */
	private int locale;
	private int os;
	public KeyboardManager keyboardManager;

	private ViewFlipper toolbar;
	private View fullToolbar;
	private View transparentToolbar;

	private View mLock;
	private View mLockPlaceHolder;

	/**
	 * Ordered by top edge only, so two rectangles with the same top compare equal and the later
	 * add is dropped from the set.
	 */
	protected SortedSet<Rect> dirtyRects;
	/**
	 * Kept newest first, because addPriorityRect inserts at index 0.
	 */
	private ArrayList<Rect> priorityRects;

	/**
	 * A new String instance, created in createActivity, so the lock object is distinct from the
	 * interned literal.
	 */
	private String bitmapLock;
	private KeyboardView extraKeys;
	private KeyboardView winKeyboardView;
	/**
	 * Zero means no keyboard height is known yet, and updateBorderPadding then falls back to
	 * density times 130.
	 */
	private int kbHeight;
	private InputMethodManager imm;
	private ResultReceiver resultReceiver;
	private SoundManager soundManager;
	private SessionDrawingView rdpView;
	private Matrix matrix;
	private Bitmap bitmap;
	private TouchPointerView touchPointerView;

	protected TouchPointerView tpView;
	private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);

	private float scale = 1;
	private float inverseScale = 1;
	private float pivX = 0;
	private float pivY = 0;
	/**
	 * Updated by KBResultReceiver from the input method's show and hide results.
	 */
	private boolean imeDetected;
	protected int sessionWidth = 0;
	protected int sessionHeight = 0;
	private int bPadding;
	private int tPadding;
	private int rPadding;
	private int offsetX;
	private int offsetY;
	/**
	 * The region invalidated after the keyboard or zoom toolbar buttons are pressed.
	 */
	private Rect visible = new Rect();

	private float dScale;
	protected Settings mSettings;
	/**
	 * Set while the AutoDiscovery service is bound through onService, and null otherwise.
	 */
	protected AutoDiscovery jingleService = null;
	protected BroadcastReceiver networkReceiver;

	/**
	 * True once createActivity succeeds; dereference resets it.
	 */
	protected boolean created;

	private boolean tapSoundOn = true;
	private boolean userCancelled;

	/**
	 * One-shot callbacks: onService runs each once and then clears it.
	 */
	protected Runnable onJingleBound = null;
	protected Runnable onJingleUnbound = null;
	private volatile boolean disconnecting = false;
	private volatile boolean reconnecting = false;
	private static final int MAX_BITMAP_DIM = 2048;

	protected int lastDisplayedDialog = -1;

	/**
	 * Starts true and is cleared the first time the input method reports the soft keyboard as
	 * shown.
	 */
	protected boolean kbLame = true;
	protected Object kbLameObject = new Object();

	private int OS = -1;

	/**
	 * Opens the disconnect confirmation. Both the back button and the session menu go through this
	 * runnable.
	 */
	private Runnable Disconnect = new Runnable() {
		public void run() {
			showDialog(REALLY_DISCONNECT_DIALOG);
		}
	};

	/**
	 * Updates the flag and the lock button on the calling thread, then stores the choice for the
	 * saved host on a worker thread.
	 */
	private Runnable enableMultitouchRunnable = new Runnable() {
		public void run() {
			LogWrapper.d("enablemultitouch.");
			multiTouchSuppotEnabled=1;
			setlockButtonVisibility(false);
			(new Thread(new Runnable() {
				public void run() {
					// Only sessions that are not ccmanaged and have a host id are written back
					// through ConnectionManager.
					SessionInfo sessionInfo = ConnectionUtils.getSessionInfo(getIntent());
					if ((sessionInfo != null) && (!sessionInfo.ccmanaged())) {
						String hostId = sessionInfo.hostId();
						if (hostId != null) {
							SessionInfo ci = ConnectionManager.getInstance(getApplicationContext()).getByHID(hostId);
							ci.put(SessionFields.multiTouchSuppotEnabled, true);				
							ConnectionManager.getInstance(getApplicationContext()).save(ci);
						}
					}
				}
			})).start();	
		}
	};

	/**
	 * Mirror of the enable runnable: clears the flag, shows the lock button again and saves false
	 * for the host.
	 */
	private Runnable disableMultitouchRunnable =  new Runnable() {
		public void run() {
			LogWrapper.d("disablemultitouch.");
			multiTouchSuppotEnabled=0;
			setlockButtonVisibility(true);
			(new Thread(new Runnable() {
				public void run() {
					SessionInfo sessionInfo = ConnectionUtils.getSessionInfo(getIntent());
					if ((sessionInfo != null) && (!sessionInfo.ccmanaged())) {
						String hostId = sessionInfo.hostId();
						if (hostId != null) {
							SessionInfo ci = ConnectionManager.getInstance(getApplicationContext()).getByHID(hostId);
							ci.put(SessionFields.multiTouchSuppotEnabled, false);				
							ConnectionManager.getInstance(getApplicationContext()).save(ci);
						}
					}
				}
			})).start();
		}
	};


	/**
	 * Session Help Screen
	 */
	private Runnable popHelpDialog = new Runnable() {
		public void run() {
			showDialog(SESSIOM_HELP_DLG);
			LogWrapper.d("popHelpFragment.run().");
		}
	};


	/**
	 * Registers the network listener, caches the native session and prepares the window
	 * and the dirty rectangle collections.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// The receiver is registered before the cacheSession check, so the unconditional
		// unregister in onDestroy always has a match.
		super.onCreate(savedInstanceState);
		mSettings = Settings.getInstance(this);

		IntentFilter filter = new IntentFilter("com.welletro.pocketcloudfree.services.jingleservice.connection");
		registerReceiver(networkListener, filter);

		// A negative result from the native cache call finishes the activity and skips the window
		// set-up, which leaves dirtyRects and priorityRects null.
		if(cacheSession() < 0)
		{
			LogWrapper.e("Failed to cache session!");
			finish();
		}
		else
		{
			if(!mSettings.statusBarEnabled())
			{
				getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
			}
			// Resize mode makes the window shrink when the soft keyboard opens, instead of being
			// covered by it.
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
			dirtyRects = Collections.synchronizedSortedSet(new TreeSet<Rect>(new Comparator<Rect>() {
				public int compare(Rect a, Rect b) {
					return a.top < b.top ? -1 : a.top == b.top ? 0 : 1;
				}
			}));
			priorityRects = new ArrayList<Rect>();
		}
	}

	/**
	 * Listens for network state changes
	 */
	private BroadcastReceiver networkListener = new BroadcastReceiver() {

		// Maps the status code from the broadcast extras; only the negative codes, which mean no
		// usable network, lead to a dialog.
		public void onReceive(Context context, Intent intent) 
		{
			Bundle extras = intent.getExtras();
			int networkStatusCode = extras.getInt("NETWORK_STATUS_CODE");
			String state = NetworkStatusController.getNetworkStatusAsString(networkStatusCode);
			LogWrapper.w("(Receiver) Network changed in session! state= " + state);
			switch (networkStatusCode) {

			// negative codes mean there is no usable network
			case -3:
			case -2:
			case -1:

				// The no-network dialog is shown only when no other dialog is recorded, so an open
				// dialog is not stacked over. Dismissing it finishes the activity.
				if (lastDisplayedDialog < 0) {
					// Posting defers showDialog to the handler's thread instead of calling it
					// inside onReceive.
					getHandler().post( new Runnable(){
						public void run() {
							showDialog(NETWORK_DISCONNECTED);							
						}
					});
				} else {
					// there is a dialog displayed already
					LogWrapper.w( "Last displayed dialog was " + lastDisplayedDialog);
				}
				break;
			default:
				//nothing to do!
			}
			LogWrapper.w("Unknown network state" + state);
		}
	};

	/**
	 * Asks the user to confirm the disconnect when the back button is pressed.
	 */
	protected void userBackButtoned() {
		// Gives the back button the same confirmation as the menu's disconnect entry.
		Disconnect.run();
	}

	protected int getCurrentOS() {
		return os;
	}

	protected void setCurrentOS(int os) {
		this.os = os;
	}

	/**
	 * Rebuilds the extra key layout at once, so it needs the extra key view and keyboardManager
	 * from createActivity.
	 */
	protected void setLocale(int locale) {
		this.locale = locale;
		resetExtraKeys();
	}

	/**
	 * Returns null when the launching intent carries no such extra.
	 */
	public String getRemoteFilePath() {
		return getIntent().getStringExtra("com.welletro.pocketcloudfree.cloud.file");
	}


	/**
	 * Android calls this each time the menu is shown, so the entries are rebuilt here to reflect
	 * the current touch flag. Titles and runnables are matched by index: with touch supported and
	 * enabled, the lists are disable touch, win keys, help, disconnect.
	 */
	protected void onPrepareDialog(int id, Dialog dialog, Bundle args) 
	{
		LogWrapper.d(TAG + ".onPrepareDialog id=" + id);
		switch (id) {
		case SESSION_ADDITIONAL_MENU:
		{
			List<Runnable> runnables = new ArrayList<Runnable>();
			List<Integer> titles = new ArrayList<Integer>();
			if (multiTouchSuppotTaskSupported!=0)
			{
				if (multiTouchSuppotEnabled==1) {
					runnables.add(disableMultitouchRunnable);
					titles.add(R.string.disable_windows_touch);

				} else {
					runnables.add(enableMultitouchRunnable);
					titles.add(R.string.enable_windows_touch);
				
				}
			}
			runnables.add(popFuncKeyboard);
			titles.add(R.string.menu_winkeys);
			runnables.add(popHelpDialog);
			titles.add(R.string.help);
			runnables.add(Disconnect);
			titles.add(R.string.menu_disconnect);
			((SessionAdditionalMenuDialog)dialog).setTitles(titles);
			((SessionAdditionalMenuDialog)dialog).setActions(runnables);	
			
			break;
		}
		default:
			super.onPrepareDialog(id, dialog, args);
		}
	}

	/**
	 * Hands the function keys request to keyboardManager, which decides whether to show or hide
	 * the key rows.
	 */
	private Runnable popFuncKeyboard = new Runnable() {
		public void run() {
			keyboardManager.funkeyEvent();
		}
	};


	@Override
	protected Dialog onCreateDialog(int id) 
	{
		// Android calls onCreateDialog only the first time a managed dialog id is shown, until
		// removeDialog. This field therefore records dialog creations. dismissDialogSafely resets
		// it to -1, as does dismissing the menu, help or disconnect dialog.
		lastDisplayedDialog = id;
		LogWrapper.d(TAG + ".onCreateDialog id=" + id);
		switch (id) 
		{
		// The error dialogs in the next three cases finish the activity when dismissed, so each is
		// the end of the session screen.
		case NETWORK_DISCONNECTED:

			Dialog dialog = new StaticMessageDialog(this,
					R.string.error,
					R.string.no_network
					);

			dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
			{
				@Override
				public void onDismiss(DialogInterface arg0) 
				{
					finish();
				}
			});
			return dialog;

		case TSGW_INVALID_DIALOG:

			Dialog tsgw_dlg = new StaticMessageDialog(this,
					R.string.error,
					R.string.gateway_is_invalid_or_not_reachable
					);

			tsgw_dlg.setOnDismissListener(new DialogInterface.OnDismissListener()
			{
				@Override
				public void onDismiss(DialogInterface arg0) 
				{
					finish();
				}
			});
			return tsgw_dlg;

		case NLA_NOT_SUPPORTED:
			Dialog nlaDialog = new StaticMessageDialog(this,
					R.string.error,
					R.string.nla_not_supported
					);

			nlaDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
			{
				@Override
				public void onDismiss(DialogInterface arg0) 
				{
					finish();
				}
			});
			return nlaDialog;

		// Either cancelling or pressing OK dismisses the dialog and finishes the activity.
		case SESSION_SERVER_DISCONNECTED_DIALOG:

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setIcon(AppUtils.getIcon());
			builder.setTitle(R.string.rdp_msg_session_disconnected);
			builder.setCancelable(true);

			builder.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					dialog.dismiss();
					finish();
				}
			});

			builder.setPositiveButton(getResources().getString(R.string.ok),
					new DialogInterface.OnClickListener() 
					{
				public void onClick(DialogInterface dialog, int id) 
				{
					dialog.dismiss();
					finish();
				}
					});
			return builder.create();

		case RECONNECT_DIALOG:
			SessionReconnectDialog reconnectDialog = new SessionReconnectDialog(this);			      	
			return reconnectDialog.create();

		// Not cancelable, so the user must choose Cancel or OK.
		case REALLY_DISCONNECT_DIALOG:

			/**
			 * @brief Do you really want to disconnect?
			 */					
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			// Set the dialog title
			alert.setTitle(R.string.really_disconnect_dialog_title)
			.setIcon(AppUtils.getIcon())

			.setCancelable(false);

			// Cancel only closes the dialog; the dismiss listener added below clears
			// lastDisplayedDialog.
			alert.setNegativeButton(getResources().getText(R.string.cancel),
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) 
				{
					dialog.dismiss();
				}
					});

			// OK closes the dialog before handing control to the subclass's userDisconnected.
			alert.setPositiveButton(getResources().getText(R.string.ok),
					new DialogInterface.OnClickListener() 
					{
				public void onClick(DialogInterface dialog, int whichButton) 
				{
					dialog.dismiss();
					userDisconnected();
				}
					});

			alert.setOnDismissListener(forgetOnDismiss(REALLY_DISCONNECT_DIALOG));
			return alert.create();

		case SESSIOM_HELP_DLG:
			Dialog help = new HelpDialog(this);
			help.setOnDismissListener(forgetOnDismiss(SESSIOM_HELP_DLG));
			return help;

		// Builds the same entry list as onPrepareDialog; this copy is used only when the dialog is
		// first created.
		case SESSION_ADDITIONAL_MENU:
			List<Runnable> runnables = new ArrayList<Runnable>();
			List<Integer> titles = new ArrayList<Integer>();
			if (multiTouchSuppotTaskSupported!=0)
			{
				if (multiTouchSuppotEnabled==1) {
					runnables.add(disableMultitouchRunnable);
					titles.add(R.string.disable_windows_touch);
				} else {
					runnables.add(enableMultitouchRunnable);
					titles.add(R.string.enable_windows_touch);
				
				}
			}
			runnables.add(popFuncKeyboard);
			titles.add(R.string.menu_winkeys);
			runnables.add(popHelpDialog);
			titles.add(R.string.help);
			runnables.add(Disconnect);
			titles.add(R.string.menu_disconnect);
			Dialog menu = new SessionAdditionalMenuDialog(this,runnables,titles);
			menu.setOnDismissListener(forgetOnDismiss(SESSION_ADDITIONAL_MENU));
			return menu;

		default:
			return super.onCreateDialog(id);
		}
	}

	/**
	 * Removes a dismissed dialog that is still recorded in lastDisplayedDialog, so a later network
	 * loss shows NETWORK_DISCONNECTED. A dialog opened from it in the meantime stays recorded.
	 */
	private DialogInterface.OnDismissListener forgetOnDismiss(final int id)
	{
		return new DialogInterface.OnDismissListener()
		{
			@Override
			public void onDismiss(DialogInterface dialog)
			{
				// The id check skips the reset when another dialog was created after this one,
				// which keeps that later dialog recorded.
				if (lastDisplayedDialog == id) {
					dismissDialogSafely(id);
				}
			}
		};
	}

	/**
	 * Signals a 'pause' to the view. This should only be called from the UI thread
	 */
	public void onPause()
	{
		super.onPause();

		if(keyboardManager != null)
		{
			// Tells keyboardManager that back was pressed before the drawing view releases its
			// resources.
			keyboardManager.backEvent();
		}

		if(getSessionDrawingView() != null)
		{
			getSessionDrawingView().cleanup();
		}
	}

	/**
	 * Stops the self-reposting redraw loop; onRestart starts it again.
	 */
	public void onStop()
	{
		super.onStop();
		getHandler().removeCallbacks(updateView);
	}

	/**
	 * Restart called after a call to onStop(). This is called immediately before onStart() is called.
	 */
	public void onRestart()
	{
		super.onRestart();
		// Restarts the redraw loop stopped in onStop.
		if(updateView != null)
		{
			getHandler().post(updateView);
		}
	}

	/**
	 * Restores the session view
	 */
	public void onResume()
	{
		// Restores the drawing view released by cleanup in onPause.
		super.onResume();
		if(getSessionDrawingView() != null)
		{
			getSessionDrawingView().restore();
		}
	}

	/**
	 * The view is cleaned first, then the native session cached in onCreate is freed, and the
	 * network receiver is removed last before the superclass is destroyed.
	 */
	public void onDestroy()
	{
		if(getSessionDrawingView() != null)
		{
			getSessionDrawingView().cleanup();
		}
		freeCachedSession();
		unregisterReceiver(networkListener);
		super.onDestroy();
	}

	private final void startStreaming()
	{
		// The intent uses the VideoActivity class name as its action string.
		Intent video = new Intent(VideoActivity.class.getName());
		startActivity(video);
	}

	/**
	 * Should be called immediately after session is established. 
	 * Will set up basic GUI for session
	 * @return - true if the view is created successfully
	 */
	public boolean createActivity()
	{
		// Initial paddings are density times 130, rounded to nearest; a density of 1.5 gives
		// (int)(195 + 0.5) = 195 pixels.
		setbPadding((int)(getDScale() * 130 + 0.5f));
		setrPadding((int)(getDScale() * 130 + 0.5f));

		// A matrix must exist here because setMatrix copies into it rather than replacing it.
		matrix = new Matrix();

		// Bad connection data aborts before the locks, sound and keyboard objects are created.
		if(getConnectionData() == false)
		{
			LogWrapper.e("Bad connection data.");
			return false;
		}
		
		setDirtyLock(new Object());
		setBitmapLock(new String("bitmapLock"));
		setImm((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE));

		setSoundManager(new SoundManager());
		getSoundManager().initSounds(getApplicationContext());
		// Sound id 1 is the tap sound registered for this session.
		getSoundManager().addSound(1, R.raw.tap);
		keyboardManager = new KeyboardManager(this);

		// Only OutOfMemoryError stops set-up; any other exception is logged and createActivity
		// still reports success.
		try 
		{
			setViews();
		} 
		catch (OutOfMemoryError e) 
		{
			LogWrapper.e("Out of memory, unable to set up views.", e);
			outOfMemory = true;
			return false;
		}
		catch (Exception e) 
		{
			LogWrapper.e("Uncaught exception while setting up views.", e);
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		created = true;

		// Posted, so the screen size is cached after the new content view has been queued.
		getHandler().post(new Runnable() 
		{
			public void run() 
			{
				ViewUtilities.cacheScreenDimensions(AbstractSessionActivity.this);
			}
		});
		return true;
	}
	/**
	 * When shown, the lock is VISIBLE and its placeholder in the collapsed bar is INVISIBLE, so it
	 * still takes up space. When hidden, both are GONE.
	 */
	private void setlockButtonVisibility(boolean visible)
	{
		int lock = visible? View.VISIBLE:View.GONE;
		int holder = visible? View.INVISIBLE:View.GONE;
		if (mLock!=null)
		{
			mLock.setVisibility(lock);
		}
		if (mLockPlaceHolder!=null)
		{
			mLockPlaceHolder.setVisibility(holder);
		}
	}
	private boolean isScreenLocked = false;
	/**
	 * While locked, the drawing view ignores pan and zoom gestures. The drawing view must exist.
	 */
	public void setScreenLocked(boolean locked)
	{
		isScreenLocked = locked;
		getSessionDrawingView().setPanZoomEnable((!locked));
	}
	/**
	 * Child positions inside the toolbar flipper; setupToolBar adds the two layouts in this order.
	 */
	private final int FULL_TOOLBAR_INDEX = 0;
	private final int TRANSPARENT_TOOLBAR_INDEX = 1;

	/**
	 * Builds a flipper with the full toolbar and a collapsed bar, wires every button to
	 * onImageClickListener, and pins the flipper to the bottom edge. It starts GONE until
	 * showToolBarLayer runs.
	 */
	private RelativeLayout setupToolBar(RelativeLayout viewChild){
		// populate the GUI constructed above with the toolbar
		LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);

		toolbar = new ViewFlipper(this);
		fullToolbar     = inflater.inflate(R.layout.session_toolbar,  null);
		if (null != fullToolbar) {
			//MENU
			View vTmp       = fullToolbar.findViewById(R.id.circle);
			vTmp.setOnClickListener(onImageClickListener);

			// MOUSE PAD (Trackpad) View.
			vTmp = fullToolbar.findViewById(R.id.arrow);
			vTmp.setOnClickListener(onImageClickListener);

			// KEYBOARD
			vTmp = fullToolbar.findViewById(R.id.keyboard);
			vTmp.setOnClickListener(onImageClickListener);

			// ZOOM
			vTmp = fullToolbar.findViewById(R.id.zoom);
			vTmp.setOnClickListener(onImageClickListener);

			mLock = fullToolbar.findViewById(R.id.lock);
			mLock.setOnClickListener(onImageClickListener);
			// HIDE BUTTON
			vTmp = fullToolbar.findViewById(R.id.hide_arrow);
			vTmp.setOnClickListener(onImageClickListener);

			fullToolbar.setVisibility(View.VISIBLE);
		}

		transparentToolbar = inflater.inflate(R.layout.session_toolbar2, null);
		if (null != transparentToolbar) {
			View vTmp = transparentToolbar.findViewById(R.id.show_arrow);
			vTmp.setOnClickListener(onImageClickListener);

			mLockPlaceHolder = transparentToolbar.findViewById(R.id.lock_place_holder);
			transparentToolbar.setVisibility(View.VISIBLE);
		}

		// The add order sets the child indices that showToolBarLayer and changeToolBarVisibility
		// rely on.
		toolbar.addView(fullToolbar, FULL_TOOLBAR_INDEX);
		toolbar.addView(transparentToolbar, TRANSPARENT_TOOLBAR_INDEX);
		toolbar.setVisibility(View.GONE);
		// bind the toolbar to the view GUI
		RelativeLayout.LayoutParams toolBarLayoutParams = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		toolBarLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		viewChild.addView(toolbar, toolBarLayoutParams);
		return viewChild;
	}

	  private View.OnClickListener onImageClickListener = new View.OnClickListener() {
		      public void onClick(View view) {
		    	  switch (view.getId()) {
		    	  case R.id.circle:
		    		  showDialog(SESSION_ADDITIONAL_MENU);
		    		  break;
		    	  // Shows the touch pointer only when it exists and is GONE; otherwise hideTP is
		    	  // posted, and hideTP does nothing when the view is null.
		    	  case R.id.arrow:
		    		  if ((null != getTouchPointerView()) &&
		    				  (View.GONE == getTouchPointerView().getVisibility()) ) {
		    			  getHandler().post(showTP);
		    		  } else {
		    			  getHandler().post(hideTP);
		    		  }
		    		  break;
		    	  case R.id.keyboard:
		    		  keyboardManager.keyboardEvent();
		    		  getSessionDrawingView().invalidate(visible.left, visible.top, visible.right, visible.bottom);
		    		  break;
		    	  case R.id.zoom:
		    		  runQuickZoom.run();
		    		  getSessionDrawingView().invalidate(visible.left, visible.top, visible.right, visible.bottom);
		    		  break;
		    	  // The toast names the action being taken, chosen before the lock state is
		    	  // flipped below.
		    	  case R.id.lock:
		    		  if (isScreenLocked) {
		    			  Toast toast = Toast.makeText(AbstractSessionActivity.this, R.string.unlock_the_screen, Toast.LENGTH_SHORT);
		    			  toast.show();
		    		  } else {
		    			  Toast toast = Toast.makeText(AbstractSessionActivity.this, R.string.lock_the_screen, Toast.LENGTH_SHORT);
		    			  toast.show();
		    		  }

		    		  setScreenLocked(isScreenLocked?false:true);
		    		  break;
		    	  // Both arrows flip between the full toolbar and the collapsed bar.
		    	  case R.id.hide_arrow:
		    	  case R.id.show_arrow:
		    		  getHandler().post(changeToolBarVisibility);
		    		  break;
		    	  default:
		    		  LogWrapper.e("OnClicklistener have not registered this component.");
		    	  }
		      }
	  };

	/**
	 * With two children, showPrevious wraps around, so each run alternates between index 0 and
	 * index 1.
	 */
	public final Runnable changeToolBarVisibility = new Runnable() {
		public void run() {
			// switch the layouts
			toolbar.setOutAnimation(AnimationHelper.OutToBottom());
			toolbar.setInAnimation(AnimationHelper.InFromBottom());
			toolbar.showPrevious();
		}
	};
	public final Runnable hideToolBarLayer = new Runnable() {
		public void run() {
			if ((!isFinishing()) && (null != toolbar))  {
				toolbar.setVisibility(View.GONE);
			}
		}
	};
	/**
	 * Always opens on the full toolbar, whichever child was showing when it was hidden.
	 */
	public final Runnable showToolBarLayer = new Runnable() {
		public void run() {
			if ((!isFinishing()) && (null != toolbar))  {
				toolbar.setDisplayedChild(FULL_TOOLBAR_INDEX);  
				toolbar.setVisibility(View.VISIBLE);	
			}
		}
	};
	public final Runnable showTP = new Runnable() {
		public void run() {
			if ((!isFinishing()) && (null != getTouchPointerView()))  {
				getTouchPointerView().setVisibility(View.VISIBLE);
			}
		}
	};
	public final Runnable hideTP = new Runnable() {
		public void run() {
			if ((!isFinishing()) && (null != getTouchPointerView()))  {
				getTouchPointerView().setVisibility(View.GONE);
			}
		}
	};   
	/**
	 * Keeps the bound AutoDiscovery service in jingleService and runs the matching one-shot
	 * callback on each bind and unbind.
	 */
	protected ServiceConnection onService = new ServiceConnection() {
		public void onServiceConnected(ComponentName className,
				IBinder rawBinder) {
			jingleService = ((AutoDiscovery.LocalBinder) rawBinder).getService();
			if (onJingleBound != null) {
				onJingleBound.run();
				onJingleBound = null;
			}
		}

		public void onServiceDisconnected(ComponentName className) {
			jingleService = null;
			if (onJingleUnbound != null) {
				onJingleUnbound.run();
				onJingleUnbound = null;
			}
		}
	};
	/**
	 * The add order sets drawing order: the session view is at the bottom, then the win keys, the
	 * extra keys and the touch pointer, with the toolbar on top.
	 */
	public void setViews()
	{
		RelativeLayout viewChild = new RelativeLayout(this);
		this.setContentView(viewChild);

		setRdpView(new SessionDrawingView(this, this));
		RelativeLayout.LayoutParams rdpViewLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		viewChild.addView(getSessionDrawingView(), rdpViewLayoutParams);		
		// Focus goes to the drawing view so that key events reach it.
		getSessionDrawingView().requestFocus();

		RelativeLayout.LayoutParams zoomLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		zoomLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		zoomLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);

		// Creates the key row views that are added just below.
		createWinKeys();

		RelativeLayout.LayoutParams winKeysLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		winKeysLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		winKeysLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		viewChild.addView(getWinKeyboardView(), winKeysLayoutParams);

		RelativeLayout.LayoutParams extraKeysLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		extraKeysLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		extraKeysLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);

		viewChild.addView(getExtraKeys(), extraKeysLayoutParams);

		// tpView and the touchPointerView field hold the same view, which starts hidden.
		tpView = new TouchPointerView(this);
		setTouchPointerView(tpView);
		getTouchPointerView().setVisibility(View.GONE);

		RelativeLayout.LayoutParams tpLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

		viewChild.addView(getTouchPointerView(), tpLayoutParams);
		setupToolBar(viewChild);
	}

	/**
	 * The 20000-entry color buffer is the scratch space for slowCopyRect. The bitmap has the
	 * session size, so a zero width or height throws IllegalArgumentException, which sets
	 * outOfMemory and returns false.
	 */
	public boolean createDrawingObjects()
	{
		try
		{
			setColors(new int[20000]);
			setBitmap(Bitmap.createBitmap(getSessionWidth(), getSessionHeight(), getBitmapDepth()));
			setCanvas(new Canvas(getBitmap()));

			// Software rendering is chosen only when both width and height exceed the maximum
			// texture size; otherwise the hardware layer is used. Layer types are set only on API
			// 14 and later here.
			if(getSessionWidth() > ViewUtilities.getMaxTextureSize() && getSessionHeight() > ViewUtilities.getMaxTextureSize())
			{
				if(Build.VERSION.SDK_INT> 13)
				{
					LogWrapper.i("Notice: view bigger than " + ViewUtilities.getMaxTextureSize() + ", setting software renderer");
					getSessionDrawingView().setLayerType(View.LAYER_TYPE_SOFTWARE, null);
				}
			}
			else
			{
				if(Build.VERSION.SDK_INT> 13)
				{
					LogWrapper.i("Notice: view smaller than " + ViewUtilities.getMaxTextureSize() + ", setting hardware renderer");
					getSessionDrawingView().setLayerType(View.LAYER_TYPE_HARDWARE, null);
				LogWrapper.i("View would fit into texture " + (getSessionWidth() * getSessionHeight())  + " < " + ViewUtilities.getMaxTextureSize());
				}
			}

			// On API 11 through 13 the software layer is forced, overriding the choice above.
			if(Build.VERSION.SDK_INT > 10 && Build.VERSION.SDK_INT < 14)
			{
				getSessionDrawingView().setLayerType(View.LAYER_TYPE_SOFTWARE, null);
				LogWrapper.i("Gingerbread only works in portrait for some reason, disabling hardware renderer");	
			}
		}
		catch(OutOfMemoryError OOM)
		{
			LogWrapper.e("Out of memory while creating session bitmap.", OOM);
			outOfMemory = true;
			return false;
		}
		catch(IllegalArgumentException IAE)
		{
			LogWrapper.e("Illegal bitmap arguments.", IAE);
			outOfMemory = true;
			return false;
		}
		catch(Exception e)
		{
			LogWrapper.e("Unhandled exception creating session bitmap.", e);
			return false;
		}
		if(Build.VERSION.SDK_INT > 10)
		{
			LogWrapper.i("Hardware Rendering " + (getSessionDrawingView().getLayerType() == View.LAYER_TYPE_HARDWARE ? "Enbaled" : "Disabled 1"));
		}
		else
			LogWrapper.i("Hardware Rendering Disabled 0");
		
		return true;
	}

	/**
	 * Paired with freeCachedSession in onDestroy; a negative return from it makes onCreate finish
	 * the activity.
	 */
	public native int cacheSession();

	public native int freeCachedSession();

	/**
	 * Computes border padding based on the current orientation and whether or not the keyboard is up
	 */
	public void updateBorderPadding()
	{
		// Landscape reserves 70% of the screen height below; for a 800-pixel-high screen that is
		// (int)(560.0) = 560.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) 
		{
			bPadding = (int)(getScreenHeight() * .70f);
			if (getExtraKeys().getVisibility() == View.VISIBLE)
			{
				tPadding = getResources().getDimensionPixelSize(R.dimen.key_height);
			}
			else
			{
				tPadding = 0;
			}
		} 
		else
		{
			// In portrait with the soft keyboard up, the bottom gap is the measured keyboard
			// height, or density times 130 while it is still 0.
			if (imeDetected)
			{
				bPadding = (kbHeight == 0 ? (int)(getDScale() * 130 + 0.5f) : kbHeight);

				if (getExtraKeys().getVisibility() == View.VISIBLE)
				{
					tPadding = getResources().getDimensionPixelSize(R.dimen.key_height);
				}
				else
				{
					tPadding = 0;
				}
			} 
			else 
			{
				// Without a soft keyboard, either key row being visible reserves three key heights
				// below; with key_height at 48 pixels that is 144.
				if (getWinKeyboardView().getVisibility() == View.VISIBLE || 
						getExtraKeys().getVisibility() == View.VISIBLE)
				{
					if (getExtraKeys().getVisibility() == View.VISIBLE)
					{
						tPadding = getResources().getDimensionPixelSize(R.dimen.key_height);
					}
					else
					{
						tPadding = 0;
					}
					bPadding = getResources().getDimensionPixelSize(R.dimen.key_height) * WIN_KEY_ROWS;
				}
				else
				{
					bPadding = (kbHeight == 0 ? (int)(getDScale() * 130 + 0.5f) : kbHeight);
					tPadding = 0;
				}
			}
		}
		// Passes the new paddings to the drawing view.
		rdpView.updateBorderPadding();
	}

	/**
	 * Create the winkeys keyboard view 
	 */
	public void createWinKeys() 
	{
		setWinKeyboardView(new WinKeyboardView(this, this, null));
		Keyboard winKeyboard = new Keyboard(this, R.xml.winkeys);
		getWinKeyboardView().setKeyboard(winKeyboard);
		getWinKeyboardView().setPreviewEnabled(false);
		getWinKeyboardView().setVisibility(View.GONE);

		setExtraKeys(new ExtraKeysKeyboardView(this, this, null));

		// os 0 picks the Windows extra keys, with a Japanese variant for the JP locale; any other
		// os picks the mac layout. Both rows start hidden.
		if(os == 0)
		{
			Keyboard extraKeyboard ;
			if(locale == KeyboardLocale.JP.id) {
				extraKeyboard = new Keyboard(this, R.xml.extrakeyswindows_jp);
			} else {
				extraKeyboard = new Keyboard(this, R.xml.extrakeyswindows);
			}
			getExtraKeys().setKeyboard(extraKeyboard);
			getExtraKeys().setPreviewEnabled(false);
			getExtraKeys().setVisibility(View.GONE);
		}
		else
		{
			Keyboard extraKeyboard = new Keyboard(this, R.xml.extrakeysmac);
			getExtraKeys().setKeyboard(extraKeyboard);
			getExtraKeys().setPreviewEnabled(false);
			getExtraKeys().setVisibility(View.GONE);
		}
	}

	/**
	 * Shows the win keys and the extra keys together, then recomputes the paddings for the larger
	 * bottom gap.
	 */
	public void showWindowsKeys()
	{
		getWinKeyboardView().startAnimation(AnimationUtils.loadAnimation(this,android.R.anim.fade_in));
		getWinKeyboardView().setVisibility(View.VISIBLE);
		getWinKeyboardView().bringToFront();
		getExtraKeys().setVisibility(View.VISIBLE);
		keyboardManager.setFunctionsKeyEnabled(true);
		updateBorderPadding();
	}

	/**
	 * Hides only the win keys; the extra keys stay visible until hideExtraKeys runs.
	 */
	public void hideWindowsKeys()
	{
		
		if(getWinKeyboardView().getVisibility() == View.VISIBLE)
		{
			getWinKeyboardView().startAnimation(AnimationUtils.loadAnimation(this,android.R.anim.fade_out));
			getWinKeyboardView().setVisibility(View.GONE);
		}
		keyboardManager.setFunctionsKeyEnabled(false);
		updateBorderPadding();
	}

	/**
	 * Reloads the extra key layout for the current os and locale and clears the modifier state in
	 * keyboardManager.
	 */
	public void resetExtraKeys()
	{
		if(os == 0)
		{
			Keyboard extraKeyboard ;
			if(locale == KeyboardLocale.JP.id) {
				extraKeyboard = new Keyboard(this, R.xml.extrakeyswindows_jp);
			} else {
				extraKeyboard = new Keyboard(this, R.xml.extrakeyswindows);
			}
			getExtraKeys().setKeyboard(extraKeyboard);	
		}
		else
		{
			Keyboard extraKeyboard = new Keyboard(this, R.xml.extrakeysmac);
			getExtraKeys().setKeyboard(extraKeyboard);
		}
		keyboardManager.resetModifierKeys();
	}

	/**
	 * Reloading the keyboard clears the key states; the left shift flag in keyboardManager is
	 * cleared to match.
	 */
	public void resetWinKeys()
	{
		Keyboard winKeyboard = new Keyboard(this, R.xml.winkeys);	
		winKeyboardView.setKeyboard(winKeyboard);

		keyboardManager.setLeftShiftKeyEnabled(false);
	}

	/**
	 * Zoom steps are 0.2 in and out; nothing happens when the drawing view is gone.
	 */
	public void zoomIn()
	{
		if(getSessionDrawingView() != null)
		{
			getSessionDrawingView().zoom(0.2f);
			getSessionDrawingView().invalidate();
		}
	}

	public boolean canZoomIn()
	{
		return getSessionDrawingView().canZoomIn();
	}

	public void zoomOut()
	{
		if(getSessionDrawingView() != null)
		{
			getSessionDrawingView().zoom(-0.2f);
			getSessionDrawingView().invalidate();
		}
	}

	public void zoomOutFull()
	{
		if(getSessionDrawingView() != null)
		{
			getSessionDrawingView().zoomOutFull();
			getSessionDrawingView().invalidate();
		}
	}

	public boolean canZoomOut()
	{
		return getSessionDrawingView().canZoomOut();
	}

	/**
	 * Checks a proposed scale against the drawing view's MAX_ZOOM.
	 */
	public boolean canZoomIn(float x)
	{
		return x < getSessionDrawingView().MAX_ZOOM;
	}

	/**
	 * Zooming out stays allowed while the scaled session still covers the screen in at least one
	 * dimension; for example 1920 × 0.5 = 960 is at least 800, so it is true.
	 */
	public boolean canZoomOut(float x)
	{
		return sessionWidth * x >= getScreenWidth() || sessionHeight * x >= getScreenHeight();
	}

	public void quickZoom()
	{
		if(getSessionDrawingView() != null)
		{
			getSessionDrawingView().quickZoom();
		}
	}

	/**
	 * @param scale - the amount to scale the view
	 * @param pX - the new X pivot
	 * @param pY - the new Y pivot
	 */
	@Deprecated
	public void setScalePivot(float scale, float pX, float pY)
	{
		// Stores the scale and 1/scale, then rebuilds the matrix around the pivot; a scale of 0
		// gives an infinite inverse by float division.
		this.scale = scale;
		setPivot(pX, pY);
		this.setInverseScale(1/scale);
		getMatrix().setScale(getScale(), getScale(), getPivX(), getPivY());
	}

	/**
	 *  @param scale - the amount to scale the drawing view
	 */
	@Deprecated
	public void setScale(float scale)
	{
		setScalePivot(scale, getPivX(),getPivY());
	}

	/**
	 * @param pX - the new X pivot
	 * @param pY - the new Y pivot
	 */
	@Deprecated
	public void setPivot(float pX, float pY)
	{
		pivX = pX;
		pivY = pY;
	}

	@Deprecated
	public float getPivX()
	{
		return pivX;
	}

	@Deprecated
	public float getPivY()
	{
		return pivY;
	}

	@Deprecated
	public void resetPivot()
	{
		setPivot(0, 0);
	}

	public abstract void handleScroll(int scrollAmount, int x, int y);

	public abstract void setCanvas(Canvas canvas);

	public abstract int[] getColors();

	public abstract void setColors( int[] colors);

	/**
	 * Native bitmap operations, used by copyRect and fillRect on API levels above 7.
	 */
	public native void fastCopyRect(Bitmap bmp, int sx, int sy, int dx, int dy, int w, int h);

	public native void fastFillRect(Bitmap bmp, int left, int top, int right, int bottom, int color);

	/**
	 * Uses the native copy on API levels above 7, and the Java row-buffer copy otherwise.
	 */
	public void copyRect(int sx, int sy, int dx, int dy, int w, int h)
	{

		if(Build.VERSION.SDK_INT > 7)
		{	
			fastCopyRect(getBitmap(), sx, sy, dx, dy, w, h);
		} 
		else 
		{

			slowCopyRect(sx,sy,dx,dy,w,h);
		}

	}


	public void fillRect(int left, int top, int right, int bottom, int color)
	{
		if(Build.VERSION.SDK_INT  > 7)
		{
			fastFillRect(getBitmap(), left, top, right, bottom, color);
		} 
		else 
		{
			// The fallback loop includes both the right column and the bottom row, and pixels
			// outside the bitmap are skipped through the caught exception.
			for(int x = left;x <= right;x++)
			{
				for(int y = top;y <= bottom;y++)
				{
					try 
					{
						getBitmap().setPixel(x, y, color);
					} 
					catch (IllegalArgumentException e) 
					{

					}
				}
			}
		}
	}

	/**
	 * Copies in chunks of whole rows that fit in the colors buffer; with 20000 entries and w =
	 * 1000, that is 20 rows per chunk.
	 */
	public void slowCopyRect(int sx, int sy, int dx, int dy, int w, int h)
	{
		int[] buffer = getColors();
		int rowsPerBuffer = buffer.length / w;
		boolean drawing = true;
		int numRows = rowsPerBuffer;
		// When the destination lies below the source, chunks go from the bottom up, so overlapping
		// rows are read before they are overwritten. With h = 50 the chunks are rows 30–49, then
		// 10–29, and then a = -10 trims the last chunk to rows 0–9.
		if(sy < dy)
		{
			for(int a = h - rowsPerBuffer;drawing;a -= rowsPerBuffer)
			{
				if(a <= 0)
				{
					numRows += a;
					a = 0;
					drawing = false;
				}
				getBitmap().getPixels(buffer, 0, w, sx, sy+a, w, numRows);
				getBitmap().setPixels(buffer, 0, w, dx, dy+a, w, numRows);
			}
		}
		else
		{
			// Otherwise chunks go from the top down; with h = 50 they are rows 0–19 and 20–39, and
			// a = 40 reaches h − 20, so the last chunk takes the remaining 10 rows.
			for(int a = 0;drawing;a += rowsPerBuffer)
			{
				if(a >= h - rowsPerBuffer)
				{
					numRows = h - a;
					drawing = false;
				}
				getBitmap().getPixels(buffer, 0, w, sx, sy+a, w, numRows);
				getBitmap().setPixels(buffer, 0, w, dx, dy+a, w, numRows);
			}
		}
	}

	/**
	 * Releases the session graphics: recycles the bitmap, with any failure only logged, clears the
	 * references and marks the activity as not created.
	 */
	public void dereference()
	{
		if(getTouchPointerView() != null)
			getTouchPointerView().dereference();
		try
		{			
			getBitmap().recycle();
		}
		catch(Exception e)
		{
			LogWrapper.e("Couldn't recycle bitmap.");
		}
		setColors(null);
		setRdpView(null);
		setTouchPointerView(null);
		setWinKeyboardView(null);
		setExtraKeys(null);
		setCanvas(null);
		setDirtyLock(null);
		setBitmapLock(null);
		setMatrix(null);
		setSoundManager(null);
		setImm(null);
		setBitmap(null);
		
		created = false;
		System.gc();
	}

	/**
	 * Schedules the quick zoom 1200 ms after rendering starts.
	 */
	public void onRenderStart()
	{
		rendering = true;
		getHandler().postDelayed(runQuickZoom, 1200);
	}

	/**
	 * These flags are volatile, so changes made on one thread are seen by readers on others.
	 */
	public boolean isDisconnecting() {
		return disconnecting;
	}

	public void setDisconnecting(boolean val) {
		disconnecting = val;
	}

	public boolean isUserCancelled() {
		return userCancelled;
	}

	public void setUserCancelled(boolean val) {
		userCancelled = val;
	}

	public void setReconnecting(boolean val) {
		reconnecting = val;		
	}

	public boolean isReconnecting() {
		return reconnecting;		
	}

	/**
	 * Separate from setCurrentOS, which sets the os field the key layouts use.
	 */
	public void setOs(int operatingSystem) {
		OS = operatingSystem;
	}

	public int getOs() {
		return OS;
	}

    public native int rdpIsMultiTouchSuppotedOnRemoteServer();
    public native void rdpInitMultiTouch();
    public native void rdpSendTouchFrameWithContacts(int[] ids, int[] x, int[] y);
	public abstract boolean getConnectionData();

	public abstract void connect();

	public abstract void userDisconnected();

	public abstract void processTouch(int x, int y, int action, int pointerCount);

	/**
	 * Reposts itself every 1000/24 = 41 ms (integer division). Dirty rectangles take precedence;
	 * if there are none, priority rectangles are drawn along with a full redraw; if both are
	 * empty, up to MAX_OVERRUN idle ticks, counted 0, 1 and 2, still redraw both views, and later
	 * ticks only repost.
	 */
	public final Runnable updateView = new Runnable()
	{
		private int count = 0;
		public void run()
		{
			long delay = 1000 / 24;
			// The synchronized set uses itself as its lock, so holding it blocks addDirtyRect
			// during the iteration and the clear.
			synchronized (dirtyRects) {
				if(!dirtyRects.isEmpty())
				{	
					Iterator<Rect> itr = dirtyRects.iterator();
					while(itr.hasNext())
					{
						Rect r = itr.next();
						getSessionDrawingView().invalidate(r.left, r.top, r.right, r.bottom);
					}
					clearDirtyRects();
					count = 0;
				} 
				else if(!getPriorityRects().isEmpty()) 
				{
					Iterator<Rect> itr = getPriorityRects().iterator();
					while(itr.hasNext())
					{
						Rect r = itr.next();
						getSessionDrawingView().invalidate(r.left, r.top, r.right, r.bottom);
					}
					getPriorityRects().clear();
					getSessionDrawingView().invalidate();
					count = 0;
				} 
				else if(count++ < MAX_OVERRUN)
				{
					getSessionDrawingView().invalidate();
					getTouchPointerView().invalidate();

				} 
			}
			getHandler().postDelayed(this, delay);
		}
	};

	public final Runnable runQuickZoom = new Runnable() 
	{
		public void run() 
		{
			if(!isFinishing())
				quickZoom();
		}
	};

	/**
	 * Requests the soft keyboard; KBResultReceiver records whether it actually appeared.
	 */
	public final Runnable showKeyboard = new Runnable()
	{
		public void run()
		{
			if(!isFinishing())
				imm.showSoftInput(rdpView, 0, new KBResultReceiver(getHandler()));
		}
	};

	public final Runnable hideKeyboard = new Runnable()
	{
		public void run()
		{
			if(!isFinishing())
				imm.hideSoftInputFromWindow(rdpView.getWindowToken(), 0, new KBResultReceiver(getHandler()));
		}
	};

	/**
	 * Turns input method show and hide results into imeDetected and, in landscape, a keyboard
	 * height estimate; updateBorderPadding reads both.
	 */
	public class KBResultReceiver extends ResultReceiver
	{
		Handler mHandler;

		public KBResultReceiver(Handler handler) 
		{
			super(handler);
			mHandler = handler;
		}

		protected void onReceiveResult(int resultCode, Bundle resultData)
		{ 
			LogWrapper.i("KBResultReceiver got result code " + resultCode);
			if(resultCode == InputMethodManager.RESULT_SHOWN)
			{
				setImeDetected(true);
				// In landscape the height is 70% of the content height, plus twice the status bar
				// on phones with the status bar on, plus the menu bar on tablets. With a content
				// height of 600 and a menu bar of 48, that is 48 + 420 = 468.
				if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
				{
					int extraHeight = 0;

					if(Settings.getInstance(AbstractSessionActivity.this).statusBarEnabled() && DeviceUtils.isPhone())
					{
						extraHeight += ViewUtilities.STATUS_BAR_HEIGHT * 2.0;
					}
					if(DeviceUtils.isTablet())
					{
						extraHeight += ViewUtilities.MENU_BAR_HEIGHT;
					}
					setKBHeight((int)(extraHeight + (getSessionDrawingView().getContentHeight() * 0.7f)));
				}
				kbLame = false;
			}
			else if(resultCode == InputMethodManager.RESULT_UNCHANGED_SHOWN || resultCode == InputMethodManager.RESULT_HIDDEN)
			{
				setImeDetected(false);
			}
			super.onReceiveResult(resultCode, resultData);
		}
	};
	/**
	 * Each key row runnable is a no-op once the activity is finishing, and otherwise recomputes
	 * the paddings after the change.
	 */
	public final Runnable hideExtraKeys = new Runnable()
	{

		public void run()
		{
			if(!isFinishing())
			{
				extraKeys.setVisibility(View.GONE);
				updateBorderPadding();
			}
		}
	};

	public final Runnable showExtraKeys = new Runnable()
	{
		public void run()
		{	
			if(!isFinishing())
			{
				extraKeys.setVisibility(View.VISIBLE);
				updateBorderPadding();
			}
		}
	};
	public final Runnable showFunKeys = new Runnable()
	{
		public void run()
		{	
			if(!isFinishing())
			{
				showWindowsKeys();			
			}
		}
	};

	public final Runnable hideFunKeys = new Runnable()
	{

		public void run()
		{
			if(!isFinishing())
			{
				hideWindowsKeys();
			}
		}
	};

	public abstract Bitmap.Config getBitmapDepth();

	public abstract void handleUnicode(int key, int m);

	public abstract void handleMetaKey(int key);

	public abstract void handleScancode(int key, int m);

	public abstract void resetModKeys();

	public abstract Object getDirtyLock();

	public abstract void setDirtyLock(Object obj);

	public abstract SessionInputConnection onCreateInputConnection(SessionDrawingView view, EditorInfo outAttrs);

	/**
	 * The screen density from ViewUtilities, used as the multiplier for the 130-pixel default
	 * padding.
	 */
	public float getDScale()
	{
		return ViewUtilities.getScreenDensity();
	}

	/**
	 * @return the rdpView
	 */
	public SessionDrawingView getSessionDrawingView()
	{
		return rdpView;
	}

	/**
	 * @param rdpView the rdpView to set
	 */
	public void setRdpView(SessionDrawingView rdpView)
	{
		this.rdpView = rdpView;
	}

	/**
	 * @return the visible
	 */
	public Rect getVisible()
	{
		return visible;
	}

	/**
	 * @param visible the visible to set
	 */
	public void setVisible(Rect visible)
	{
		this.visible = visible;
	}

	/**
	 * @return the offsetX
	 */
	public int getOffsetX()
	{
		return offsetX;
	}

	/**
	 * @param offsetX the offsetX to set
	 */
	public void setOffsetX(int offsetX)
	{
		this.offsetX = offsetX;
	}

	/**
	 * @return the offsetY
	 */
	public int getOffsetY()
	{
		return offsetY;
	}

	/**
	 * @param offsetY the offsetY to set
	 */
	public void setOffsetY(int offsetY)
	{
		this.offsetY = offsetY;
	}

	/**
	 * @return the scale
	 */
	public float getScale()
	{
		return scale;
	}

	/**
	 * @param scale the scale to set
	 */
	public void setzScale(float scale)
	{
		this.scale = scale;
	}

	/**
	 * @return the inverseScale
	 */
	public float getInverseScale()
	{
		return inverseScale;
	}

	/**
	 * @param zScaleFactor the inverseScale to set
	 */
	public void setInverseScale(float zScaleFactor)
	{
		this.inverseScale = zScaleFactor;
	}
	/**
	 * @return the tapSoundOn
	 */
	public boolean isTapSoundOn()
	{
		return tapSoundOn;
	}

	/**
	 * @param tapSoundOn the tapSoundOn to set
	 */
	public void setTapSoundOn(boolean tapSoundOn)
	{
		this.tapSoundOn = tapSoundOn;
	}

	/**
	 * @return the soundManager
	 */
	public SoundManager getSoundManager()
	{
		return soundManager;
	}

	/**
	 * @param soundManager the soundManager to set
	 */
	public void setSoundManager(SoundManager soundManager)
	{
		this.soundManager = soundManager;
	}

	/**
	 * @return the imm
	 */
	public InputMethodManager getImm()
	{
		return imm;
	}

	/**
	 * @param imm the imm to set
	 */
	public void setImm(InputMethodManager imm)
	{
		this.imm = imm;
	}

	/**
	 * @return the bitmapLock
	 */
	public String getBitmapLock()
	{
		// Logs when it is called before createActivity or after dereference, and still returns
		// null.
		if(bitmapLock == null)
		{
			LogWrapper.e("No bitmap lock!");
		}
		return bitmapLock;
	}

	/**
	 * @param bitmapLock the bitmapLock to set
	 */
	public void setBitmapLock(String bitmapLock)
	{
		this.bitmapLock = bitmapLock;
	}

	/**
	 * @return the matrix
	 */
	public Matrix getMatrix()
	{
		return matrix;
	}

	/**
	 * @param matrix the matrix to set
	 */
	public void setMatrix(Matrix matrix)
	{
		// Copies the values into the existing matrix, and a null argument is ignored.
		if(matrix != null)
		{
			this.matrix.set(matrix);
		}
	}

	/**
	 * @return the bitmap
	 */
	public Bitmap getBitmap()
	{
		if(bitmap == null)
		{
			LogWrapper.e("No bitmap!");
		}
		return bitmap;
	}

	/**
	 * @param bitmap the bitmap to set
	 */
	public void setBitmap(Bitmap bitmap)
	{
		this.bitmap = bitmap;
	}

	/**
	 * @return the paint
	 */
	public Paint getPaint()
	{
		return paint;
	}

	/**
	 * @return the touchpointer
	 */
	public TouchPointerView getTouchPointerView()
	{
		// Logs whenever the pointer is missing, including the null checks made in the toolbar
		// handlers.
		if(touchPointerView == null)
		{
			LogWrapper.e("No touch pointer available!");
		}
		return touchPointerView;
	}

	/**
	 * @param touchPointerView the touchpointer to set
	 */
	public void setTouchPointerView(TouchPointerView touchPointerView)
	{
		this.touchPointerView = touchPointerView;
	}
	/**
	 * @return the imeDetected
	 */
	public boolean isImeDetected()
	{
		return imeDetected;
	}

	/**
	 * @param extraKeysVisible whether a soft input method was detected
	 */
	public void setImeDetected(boolean extraKeysVisible)
	{
		this.imeDetected = extraKeysVisible;
	}

	/**
	 * @return the sessionWidth
	 */
	public int getSessionWidth()
	{
		return sessionWidth;
	}

	/**
	 * @param sessionWidth the sessionWidth to set
	 */
	public void setSessionWidth(int sessionWidth)
	{
		this.sessionWidth = sessionWidth;
	}

	/**
	 * @return the sessionHeight
	 */
	public int getSessionHeight()
	{
		return sessionHeight;
	}

	public int gettPadding()
	{
		return tPadding;
	}

	public void settPadding(int tPadding)
	{
		this.tPadding = tPadding;
	}

	public int getbPadding()
	{
		return bPadding;
	}

	public void setbPadding(int bPadding)
	{
		this.bPadding = bPadding;
	}

	/**
	 * @param sessionHeight the sessionHeight to set
	 */
	public void setSessionHeight(int sessionHeight)
	{
		this.sessionHeight = sessionHeight;
	}

	public int getrPadding()
	{
		return rPadding;
	}

	public void setrPadding(int rPadding)
	{
		this.rPadding = rPadding;
	}

	public KeyboardView getExtraKeys()
	{
		return extraKeys;
	}

	public void setExtraKeys(KeyboardView extraKeys)
	{
		this.extraKeys = extraKeys;
	}

	public KeyboardView getWinKeyboardView()
	{
		return winKeyboardView;
	}

	public void setWinKeyboardView(KeyboardView winKeyboardView)
	{
		this.winKeyboardView = winKeyboardView;
	}

	/**
	 * Recaches the screen size on each call; if that fails it retries once, and a second failure
	 * propagates to the caller.
	 */
	public int getScreenWidth()
	{
		int w;
		try {
			ViewUtilities.cacheScreenDimensions(this);
			w = ViewUtilities.getScreenWidth(this);
		} catch (Exception e) {
			// retry once on failure
			ViewUtilities.cacheScreenDimensions(this);
			w=ViewUtilities.getScreenWidth(this);
		}
		return w;
	}

	public int getScreenHeight()
	{
		int h;
		try {
			ViewUtilities.cacheScreenDimensions(this);
			h=ViewUtilities.getScreenHeight(this);
		} catch (Exception e){
			ViewUtilities.cacheScreenDimensions(this);
			h=ViewUtilities.getScreenHeight(this);
		}
		return h;
	}

	/**
	 * Returns a constant from {@link Configuration#ORIENTATION_LANDSCAPE ORIENTATION_LANDSCAPE} or
	 * {@link Configuration#ORIENTATION_PORTRAIT ORIENTATION_PORTRAIT} or
	 * {@link Configuration#ORIENTATION_SQUARE ORIENTATION_SQUARE} depending on
	 * the current device orientation.
	 * @return orientation from Configuration.ORIENTATION
	 */
	@SuppressWarnings("unused")
	private int getOrientation() 
	{
		return
			   getResources().getConfiguration().orientation;
	}

	public SortedSet<Rect> getDirtyRects()
	{
		return dirtyRects;
	}

	/**
	 * A rectangle whose top matches one already queued is dropped by the set's comparator.
	 */
	public void addDirtyRect(Rect r)
	{
		dirtyRects.add(r);			
	}	

	public void addDirtyRect(int left, int top, int right, int bottom)
	{
		addDirtyRect(new Rect(left, top, right, bottom));
	}

	/**
	 * Inserted at the front, so updateView visits the newest priority rectangle first.
	 */
	public void addPriorityRect(Rect r)
	{
		priorityRects.add(0, r);
	}

	public ArrayList<Rect> getPriorityRects()
	{
		return priorityRects;
	}


	public void clearDirtyRects()
	{
		dirtyRects.clear();		
	}	

	/**
	 * When lastDisplayedDialog is -1, the dismiss fails and dismissDialogSafely only logs it.
	 */
	protected void dismissAnyDialog()
	{
		dismissDialogSafely(lastDisplayedDialog);
	}

	/**
	 * Dismisses and then removes the dialog, so the next showDialog for this id calls
	 * onCreateDialog again. Closing the reconnect dialog also clears the reconnecting flag.
	 * lastDisplayedDialog goes back to -1 only when both calls succeed.
	 */
	protected synchronized void dismissDialogSafely(int dialogID) 
	{
		try {
			dismissDialog(dialogID);
			removeDialog(dialogID);
			if (dialogID == RECONNECT_DIALOG) {
				setReconnecting(false);
			}
			LogWrapper.i("safely dismissed dialog " + dialogID);
			lastDisplayedDialog = -1;
		} catch (Exception e) {
			LogWrapper.e(getClass().getName() + " failed to dismiss dialog (" + dialogID +")");
		}
	}

	public void setKBHeight(int kbHeight)
	{
		this.kbHeight = kbHeight;
	}

	/**
	 * Passes the new configuration on to the drawing view when one exists.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);

		if(getSessionDrawingView() != null)
		{
			getSessionDrawingView().onConfigurationChanged(newConfig);
		}
	}
}
