/*
 * Runs a remote VNC session screen: it reads the connection data from the launching intent, checks
 * the credentials, configures a VncWrapper and starts a background thread that drives the
 * connection. The wrapper calls back into gdi_data to copy pixel blocks into the shared bitmap and
 * mark them dirty. It also calls disconnected, connectionFailed or loginFailed, which pick a
 * dialog and post it to the UI handler. Touch, scroll and keyboard input are turned into button
 * masks and keysyms and sent through the same wrapper. The connectionStatus field and the
 * user-cancelled and disconnecting flags decide whether a callback starts a connection, shows an
 * error or stays quiet.
 */
package com.welletro.pocketcloudfree;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Toast;

import com.welletro.pocketcloudfree.asynctask.InitVirtualWyseChannel;
import com.welletro.pocketcloudfree.connection.ConnectionUtils;
import com.welletro.pocketcloudfree.connection.SessionInfo;
import com.welletro.pocketcloudfree.connection.types.VNCSessionInfo;
import com.welletro.pocketcloudfree.dialogs.DialogInputInterface;
import com.welletro.pocketcloudfree.dialogs.StaticMessageDialog;
import com.welletro.pocketcloudfree.dialogs.VNCCredentialsDialog;
import com.welletro.pocketcloudfree.helper.LogWrapper;
import com.welletro.pocketcloudfree.helper.ViewUtilities;
import com.welletro.pocketcloudfree.jingle.JingleWrapper;
import com.welletro.pocketcloudfree.keyboard.KeyboardUtils;
import com.welletro.pocketcloudfree.keyboard.Scancodes;
import com.welletro.pocketcloudfree.session.AbstractSessionActivity;
import com.welletro.pocketcloudfree.session.SessionConstants;
import com.welletro.pocketcloudfree.session.SessionDrawingView;
import com.welletro.pocketcloudfree.session.SessionInputConnection;
import com.welletro.pocketcloudfree.settings.Settings;
import com.welletro.pocketcloudfree.utils.AppUtils;
import com.welletro.pocketcloudfree.utils.DeviceUtils;
import com.welletro.pocketcloudfree.utils.StringUtils;
import com.welletro.pocketcloudfree.vnc.VncWrapper;
import com.welletro.pocketcloudfree.vnc.session.VncSessionInputConnection;

import java.text.DecimalFormat;

import org.json.JSONObject;

/**
 * Implements DialogInputInterface so the credentials dialog can report back through setUserInput
 * and onDialogButtonClicked.
 */
public class VncSessionActivity extends AbstractSessionActivity implements SessionConstants, Scancodes, DialogInputInterface {

	/**
	 * Connection states held in connectionStatus; connect starts only from DISCONNECTED, and
	 * gdi_data moves CONNECTING to CONNECTED when the first frame callback arrives.
	 */
	public final static int DISCONNECTED   = 0;
	public final static int CONNECTING   = 1;
	public final static int CONNECTED   = 2;

	private Canvas canvas;

	/**
	 * Dialog ids passed to showDialog and built in onCreateDialog; ids used there but not declared
	 * here, such as CONNECTION_PROGRESS_DIALOG, come from the inherited constants.
	 */
	private final int CONNECTION_FAILED_DIALOG = 11;
	private final int LOGIN_FAILED_DIALOG = 12;
	private final int MISSING_CREDENTIALS_PROMPT = 13;
	private final int DISCONNECTING_CONNECTION_PROGRESS_DIALOG = 14;
	private final int AUTHENTICATION_FAILED = 16;

	// Numeric keypad keysyms for the digits 0-9.
	static final int[] numpadKeysymValues = {
		0xFF9E,
		0xFF9C,
		0xFF99,
		0xFF9B,
		0xFF96,
		0xFF9D,
		0xFF98,
		0xFF95,
		0xFF97,
		0xFF9A
	};

	/**
	 * Action codes that processTouch understands; any other value is only logged.
	 */
	private final int PRIMARY_DOWN = 0;
	private final int PRIMARY_UP = 1;
	private final int POINTER_MOVED = 2;
	private final int SECONDARY_CLICKED = 3;
	private final int SCROLLING = 4;

	private int connectionStatus = DISCONNECTED;

	private VncWrapper vncWrapper = null;

	private boolean created = false;
	/**
	 * Stays false until the first onResume after creation, so the resume that follows onCreate
	 * does not schedule vncWrapper.resume, but every later resume does.
	 */
	private boolean resumeRepaint = false;

	/**
	 * Guards the dirty rectangle updates in gdi_data; setDirtyLock can replace it, so each
	 * synchronized block locks whatever object the field holds at that moment.
	 */
	private Object dirtyLock = new Object();

	private final Rect dirty = new Rect();

	private VNCSessionInfo sessionInfo = null;

	/**
	 * Creates the wrapper and drawing objects, then either connects at once or asks for
	 * credentials first; if createActivity fails, only the out-of-memory dialog is shown.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

		LogWrapper.d("Creating activity");
		if (!createActivity()) {
			Toast.makeText(this, R.string.error,Toast.LENGTH_LONG).show();
			LogWrapper.e("Failed to create drawing session.");
			showDialog(OUT_OF_MEMORY_DIALOG);
		} else {
			setDisconnecting(false);
			setUserCancelled(false);
			setReconnecting(false);

			// By default, set to transparent color.
			if (getBitmap() != null) {
				getBitmap().eraseColor(0);
			}

			// setLayerType exists only above API level 10; the software layer set here can later
			// be switched to hardware by the runnable posted in createDrawingObjects.
			if (Build.VERSION.SDK_INT > 10) {
				getSessionDrawingView().setLayerType(View.LAYER_TYPE_SOFTWARE, null);
			}

			getSessionDrawingView().invalidate();

			// A password is always required, and Wyse VNC sessions also need a user name; any
			// failed check or a nonzero validate result opens the credentials prompt, and
			// setUserInput later resumes through doConnect.
			String uname = this.sessionInfo.getUsername();
			String upass = this.sessionInfo.getPassword();
			boolean sessionErr = (this.sessionInfo.validate() != 0);
			boolean credErr = StringUtils.isEmpty(upass);
			if (this.sessionInfo.isWyseVNC()) {
				credErr = credErr || StringUtils.isEmpty(uname);
			}

			if (sessionErr || credErr) {
				LogWrapper.w("Invalid session or missing user name/password!");
				showDialog(MISSING_CREDENTIALS_PROMPT);
			} else {
				this.doConnect.run();
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// Re-enables wrapper graphics updates; the 33 ms delay lets the window settle before the
		// wrapper is asked to resume.
		if (this.vncWrapper != null) {
			this.vncWrapper.updateGraphics(1);
			if (this.resumeRepaint) {
				getHandler().postDelayed(new Runnable() {

					@Override
					public void run() {
						vncWrapper.resume();
					}
				}, 33);
			} else {
				this.resumeRepaint = true;
			}
		}

		setUserCancelled(false);
	}

	@Override
	public void onRestart () {
		super.onRestart();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog result = null;
		// Only one dialog is tracked at a time: the previous one is dismissed before the new id is
		// recorded, and later runnables dismiss through lastDisplayedDialog.
		dismissDialogSafely(this.lastDisplayedDialog);
		this.lastDisplayedDialog = id;

		final String ok = getResources().getString(R.string.ok);

		switch (id) {
		case CONNECTION_PROGRESS_DIALOG:
			ProgressDialog progress = new ProgressDialog(this);
			result = progress;
			progress.setMessage(getResources().getText(R.string.connecting));
			progress.setIndeterminate(true);
			progress.setCancelable(true);
			progress.setCanceledOnTouchOutside(false);
			// Cancelling the connect progress marks the session as user-cancelled first, so the
			// disconnected callback that follows returns without showing an error; the
			// isDisconnecting guard makes a second cancel a no-op.
			progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					setUserCancelled(true);
					if (!isDisconnecting()) {
						setDisconnecting(true);
						getHandler().post(stopVncProgressDialog);
						LogWrapper.i("User cancelled session while connecting.");
						vncWrapper.disconnect();
						showDialog(DISCONNECTING_CONNECTION_PROGRESS_DIALOG);
					}
				}
			});
			break;
		case CONNECTION_FAILED_DIALOG:
			final StaticMessageDialog connectionFailed = new StaticMessageDialog(this,
					R.string.connection_failed, R.string.vnc_err_connection_fail);

			connectionFailed.setButton(ok, finisher);
			// Dismissing this dialog by any means, not only its button, finishes the activity.
			connectionFailed.setOnDismissListener(dialogDismssListener);
			result = connectionFailed;
			break;
		case LOGIN_FAILED_DIALOG:
			AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
			dialogBuilder.setCancelable(false);

			// Shows the wrapper's own error text when it reports one, and the generic disconnected
			// message otherwise.
			if ((vncWrapper != null) && (vncWrapper.hasError() != 0) &&
					(vncWrapper.getError() != null)) {
				LogWrapper.i("VNC error: " + vncWrapper.getError());
				CharSequence error = vncWrapper.getError();
				dialogBuilder.setMessage(error);
			} else {
				CharSequence seq = getResources().getString(R.string.vnc_msg_session_disconnected);
				LogWrapper.i("Generic Error: " + seq);
				dialogBuilder.setMessage(seq);
			}
			dialogBuilder.setPositiveButton(ok, finisher);
			result = dialogBuilder.create();
			break;
		case MISSING_CREDENTIALS_PROMPT:
			result = new VNCCredentialsDialog(this, this);
			break;
		case DISCONNECTING_CONNECTION_PROGRESS_DIALOG:
			progress = new ProgressDialog(this);
			result = progress;
			progress.setMessage(getResources().getText(R.string.disconnecting_please_wait));
			progress.setIndeterminate(true);
			progress.setCancelable(false);
			progress.setCanceledOnTouchOutside(false);
			break;
		case AUTHENTICATION_FAILED:
			final StaticMessageDialog authFailed = new StaticMessageDialog(this,
					R.string.connection_failed, R.string.vnc_auth_failed);

			authFailed.setButton(ok, finisher);
			result = authFailed;
			break;
		case OUT_OF_MEMORY_DIALOG:
			final StaticMessageDialog outOfMemory = new StaticMessageDialog(this,
					R.string.out_of_memory_error_t, R.string.out_of_memory_error);

			outOfMemory.setButton(ok, finisher);
			result = outOfMemory;
			break;
		default:
			result = super.onCreateDialog(id);
			break;
		}
		return result;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		switch (id) {
		// The credentials dialog is refilled from sessionInfo each time it is shown, so values set
		// by setUserInput or the authFailed flag reach it.
		case MISSING_CREDENTIALS_PROMPT:
			((VNCCredentialsDialog) dialog).prepare(this.sessionInfo);
			break;
		case CONNECTION_FAILED_DIALOG:
			break;
		case LOGIN_FAILED_DIALOG:
			break;
		}
		super.onPrepareDialog(id, dialog);
	}

	@Override
	public void onPause() {
		super.onPause();

		// Stops wrapper graphics updates while the activity is not visible; onResume turns them
		// back on.
		if (this.vncWrapper != null) {
			vncWrapper.updateGraphics(0);
		}
	}

	@Override
	public void onDestroy() {
		// Tears down the VNC side before the superclass is destroyed, and clears rendering so no
		// further frames are drawn.
		finishVnc();

		this.rendering = false;

		super.onDestroy();
	}

	@Override
	public void userDisconnected() {
		// Shows the progress dialog and hides the toolbar and touch pointer at once, then
		// disconnects after one second; the cancel flags are set before disconnect so disconnected
		// stays silent.
		showDialog(DISCONNECTING_CONNECTION_PROGRESS_DIALOG);
		getHandler().post(hideToolBarLayer);
		getHandler().post(hideTP);

		getHandler().postDelayed(new Runnable() {
			@Override
			public void run() {
				setUserCancelled(true);
				setDisconnecting(true);
				disconnect();
			}
		}, 1 * 1000);
	}

	/**
	 * Order matters: pending view updates and touch pointer runnables are removed and graphics
	 * updates stopped before the connection is dropped and the GDI references are freed.
	 */
	public void finishVnc() {
		dismissDialogSafely(DISCONNECTING_CONNECTION_PROGRESS_DIALOG);
		getHandler().removeCallbacks(this.updateView);
		this.getTouchPointerView().clearTPRunnables();

		vncWrapper.updateGraphics(0);
		dereference();
		disconnect();
		freeGDIRefs();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Key state is reset only after createActivity has run, since keyboard handling depends on
		// sessionInfo and the wrapper it sets up.
		if(created) {
			resetModKeys();
			resetWinKeys();
			resetExtraKeys();
		}
	}

	@Override
	public boolean createDrawingObjects() {
		try {
			// The bitmap matches the session size exactly, at the RGB_565 depth from
			// getBitmapDepth; an OutOfMemoryError here sets outOfMemory and returns false.
			setBitmap(Bitmap.createBitmap(getSessionWidth(), getSessionHeight(), getBitmapDepth()));
			setCanvas(new Canvas(getBitmap()));

			handler.post(new Runnable() {

				@Override
				public void run() {
					if (Build.VERSION.SDK_INT > 13) {
						int maxTextureSize = ViewUtilities.getMaxTextureSize();
						// Hardware layers are used only when both sides are strictly below the
						// texture limit: for example, a 1920x1080 session with a limit of 4096
						// gets a hardware layer, while a width equal to 4096 falls back to
						// software.
						if ((getSessionWidth() < maxTextureSize) && (getSessionHeight() < maxTextureSize)) {
							getSessionDrawingView().setLayerType(View.LAYER_TYPE_HARDWARE, null);
							LogWrapper.i("Hardware Rendering Enabled, session size is " +
									(getSessionWidth() * getSessionHeight()) + " texture buffer is " + maxTextureSize);
						} else {
							LogWrapper.i("Hardware Rendering Disabled");
							getSessionDrawingView().setLayerType(View.LAYER_TYPE_SOFTWARE, null);
						}
					} else {
						LogWrapper.i("Hardware Rendering Disabled");
					}
					
					vncWrapper.updateGraphics(1);
				}
			});

		} catch (OutOfMemoryError e) {
			LogWrapper.e("Out of memory while creating session bitmap.", e);
			outOfMemory = true;
			return false;
		}

		return true;
	}

	@Override
	public boolean createActivity() {
		// The created flag makes this run once per instance; the wrapper exists before
		// super.createActivity runs, and onCreate reads sessionInfo right after this returns, so
		// getConnectionData must have filled it by then.
		if (!this.created) {
			this.created = true;
			this.vncWrapper = new VncWrapper(this);
			vncWrapper.updateGraphics(0);
			super.createActivity();
		}
		return true;
	}

	@Override
	public boolean getConnectionData() {
		setTapSoundOn(Settings.getInstance(this).tapSoundEnabled());

		// Reads the session description from the launching intent and keeps only its VNC view.
		SessionInfo tmp = ConnectionUtils.getSessionInfo(getIntent());
		this.sessionInfo = tmp.getVNCSessionInfo();

		setCurrentOS(sessionInfo.operatingSystem());
		return true;
	}

	private void setConnectionOptions() {
		int jnglPort = JingleWrapper.getCurrentPort();
		// Automatic sessions connect to the port reported by JingleWrapper and hand the host
		// details to its instance; other sessions use the configured port.
		int portInt = this.sessionInfo.automatic() ? jnglPort : this.sessionInfo.port();
		String address = this.sessionInfo.address();
		String user = this.sessionInfo.getUsername();
		String pass = this.sessionInfo.getPassword();

		setCurrentOS(sessionInfo.operatingSystem());

		if (sessionInfo.automatic()) {
			LogWrapper.d("[SESSION DEBUG] address: " + address + ", port: " + portInt);
			JingleWrapper.getInstance().setConnectionInfo(sessionInfo.fullJID(), sessionInfo.hostId(),
					sessionInfo.name(), sessionInfo.isVNC() ? 1 : 0, sessionInfo.port(),
					String.valueOf(sessionInfo.port()), AppUtils.isFree() ? 0 : 1);
		}

		// configure always receives non-null strings: a missing user name or password becomes
		// empty.
		if (pass == null) {
			pass = "";
		}

		if (user == null) {
			user = "";
		}

		LogWrapper.d("Connection information: " +
				this.sessionInfo.toString());
		LogWrapper.d("VNC username: " + user +
				", jport: " + portInt);

		vncWrapper.configure(address, portInt, user, pass);
	}

	@Override
	public void resetModKeys() {
		// Releases each modifier the keyboard manager reports as enabled. Left Win is handled per
		// operating system value: 0 sends the CTRL scancodes shown, 1 sends nothing, and any other
		// value releases through handleMetaKey.
		boolean modifierKeyUsed = false;

		if(keyboardManager.leftAltKeyEnabled()) {
			modifierKeyUsed = true;
			this.handleScancode(KeyEvent.ACTION_UP, SessionKeyMap.ALTL.getScanCode());
		}

		if(keyboardManager.leftCtrlKeyEnabled()) {
			modifierKeyUsed = true;
			this.handleScancode(KeyEvent.ACTION_UP, SessionKeyMap.CTRLL.getScanCode());
		}

		if(keyboardManager.commandKeyEnabled()) {
			modifierKeyUsed = true;
			this.handleScancode(KeyEvent.ACTION_UP, SessionKeyMap.COMMAND.getScanCode());
		}

		if(keyboardManager.leftWinKeyEnabled()) {
			modifierKeyUsed = true;
			if (this.sessionInfo.operatingSystem() == 0) {
				LogWrapper.e("go into resetModKey");
				this.handleScancode(KeyEvent.ACTION_UP, SessionKeyMap.CTRLL.getScanCode());
				this.handleScancode(KeyEvent.ACTION_DOWN, SessionKeyMap.CTRLL.getScanCode());

				this.handleScancode(KeyEvent.ACTION_UP, SessionKeyMap.CTRLL.getScanCode());
			} else if (this.sessionInfo.operatingSystem() != 1) {
				this.handleMetaKey(KeyEvent.ACTION_UP);
			}
			// NOOP for MAC
		}

		// Shift alone resets only the Win keys; the extra keys are reset when Alt, Ctrl, Command
		// or Win was enabled.
		if(keyboardManager.leftShiftKeyEnabled()) {
			this.handleScancode(KeyEvent.ACTION_UP, SessionKeyMap.SHIFTL.getScanCode());
			resetWinKeys();
		}

		if(modifierKeyUsed) {
			resetExtraKeys();
		}

	}

	@Override
	public void handleScroll(int direction, int x, int y) {
		// Press and release the wheel button mask for the scroll direction.
		vncWrapper.processTouch(direction == 1 ? 16 : 8, x, y);
		vncWrapper.processTouch(0, x, y);
	}

	@Override
	public void processTouch(int action, int x, int y, int swapMouseButtons) {
		// Button masks: 1 is the left button, 4 the right one.
		int buttonLeft;
		int buttonRight;

		// Swapping exchanges the left and right masks, so with value 1 a primary touch sends mask
		// 4 and a secondary click sends mask 1; any other value keeps the default order.
		switch(swapMouseButtons) {
		case 0:
			buttonLeft = 1;
			buttonRight = 4;
			break;
		case 1:
			buttonLeft = 4;
			buttonRight = 1;
			break;
		default:
			LogWrapper.e("swapMouseButtons value error");
			buttonLeft = 1;
			buttonRight = 4;
			break;
		}
		switch (action) {
		case PRIMARY_DOWN:
			this.vncWrapper.primaryMouseButtonDown = true;
			this.vncWrapper.processTouch(buttonLeft, x, y);
			break;
		case PRIMARY_UP:
			// Every PRIMARY_UP sends mask 0, releasing all buttons at the pointer position,
			// whether or not a press was recorded.
			if (this.vncWrapper.primaryMouseButtonDown) {
				this.vncWrapper.primaryMouseButtonDown = false;
			}
			this.vncWrapper.processTouch(0, x, y);
			break;
		// Moves drag while the primary button is down and hover otherwise, for example mask 1
		// during a drag with default buttons and mask 0 after release.
		case POINTER_MOVED:
			this.vncWrapper.processTouch(
					this.vncWrapper.primaryMouseButtonDown ? buttonLeft : 0, x, y);
			break;
		// A secondary click is a press immediately followed by a release at the same point.
		case SECONDARY_CLICKED:
			this.vncWrapper.processTouch(buttonRight, x, y);
			this.vncWrapper.processTouch(0, x, y);
			break;
		case SCROLLING:
			handleScroll(x, 0, y);
			break;
		default:
			LogWrapper.e("processTouch here?");
		}
	}

	@Override
	public void connect() {

		// Guarded by DISCONNECTED, so repeated calls while connecting or connected start no second
		// thread; reconnects skip the progress dialog.
		if (this.connectionStatus == DISCONNECTED) {

			this.connectionStatus = CONNECTING;

			if (!isReconnecting()) {
				showDialog(CONNECTION_PROGRESS_DIALOG);
			}

			setOs(this.sessionInfo.operatingSystem());
			// Runs the wrapper's connection on a thread named VNC. Once vncWrapper.connect
			// returns, the activity finishes only if the user cancelled, and freeGDIRefs runs in
			// finally whether the call returned or threw.
			Thread vncThread = new Thread(new Runnable() {
				public void run() {
					try {
						vncWrapper.cacheGDI(20 * 1000);

						LogWrapper.v("Connecting to VNC session.");
						vncWrapper.connect();

						LogWrapper.v("Disconnecting from VNC Session.");

						if (isUserCancelled()) {
							LogWrapper.i("User invoked session disconnect.");
							finish();
						}
					} catch(Exception e) {
						LogWrapper.e("Caught exception in vnc thread.", e);
					} finally {
						freeGDIRefs();
					}
				}
			}, "VNC");

			vncThread.start();

			AppUtils.incrementAppRate(getApplicationContext());
		}
	}

	public void disconnect() {
		// Only the first call after a connect reaches the wrapper; the status is reset before
		// vncWrapper.disconnect, so nested callbacks see DISCONNECTED.
		if (this.connectionStatus != DISCONNECTED) {
			this.connectionStatus = DISCONNECTED;
			vncWrapper.disconnect();
		}
	}

	public void disconnected() {
		LogWrapper.w("VNC connection failed.");
		// The progress dialog is always dismissed, but a user cancel ends here without any error
		// dialog.
		getHandler().post(stopVncProgressDialog);

		if (isUserCancelled()) {
			LogWrapper.i("The user cancelled this VNC session.");
			return;
		}

		if (this.connectionStatus != DISCONNECTED) {
			this.connectionStatus = DISCONNECTED;

			if ((vncWrapper != null) && (vncWrapper.hasError() != 0) &&
					(vncWrapper.getError() != null)) {
				LogWrapper.i("VNC error: " + vncWrapper.getError());
				// The wrapper error is sorted by lowercase substrings. An authentication message
				// that also contains the connecting-to phrase opens the authentication-failed
				// dialog; other authentication messages reopen the credentials prompt; anything
				// else shows the connection-failed dialog.
				String err = vncWrapper.getError().toLowerCase();
				if (err.contains("authentication failed") ||
						err.contains("authentication result")) {
					if (err.contains("if you are connecting to")) {
						LogWrapper.w("Connection failed - can't establish session.");
						getHandler().post(authenticationFailed);
						return;
					}

					LogWrapper.w("Connection failed - require credentials.");
					getHandler().post(badCredentials);
					return;
				}
			}

			LogWrapper.w("Connection failed - unknown error.");
			getHandler().post(showConnectionFailed);
		}
	}

	public void connectionFailed() {
		// Reports failures only when the user did not cancel; the dialog is posted to the UI
		// thread because this callback can arrive from the VNC thread.
		if (!isUserCancelled()) {
			StringBuilder error = new StringBuilder();
			error.append("VNC Connection failed. ");
			error.append("error [").append(vncWrapper.getError()).append("]");
			LogWrapper.e(error.toString());
			if (this.connectionStatus != DISCONNECTED) {
				this.connectionStatus = DISCONNECTED;
			}
			if ((vncWrapper.hasError() != 0) || (!isUserCancelled())) {
				getHandler().post(showConnectionFailed);
			}
		}
	}

	public void loginFailed() {
		LogWrapper.e("Login failed!");
		// The login-failed dialog is shown only when the wrapper holds an error and the session
		// was not cancelled; the status is reset in every case.
		if (this.connectionStatus != DISCONNECTED) {
			this.connectionStatus = DISCONNECTED;
		}
		if (((vncWrapper.hasError() != 0) && (!isUserCancelled()))) {
			getHandler().post(showLoginFailed);
		}

	}

	/**
	 * Removes any queued updateView before posting it, so only one update loop is pending at a
	 * time.
	 */
	private final Runnable startUpdateLoop = new Runnable() {
		public void run() {
			getHandler().removeCallbacks(updateView);
			getHandler().post(updateView);
		}
	};

	private final Runnable stopVncProgressDialog = new Runnable() {

		@Override
		public void run() {
			dismissDialogSafely(CONNECTION_PROGRESS_DIALOG);
		}
	};

	public void setupToolBar (){

		getHandler().post(showToolBarLayer);

		// The touch pointer is shown only on tablets or when the configuration flag is set, and
		// then only if the user setting allows it.
		if ((DeviceUtils.isTablet()||Conf.SHOW_TOUCH_POINTER) && Settings.getInstance(this).touchPointerVisibility()) {
			getHandler().post(showTP);
		}
	}

	public final void gdi_data() {
		// The first frame callback while CONNECTING completes the connection: it clears the
		// reconnect flag, dismisses the current dialog, starts the Wyse channel for automatic
		// sessions that have a remote file path, marks CONNECTED and starts rendering and the
		// update loop.
		if (this.connectionStatus == CONNECTING) {
			if (isReconnecting()) {
				setReconnecting(false);
			}
			dismissDialogSafely(lastDisplayedDialog);

			if (this.sessionInfo.automatic() && (getRemoteFilePath() != null)) {
				new InitVirtualWyseChannel(this.sessionInfo.address(),
						null, null).start();
			}

			this.connectionStatus = CONNECTED;

			this.onRenderStart();

			getHandler().post(startUpdateLoop);
		}

		// Function 1 copies a block from the wrapper's color buffer into the bitmap, using the
		// wrapper width as the row stride, at left, top with size pxwidth by height; other
		// function values change nothing.
		switch (vncWrapper.function) {
		case 1:
			synchronized (getBitmapLock()) {
				try {
					getBitmap().setPixels(getColors(), 0, vncWrapper.width,
							vncWrapper.left, vncWrapper.top, vncWrapper.pxwidth, vncWrapper.height);
				} catch (Exception e) {
					LogWrapper.exception(e);
				}
			}
			synchronized (dirtyLock) {
				try {
					// The right and bottom edges passed are one past the wrapper's values, so left
					// 0 and right 99 give an edge of 100.
					addDirtyRect(vncWrapper.left, vncWrapper.top, vncWrapper.right + 1, vncWrapper.bottom + 1);
				} catch (Exception e) {
					LogWrapper.exception(e);
				}
			}
			break;
		}
	}

	/**
	 * The wrapper's color buffer is the pixel source that gdi_data copies into the bitmap.
	 */
	@Override
	public int[] getColors() {
		return this.vncWrapper.colors;
	}

	@Override
	public Object getDirtyLock() {
		return this.dirtyLock;
	}

	@Override
	public void setColors(int[] colors) {
		try {
			this.vncWrapper.colors = colors;
		} catch (Exception e) {
			LogWrapper.exception(e);
		}
	}

	@Override
	public void setDirtyLock(Object obj) {
		try {
			this.dirtyLock = obj;
		} catch (Exception e) {
			LogWrapper.exception(e);
		}
	}

	@Override
	public void setCanvas(Canvas canvas) {
		try {
			this.canvas = canvas;
		} catch (Exception e) {
			LogWrapper.exception(e);
		}
	}

	@Override
	public Bitmap.Config getBitmapDepth() {
		return Bitmap.Config.RGB_565;
	}

	/**
	 * Press and release flags passed to vncWrapper.sendKeyEvent.
	 */
	private final int UP = 0;
	private final int DOWN = 1;
	/**
	 * Native release of the GDI references; called from the VNC thread's finally block and from
	 * finishVnc.
	 */
	public native void freeGDIRefs();

	/**
	 * Closes the dialog and the whole session activity.
	 */
	private final DialogInterface.OnClickListener finisher = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
			finish();
		}
	};

	private final DialogInterface.OnDismissListener dialogDismssListener
	= new DialogInterface.OnDismissListener() {
		@Override
		public void onDismiss(DialogInterface dialog) {
			finish();
		}
	};

	/**
	 * Input method text reaches handleUnicode and handleScancode through this VNC-specific
	 * connection.
	 */
	@Override
	public SessionInputConnection onCreateInputConnection (SessionDrawingView view, EditorInfo outAttrs) {
		return new VncSessionInputConnection(this, view, false);
	}

	// Sends Option + key to a Mac host.
	private void injectMacOptionSequence(int keysym) {
		// Each pressed modifier is also recorded as enabled in the keyboard manager, so
		// resetModKeys sends its release after the key itself.
		vncWrapper.sendKeyEvent(65511, DOWN);
		keyboardManager.setLeftAltKeyEnabled(true);
		vncWrapper.sendKeyEvent(keysym, DOWN);
		vncWrapper.sendKeyEvent(keysym, UP);
		resetModKeys();
	}

	// Sends Shift + Option + key to a Mac host.
	private void injectMacShiftOptionSequence(int keysym) {
		// Records both Shift and Alt as enabled, so resetModKeys releases Alt, then Shift, and
		// also resets the Win and extra keys.
		vncWrapper.sendKeyEvent(65505, DOWN);
		keyboardManager.setLeftShiftKeyEnabled(true);
		vncWrapper.sendKeyEvent(65511, DOWN);
		keyboardManager.setLeftAltKeyEnabled(true);
		vncWrapper.sendKeyEvent(keysym, DOWN);
		vncWrapper.sendKeyEvent(keysym, UP);
		resetModKeys();
	}

	// Maps a digit character to its numeric keypad keysym; other characters map to keypad 0.
	private int getNumpadKeysymValue(int digitChar) {
		// Works on character codes: the digit 7 arrives as 55 and selects index 7; anything
		// outside the digits selects index 0.
		int index = digitChar - 48;
		if ((index < 0) || (index > 9)) {
			index = 0;
		}
		return numpadKeysymValues[index];
	}

	// Types the character code as an Alt + numeric keypad sequence.
	private void handleWinAltSequenceFormat(int code) {
		vncWrapper.sendKeyEvent(0xFFE9, DOWN);

		// Pads the code to at least four digits: 128 becomes 0128 and 65 becomes 0065, while codes
		// above 9999 keep all five digits, and each digit is pressed and released on the keypad
		// while Alt is held.
		DecimalFormat myFormatter = new DecimalFormat("0000");
		String tmpStr = myFormatter.format(code);

		// Press & release each key in the sequence
		for (int i = 0; i < tmpStr.length(); ++i) {
			vncWrapper.sendKeyEvent(getNumpadKeysymValue(tmpStr.charAt(i)), DOWN);
			vncWrapper.sendKeyEvent(getNumpadKeysymValue(tmpStr.charAt(i)), UP);
		}

		vncWrapper.sendKeyEvent(0xFFE9, UP);
	}

	@Override
	public void handleUnicode(int action, int code) {
		LogWrapper.v("VncSessionActivity handleUnicode - action=" + action + "; code=" + code);

		boolean isWinOS = (this.sessionInfo.operatingSystem() == 0);
		boolean isMacOS = (this.sessionInfo.operatingSystem() == 1);

		if (code > 127) {
			// Characters outside ASCII are ignored on the down event.
			if (action == KeyEvent.ACTION_DOWN) {
				return;
			}

			// On Windows hosts every non-ASCII code is typed as an Alt sequence; a few code points
			// are first remapped, for example 8364 becomes 128 and is typed as 0128, while the
			// rest are typed with their own value.
			if (isWinOS) { // Windows host
				switch(code) {
				case 8364:
					code = 128;
					break;
				case 8222:
					code = 132;
					break;
				case 8230:
					code = 133;
					break;
				case 8226:
					code = 149;
					break;
				case 8482:
					code = 153;
					break;
				}

				handleWinAltSequenceFormat(code);
				return;
			} else if (isMacOS) {
				// Mac hosts get an Option or Shift+Option combination for listed codes, such as
				// 8211 sent as Option with 45 and 8212 as Shift+Option with 45; unlisted codes
				// fall through to the keysym path below.
				boolean bHandledMacCombo = true;
				switch(code) {
				case 153:
					injectMacOptionSequence(50);
					break;
				case 161:
					injectMacOptionSequence(49);
					break;
				case 162:
					injectMacOptionSequence(52);
					break;
				case 163:
					injectMacOptionSequence(51);
					break;
				case 165:
					injectMacOptionSequence(121);
					break;
				case 167:
					injectMacOptionSequence(54);
					break;
				case 169:
					injectMacOptionSequence(103);
					break;
				// Two different code points share each of these combinations.
				case 171: case 12298:
					injectMacOptionSequence(92);
					break;
				case 172:
					injectMacOptionSequence(108);
					break;
				case 174:
					injectMacOptionSequence(114);
					break;
				case 176:
					injectMacShiftOptionSequence(56);
					break;
				case 177:
					injectMacShiftOptionSequence(61);
					break;
				case 182:
					injectMacOptionSequence(55);
					break;
				case 183:
					injectMacOptionSequence(56);
					break;
				case 187: case 12299:
					injectMacShiftOptionSequence(92);
					break;
				case 191:
					injectMacShiftOptionSequence(63);
					break;
				case 247:
					injectMacOptionSequence(47);
					break;
				case 402:
					injectMacOptionSequence(102);
					break;
				case 916:
					injectMacOptionSequence(106);
					break;
				case 928:
					injectMacShiftOptionSequence(112);
					break;
				case 960:
					injectMacOptionSequence(112);
					break;
				case 8211:
					injectMacOptionSequence(45);
					break;
				case 8212:
					injectMacShiftOptionSequence(45);
					break;
				case 8222:
					injectMacShiftOptionSequence(119);
					break;
				case 8224:
					injectMacOptionSequence(116);
					break;
				case 8226:
					injectMacOptionSequence(56);
					break;
				case 8230:
					injectMacOptionSequence(59);
					break;
				case 8240:
					injectMacShiftOptionSequence(114);
					break;
				case 8364:
					injectMacShiftOptionSequence(50);
					break;
				case 8482:
					injectMacOptionSequence(50);
					break;
				case 8706:
					injectMacOptionSequence(100);
					break;
				case 8709:
					injectMacOptionSequence(111);
					break;
				case 8719:
					injectMacShiftOptionSequence(112);
					break;
				case 8721:
					injectMacOptionSequence(119);
					break;
				case 8730:
					injectMacOptionSequence(118);
					break;
				case 8734:
					injectMacOptionSequence(53);
					break;
				case 8747:
					injectMacOptionSequence(98);
					break;
				case 8776:
					injectMacOptionSequence(120);
					break;
				case 8804:
					injectMacOptionSequence(60);
					break;
				case 8805:
					injectMacOptionSequence(62);
					break;
				default:
					bHandledMacCombo = false;
					break;
				}

				if (bHandledMacCombo) {
					return;
				}
			}
		}

		// Now process as regular key events
		int x11ks = KeyboardUtils.unicodeToKeySym(code);

		// With Shift enabled, keysyms in the lowercase letter range are shifted to the uppercase
		// range, for example 97 becomes 65.
		if(keyboardManager.shiftKeyEnabled()) {
			if((x11ks >= 97) && (x11ks <= 122)) {
				x11ks -= 32;
			}
		}

		// Action value 2 sends a press and release pair; any other unknown action is only logged.
		switch(action) {
		case KeyEvent.ACTION_DOWN:
			vncWrapper.sendKeyEvent(x11ks, DOWN);
			break;
		case KeyEvent.ACTION_UP:
			vncWrapper.sendKeyEvent(x11ks, UP);
			break;
		case 2:
			vncWrapper.sendKeyEvent(x11ks, DOWN);
			vncWrapper.sendKeyEvent(x11ks, UP);
			break;
		default:
			LogWrapper.e("Invalid key event action!");
		}
	}

	@Override
	public void handleScancode(int action, int scanCode) {
		LogWrapper.v("VncSessionActivity handleScancode - action = " + action + "; scanCode = " + scanCode);

		int x11ks = 0x00;

		// Mac hosts first try the Mac-specific table; a result of 0 means no entry there, and the
		// generic table is used instead.
		boolean isMacOS = (this.sessionInfo.operatingSystem() == 1);
		if (isMacOS) {
			x11ks = SessionKeyMap.scanCodeToKeySymForMac(scanCode);
		}
		if (x11ks == 0) {
			x11ks = SessionKeyMap.scanCodeToKeySym(scanCode);
		}

		switch(action) {
		case KeyEvent.ACTION_DOWN:
			vncWrapper.sendKeyEvent(x11ks, DOWN);
			break;
		case KeyEvent.ACTION_UP:
			vncWrapper.sendKeyEvent(x11ks, UP);
			break;
		case 2:
			vncWrapper.sendKeyEvent(x11ks, DOWN);
			vncWrapper.sendKeyEvent(x11ks, UP);
			break;
		default:
			LogWrapper.e("Invalid key event action!");
		}
	}

	@Override
	public void handleMetaKey(int action) {
		LogWrapper.d("Windows key event (esc + ctrl, action: " + action);

		// Sends Ctrl before Esc with the same action for both keys.
		this.handleScancode(action, SessionKeyMap.CTRLL.getScanCode());
		this.handleScancode(action, SessionKeyMap.ESC.getScanCode());
	}

	public void setVncWrapper(VncWrapper vncWrapper) {
		this.vncWrapper = vncWrapper;
	}

	public VncWrapper getVncWrapper() {
		return this.vncWrapper;
	}

	/**
	 * Posted again after the credentials prompt; connect proceeds only while the status is
	 * DISCONNECTED, which the failure callbacks restore.
	 */
	private Runnable doConnect = new Runnable() {
		@Override
		public void run() {
			setConnectionOptions();
			dismissDialogSafely(MISSING_CREDENTIALS_PROMPT);
			connect();
		}
	};

	private final Runnable showConnectionFailed = new Runnable() {
		@Override
		public void run() {
			// Uses lastDisplayedDialog because the dialog on screen may be the progress dialog or
			// another one.
			dismissDialogSafely(lastDisplayedDialog);
			showDialog(CONNECTION_FAILED_DIALOG);
		}
	};

	private final Runnable showLoginFailed = new Runnable() {
		@Override
		public void run() {
			dismissDialogSafely(CONNECTION_PROGRESS_DIALOG);
			showDialog(LOGIN_FAILED_DIALOG);
		}
	};

	private final Runnable badCredentials = new Runnable() {
		@Override
		public void run() {
			dismissDialogSafely(CONNECTION_PROGRESS_DIALOG);
			// Marks sessionInfo so the credentials prompt can reflect the failed attempt; any
			// exception from put is ignored.
			try { sessionInfo.put("authFailed", true); } catch(Exception e) {}
			showDialog(MISSING_CREDENTIALS_PROMPT);
		}
	};

	private final Runnable authenticationFailed = new Runnable() {
		@Override
		public void run() {
			showDialog(AUTHENTICATION_FAILED);
		}
	};

	@Override
	public void setUserInput(ConnectionType type, JSONObject data) {
		// optString yields an empty string for a missing key, so the stored values are never null
		// before doConnect is posted.
		String uname = data.optString("username");
		this.sessionInfo.setUsername(uname);
		String upass = data.optString("password");
		this.sessionInfo.setPassword(upass);
		getHandler().post(this.doConnect);
	}

	@Override
	public void onDialogButtonClicked(ConnectionType type, int button) {
		// Any button ends the session; a button other than the negative one is also logged.
		if (button != DialogInterface.BUTTON_NEGATIVE) {
			LogWrapper.w("User selected wrong button?");
		}
		finish();
	}
}
