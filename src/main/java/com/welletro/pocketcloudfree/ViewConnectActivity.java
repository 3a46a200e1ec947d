/*
 * Runs a VM view connection: it caches native sessions on creation, asks native code for the
 * domains, desktops and host of the requested desktop, and then starts an RDP activity with the
 * connection data the server returns. Background threads make the blocking native calls and store
 * their results in returnValue, messageId and connectionInfo, then post Runnables to the handler
 * that read those fields on the UI thread to show dialogs or launch RDP. The sessionExit flag, set
 * when the loading dialog is cancelled, is checked after native calls so a cancelled session turns
 * into a logout. The error dialogs and cancel handlers start a ViewLogoutTask, whose completion
 * callback either finishes the activity or resumes a session.
 */
package com.welletro.pocketcloudfree;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.welletro.pocketcloudfree.connection.ConnectionUtils;
import com.welletro.pocketcloudfree.connection.fields.SessionFields;
import com.welletro.pocketcloudfree.connection.types.ViewSessionInfo;
import com.welletro.pocketcloudfree.dialogs.CredentialsDialog;
import com.welletro.pocketcloudfree.dialogs.DialogInputInterface;
import com.welletro.pocketcloudfree.dialogs.SSLCertificateDialog;
import com.welletro.pocketcloudfree.dialogs.SpinnerProgressDialog;
import com.welletro.pocketcloudfree.dialogs.StaticMessageDialog;
import com.welletro.pocketcloudfree.helper.LogWrapper;
import com.welletro.pocketcloudfree.secure.SecureActivity;
import com.welletro.pocketcloudfree.settings.Settings;
import com.welletro.pocketcloudfree.utils.StringUtils;
import com.welletro.pocketcloudfree.view.ViewLogoutTask;
import com.welletro.pocketcloudfree.view.ViewSessionListener;

import org.json.JSONException;
import org.json.JSONObject;

public class ViewConnectActivity extends SecureActivity implements DialogInputInterface, ViewSessionListener {

	// Dialog ids
	private static final int DIALOG_STOPPING = -79;
	/**
	 * Ids passed to showDialog and dismissDialogSafely; onCreateDialog builds a dialog per id and
	 * onPrepareDialog refreshes some of them each time they are shown.
	 */
	private static final int DIALOG_LOADING = 0;
	private static final int DIALOG_VIEW_DOMAIN_ERROR = 1;
	private static final int DIALOG_VIEW_DESKTOP_ERROR = 2;
	private static final int DIALOG_VIEW_HOST_ERROR = 3;
	private static final int DIALOG_STATIC_ERROR = 4;
	private static final int DIALOG_AUTHCA_PROMPT = 8;
	private static final int DIALOG_NEEDLOGIN = 9;
	private static final int DIALOG_VIEW_HOST_TUNNEL_ERROR = 20;
	private static final int DIALOG_RETURN_LOGIN = 24;
	private static final int DIALOG_VIEW_SERVER_MISSING_DATA = 28;
	private static final int DIALOG_RSA_LOGIN = 70;
	private static final int DIALOG_RSA_AUTHENTICATING = 71;
	private static final int DIALOG_RSA_RETURN_MSG = 72;
	private static final int DIALOG_RSA_NEXT_TOKEN = 73;

	// Native return codes and message ids
	private static final int SUCCESS = 0;
	/**
	 * Compared with the return value of each native call in the connection chain; when matched,
	 * the chain stops and a logout is started instead of a dialog.
	 */
	private static final int CANCEL_USER_SESSION_EXIT = -5901;
	/**
	 * Used two ways: as a native return value that ends an RSA attempt without any message, and as
	 * the messageId that getMessage maps to the password-expired text.
	 */
	private static final int CANCEL_RSA_LOGIN = 2;
	/**
	 * When getDesktops returns this value, the first connection chain shows the restart-login
	 * dialog instead of a desktop error.
	 */
	private static final int ESTOREINVALIDPASSWORD = 3;
	private static final int UNKNOWN_CERTIFICATE = -7517;
	/**
	 * Stored in messageId when getHostByName fails, so getMessage picks the connection-info error
	 * text.
	 */
	private static final int HOST_ERROR = 7;

	/**
	 * Request code for the RDP activity; onActivityResult logs out whatever code or result comes
	 * back.
	 */
	private static final int RESULT_RDP = 42;

	/**
	 * Creates the activity, caches the native sessions and starts the VM view session task.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Error strings are loaded before the layout so they exist when later failures need them.
		super.onCreate(savedInstanceState);
		otherError = getString(R.string.other_err);
		otherDNSError = getString(R.string.other_dns_err);
		noDesktopsFoundErr = getString(R.string.no_desktops_found_err);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.view_splash);
		Settings mSettings = Settings.getInstance(ViewConnectActivity.this);

		// aac is 0 when the settings accept all certificates and 1 otherwise; it is the only input
		// to cacheMocana. The view session is cached only after the mocana session succeeds, and a
		// negative result from either finishes the activity without starting the session thread.
		int aac = 1;
		if (mSettings.acceptAllCertificates())
			aac = 0;
		if (cacheMocana(aac) < 0)
		{
			LogWrapper.e("Couldn't cache mocana session!");
			showToast(R.string.error);
			finish();
		}
		else if (cacheView() < 0)
		{
			LogWrapper.e("Couldn't cache view session!");
			showToast(R.string.error);
			finish();
		}
		else
		{
			new ViewSessionTask().start();
		}
	}

	/**
	 * Any return from the RDP activity, whatever its code or result, starts a logout; this
	 * activity implements doViewLogout and onViewLogoutComplete, the listener methods the task is
	 * given.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		LogWrapper.i("RDP Session ended, exiting view session too.");
		new ViewLogoutTask(this).start();
	}

	/**
	 * Shuts down in the reverse of onCreate's caching order: the native connection is stopped and
	 * the session certificate cleared, then the view references are freed before the mocana ones.
	 */
	@Override
	public void onDestroy()
	{
		LogWrapper.i("View session exiting to connection list.");
		dismissDialogSafely(DIALOG_STOPPING);
		stopConnection();
		clearSessionCertificate();
		freeViewRefs();
		freeMocanaRefs();
		super.onDestroy();
	}

	/**
	 * Private helper to start the dialog and VM view session thread.
	 */
	private class ViewSessionTask extends Thread {

		/**
		 * Launches the VM View session
		 */
		public void run() {
			// Runs off the UI thread so certificate setup and reading the session info from the
			// intent do not block it. runSession then hands control back to the handler, because
			// startViewSession shows dialogs.
			runDialog(DIALOG_LOADING);
			LogWrapper.i("Initializing certificates.");
			initDefaultCerts();
			LogWrapper.i("Initializing view session.");
			connection = ConnectionUtils.getSessionInfo(getIntent()).getViewSessionInfo();
			runSession();
		}
	}

	/**
	 * Helper to continue on the post thread.
	 */
	private void runSession() {
		// The isFinishing check stops a session from starting if the activity began finishing
		// while the worker thread was running.
		getHandler().post(new Runnable() {
			@Override
			public void run() {
				if (!isFinishing())
				{
					startViewSession();
				}
			}
		});
	}

	/**
	 * Called when a new VM view connection is beginning.
	 *
	 * This method starts the session by validating data and launching a thread to
	 * retrieve the domain list for the provided user. Depending on the result
	 * of this call, a series of actions may occur.
	 */
	private void startViewSession()
	{
		
		// The branch order matters: a user exit wins over everything, missing host, domain or
		// desktop data is a fatal error whose OK button finishes the activity, and missing
		// username or password opens the credentials dialog. Only when all of these checks pass do
		// the native calls start on a new thread.
		String host = connection.address();
		String domain = connection.getDomain();
		String desktop = connection.getDesktop();
		String uname = connection.getUsername();
		String upass = connection.getPassword();
		boolean missingInfo = StringUtils.isEmpty(host, domain, desktop);
		boolean missingCreds = StringUtils.isEmpty(uname, upass);

		if (sessionExit)
		{
			finish();
		}
		else if (missingInfo)
		{
			StaticMessageDialog errDialog = new StaticMessageDialog(this, R.string.error, R.string.error);
			try
			{
				errDialog.setMessage(getString(R.string.view_err_data_missing));
			}
			catch (Exception e)
			{
				LogWrapper.e("Failed to result message", e);
			}
			errDialog.setButton(getString(R.string.ok), new OnClickListener() {
				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					ViewConnectActivity.this.finish();
				}});
			dismissDialogSafely(DIALOG_LOADING);
			errDialog.show();
		}
		else if (missingCreds)
		{
			showDialog(DIALOG_NEEDLOGIN);
		}
		else
		{
			// Chains three native calls, each gated on the previous result and on sessionExit.
			// getDomains must return 1, getDesktops must return SUCCESS (0), and getHostByName
			// must return SUCCESS; the resulting connection info then goes to launchRDPSession on
			// the UI thread.
			Thread t = new Thread("ViewConnectionDataGetter") {

				/**
				 * Does the actual work of getting the domains and desktops and stores the results.
				 */
				@Override
				public void run() {
					try
					{
						// acceptAllCerts only becomes true after the user accepts the certificate
						// dialog, so the first attempt always runs with checking left as
						// configured.
						if (acceptAllCerts)
						{
							LogWrapper.i("Certificate checking is DISABLED (via user).");
							setCertificateCheckingEnabled(0);
						}

						String url;
						if(connection.sslEnabled())
						{
							url = "https://";
						}
						else
						{
							url = "http://";
						}

						url += connection.address() +":"+connection.port();
						LogWrapper.i("Retreiving session info from " + url);
						returnValue = getDomains(url);
						// Each native call can block for a while, so sessionExit is checked again
						// after it returns; a cancel during the call turns into a logout rather
						// than the next step.
						if (returnValue != CANCEL_USER_SESSION_EXIT && !sessionExit)
						{
							// getDomains reports success with 1, unlike the later calls, which
							// report it with SUCCESS (0).
							if (returnValue == 1)
							{
								LogWrapper.i("Retrieved domain, proceeding.");
								String uname = connection.getUsername();
								String upass = connection.getPassword();
								String domain = connection.getDomain();
								returnValue = getDesktops(uname, upass, domain);
								if (returnValue != CANCEL_USER_SESSION_EXIT && !sessionExit)
								{
									if (returnValue == SUCCESS)
									{
										LogWrapper.i("Retrieved desktop.");
										if (acceptAllCerts)
										{
											// Certificate checking is turned off again before the
											// host lookup, in the same way as before getDomains.
											setCertificateCheckingEnabled(0);
										}
										returnValue = getHostByName(connection.getDesktop());
										if (returnValue != CANCEL_USER_SESSION_EXIT && !sessionExit)
										{
											if (returnValue == SUCCESS)
											{
												LogWrapper.i("Retreived connection info.");
												String cinfo = getConnectionInfo();
												LogWrapper.v("Connection Information received.");
												// The native result is a semicolon-separated list,
												// for example "srv:5000;user;pw;dom" becomes four
												// fields that startRDPSession maps to host:port,
												// username, password and domain.
												connectionInfo = cinfo.split(";");
												getHandler().post(launchRDPSession);
											}
											else
											{
												LogWrapper.e("View server encountered host error.");
												// messageId is set before the post so the UI-thread
												// dialog reads the intended code in getMessage.
												messageId = HOST_ERROR;
												getHandler().post(showHostError);
											}
										}
										else
										{
											LogWrapper.w("User canceled session (state: get host name)");
											new ViewLogoutTask(ViewConnectActivity.this).start();
										}
									}
									else if (returnValue == ESTOREINVALIDPASSWORD)
									{
										// The restart dialog's OK button calls startViewSession
										// again, which reruns the whole chain from getDomains.
										LogWrapper.w("Restarting view desktop operation.");
										getHandler().post(showRestartLogin);
									}
									else
									{
										LogWrapper.e("View server encountered desktop error.");
										messageId = returnValue;
										getHandler().post(showDesktopError);
									}
								}
								else
								{
									LogWrapper.w("User exited session (state: retrieving desktops)");
									new ViewLogoutTask(ViewConnectActivity.this).start();
								}
							}
							else
							{
								// For the RSA and unknown-certificate codes only a log entry is
								// written here; this branch posts no dialog and starts no logout.
								if (returnValue == CANCEL_RSA_LOGIN)
								{
									LogWrapper.w("RSA pin required!");
								}
								else if (returnValue == UNKNOWN_CERTIFICATE)
								{
									LogWrapper.w("User must accept unknown certificate!");
								}
								else
								{
									LogWrapper.e("View server encountered domain error.");
									messageId = returnValue;
									getHandler().post(showDomainError);
								}
							}
						}
						else
						{
							LogWrapper.w("User exited session (state: retrieving domains).");
							new ViewLogoutTask(ViewConnectActivity.this).start();
						}
					}
					catch (Exception e)
					{
						LogWrapper.e("Failed to get domain list!" ,e);
					}
				}
			};
			t.start();
		}
	}


	/**
	 * When not empty, this text overrides every code-based message in getMessage; setMessage is
	 * the only code that writes it.
	 */
	private String error_message = "";

	private String otherError;

	private String otherDNSError;

	private String noDesktopsFoundErr;

	/**
	 * Native result code chosen for display; getMessage maps it to a string resource, sometimes
	 * together with the dialog id.
	 */
	private int messageId;

	/**
	 * Fields split from the native connection info on a worker thread and read on the UI thread by
	 * startRDPSession and printInfo.
	 */
	private String[] connectionInfo;

	/**
	 * Set to true only by the positive button of the certificate dialog; while true, each native
	 * step first turns certificate checking off.
	 */
	private boolean acceptAllCerts = false;

	/**
	 * Reassigned each time the RSA login or next-token dialog is built, so it always refers to the
	 * box in the most recently created one.
	 */
	private EditText rsaPasscodeBox;

	private String rsaPasscode;


	int cloudId;
	int cloudType;



	private ViewSessionInfo connection;

	/**
	 * Holds the return value of each native operation.
	 */
	private int returnValue;

	private ViewSessionTask doSession = null;

	/**
	 * Written on the UI thread by cancelSessionListener and read by worker threads between native
	 * calls.
	 */
	private boolean sessionExit = false;


	/**
	 * Hides the loading spinner before asking for the RSA passcode; the same runnable is posted
	 * again when an empty passcode is submitted.
	 */
	private final Runnable rsaLoginPrompt = new Runnable()
	{

		@Override
		public void run() {
			dismissDialogSafely(DIALOG_LOADING);
			showDialog(DIALOG_RSA_LOGIN);
		}
	};

	private final Runnable rsaNextTokenPrompt = new Runnable()
	{
		@Override
		public void run() {
			showDialog(DIALOG_RSA_NEXT_TOKEN);
		}
	};


	/**
	 * A result of 1 resumes the chain at getDesktops through getConnectionDataNext. The value held
	 * in CANCEL_RSA_LOGIN ends quietly with no dialog, and any other code is shown through the RSA
	 * message dialog.
	 */
	private final Runnable rsaReturn = new Runnable()
	{
		@Override
		public void run() {
			dismissDialogSafely(DIALOG_RSA_AUTHENTICATING);
			if (ViewConnectActivity.this.returnValue == 1)
			{
				getConnectionDataNext();

			}
			else if (returnValue != CANCEL_RSA_LOGIN)
			{
				messageId = returnValue;
				showDialog(DIALOG_RSA_RETURN_MSG);
			}
		}

	};

	/**
	 * Unlike rsaReturn, every result other than 1 is shown as a message, including the value held
	 * in CANCEL_RSA_LOGIN.
	 */
	private final Runnable rsaNextTokenReturn = new Runnable(){
		@Override
		public void run() {
			dismissDialogSafely(DIALOG_RSA_AUTHENTICATING);
			if (ViewConnectActivity.this.returnValue == 1)
			{
				getConnectionDataNext();

			}
			else
			{
				messageId = returnValue;
				showDialog(DIALOG_RSA_RETURN_MSG);
			}
		}

	};

	/**
	 * Posted from worker threads so that starting the RDP activity happens on the UI thread.
	 */
	private Runnable launchRDPSession = new Runnable() {

		@Override
		public void run()
		{
			startRDPSession();
		}
	};

	/**
	 * The loading dialog is dismissed even while finishing, but the error dialog is only shown if
	 * the activity is still alive.
	 */
	private final Runnable showDomainError = new Runnable()
	{
		@Override
		public void run() {
			dismissDialogSafely(DIALOG_LOADING);
			if (!isFinishing())
			{
				showDialog(DIALOG_VIEW_DOMAIN_ERROR);
			}
		}
	};

	private final Runnable showDesktopError = new Runnable()
	{
		@Override
		public void run() {
			dismissDialogSafely(DIALOG_LOADING);
			if (!isFinishing())
			{
				showDialog(DIALOG_VIEW_DESKTOP_ERROR);
			}
		}
	};

	private final Runnable showRestartLogin = new Runnable()
	{
		@Override
		public void run() {
			dismissDialogSafely(DIALOG_LOADING);
			if (!isFinishing())
			{
				showDialog(DIALOG_RETURN_LOGIN);
			}
		}
	};

	private final Runnable showHostError = new Runnable()
	{
		@Override
		public void run() {
			dismissDialogSafely(DIALOG_LOADING);
			if (!isFinishing())
			{
				showDialog(DIALOG_VIEW_HOST_ERROR);
			}
		}
	};

	private final Runnable showMessageBox = new Runnable() {

		@Override
		public void run() {
			// Only messageId -10 is handled, by replacing the loading dialog with the certificate
			// prompt; every other value does nothing.
			switch(messageId)
			{
			case -10:
				dismissDialogSafely(DIALOG_LOADING);
				if (!isFinishing())
					showDialog(DIALOG_AUTHCA_PROMPT);
				break;
			}
		}
	};

	private final Runnable showTunnelError = new Runnable()
	{
		@Override
		public void run() {
			dismissDialogSafely(DIALOG_LOADING);
			if (!isFinishing())
				showDialog(DIALOG_VIEW_HOST_TUNNEL_ERROR);
		}
	};

	/**
	 * Handles the certificate dialog: accepting marks all certificates as accepted and restarts
	 * the whole chain from startViewSession, and refusing logs out.
	 */
	private OnClickListener clickListener = new OnClickListener() {

		public void onClick(DialogInterface dialog, int whichButton)
		{
			dialog.dismiss();
			switch (whichButton)
			{
			case DialogInterface.BUTTON_POSITIVE:
				acceptAllCerts = true;
				startViewSession();
				break;
			case DialogInterface.BUTTON_NEGATIVE:
				new ViewLogoutTask(ViewConnectActivity.this).start();
				break;
			default:
				LogWrapper.w("Failed to handle dialog button : " + whichButton);
			}
		}
	};
	
	/**
	 * Shared OK action of the error dialogs: any acknowledged error ends the session through a
	 * logout.
	 */
	private OnClickListener okListener = new OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            new ViewLogoutTask(ViewConnectActivity.this).start();
        }
    };

	/**
	 * Dismissing an error dialog by the back key logs out in the same way as pressing OK.
	 */
	private OnCancelListener cancelListener = new OnCancelListener() {

		@Override
		public void onCancel(DialogInterface dialog) {
			new ViewLogoutTask(ViewConnectActivity.this).start();
		}
	};

    /**
     * Attached to the loading dialog. Cancelling it sets sessionExit, shows the stopping dialog
     * and calls stopConnection, so that a worker blocked in a native call returns and then takes
     * its logout branch.
     */
    private OnCancelListener cancelSessionListener = new OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
            sessionExit = true;
            showDialog(DIALOG_STOPPING);
            stopConnection();
        }
    };

	/**
	 * Helper callback for passing control back to this thread after a user has
	 * confirmed a session logout.
	 */
	private final Runnable confirmViewLogout = new Runnable() {

		@Override
		public void run()
		{
			// Posted by onViewLogoutComplete after a credentials confirmation, so the session
			// restarts with the newly entered username and password.
			if (!isFinishing())
			{
				dismissDialogSafely(DIALOG_NEEDLOGIN);
				showDialog(DIALOG_LOADING);
				startViewSession();
			}
		}

	};


	/**
	 * Resumes the chain at getDesktops after a successful RSA login, using the stored credentials,
	 * then continues to getHostByName and the RDP launch as the first chain does.
	 */
	private void getConnectionDataNext()
	{
		showDialog(DIALOG_LOADING);
		new Thread("GetConnectionDataWorker") {

			@Override
			public void run() {
				if (acceptAllCerts)
				{
					setCertificateCheckingEnabled(0);
				}
				returnValue = getDesktops(connection.getUsername(), connection.getPassword(), connection.getDomain());
				// Only the result of getDesktops is checked against sessionExit here; once the
				// activity is finishing, nothing further is posted.
				if (sessionExit)
				{
					LogWrapper.w("User exited session, exiting activity.");
					new ViewLogoutTask(ViewConnectActivity.this).start();
				}
				else if (isFinishing())
				{
					LogWrapper.w("Session is exiting, might have missed a logout.");
				}
				else
				{
					// There is no restart-login branch here, so a getDesktops result of 3 goes to
					// the desktop error dialog, where getMessage maps messageId 3 to the
					// view_restart text.
					if (returnValue == SUCCESS)
					{
						returnValue = getHostByName(connection.getDesktop());
						if (returnValue == SUCCESS)
						{
							String connection_info = getConnectionInfo();
							connectionInfo = connection_info.split(";");
							getHandler().post(launchRDPSession);
						}
						else
						{
							messageId = HOST_ERROR;
							getHandler().post(showHostError);
						}
					}
					else
					{
						messageId = returnValue;
						getHandler().post(showDesktopError);
					}
				}
			}
		}.start();
	}

	/**
	 * Trims the box text into rsaPasscode and clears the box so the next prompt starts empty.
	 * Blank or whitespace-only input shows a toast and returns false, and the caller then posts
	 * the prompt again.
	 */
	private boolean rsaPasscodeEntered()
	{
		rsaPasscode = rsaPasscodeBox.getText().toString().trim();
		rsaPasscodeBox.setText("");
		if (rsaPasscode == null || rsaPasscode.equals(""))
		{
			showToast(R.string.rsa_pass_required);
			return false;
		}
		else
		{
			return true;
		}
	}

	/**
	 * Hides the soft keyboard and shows the authenticating spinner before rsaLogin runs on a
	 * worker thread; rsaReturn then dismisses the spinner on the UI thread.
	 */
	private void rsaSubmitPasscode()
	{

		InputMethodManager imm = (InputMethodManager)getSystemService(
				Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(rsaPasscodeBox.getWindowToken(), 0);
		showDialog(DIALOG_RSA_AUTHENTICATING);

		new Thread("RSAPasscodeSubmitter") {

			@Override
			public void run() {
				// Sends the username together with the passcode stored by rsaPasscodeEntered.
				returnValue = rsaLogin(connection.getUsername(), rsaPasscode);
				getHandler().post(rsaReturn );
			}
		}.start();
	}

	/**
	 * Same flow as rsaSubmitPasscode, but sends only the passcode through nextTokenLogin and
	 * reports through rsaNextTokenReturn.
	 */
	private void rsaSubmitNextToken()
	{

		InputMethodManager imm = (InputMethodManager)getSystemService(
				Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(rsaPasscodeBox.getWindowToken(), 0);
		showDialog(DIALOG_RSA_AUTHENTICATING);

		new Thread("RSANextTokenSubmitter") {

			@Override
			public void run() {
				returnValue = nextTokenLogin(rsaPasscode);
				getHandler().post(rsaNextTokenReturn);
			}
		}.start();
	}

	/**
	 * Joins connectionInfo with commas for logging, masking the third field. For example,
	 * ["h:1","u","p","d"] gives "h:1,u,****,d", and an empty array gives "".
	 */
	private String printInfo()
	{
		String info = "";
		for (int i = 0; i < connectionInfo.length; i++)
		{
			// the third field holds the password
			info += (i == 2) ? "****" : connectionInfo[i];
			if (i != connectionInfo.length -1)
			{
				info += ",";
			}
		}
		return info;
	}

	/**
	 * Checks sessionExit once more, because the user may have cancelled after the post but before
	 * this runs on the UI thread.
	 */
	private void startRDPSession()
	{
		if (sessionExit)
		{
			LogWrapper.w("Ignoring RDP session, user canceled.");
			new ViewLogoutTask(ViewConnectActivity.this).start();
		}
		else
		{
			LogWrapper.i("Starting RDP session from VM View session.");
			LogWrapper.d("Connection info: "+ printInfo());
			if(connectionInfo.length > 0)
			{
				// The first field must split into exactly two parts on ":". For example,
				// "srv:5000" sets host "srv" and port "5000", while "srv" or an IPv6-style "a:b:c"
				// goes to the missing-data dialog.
				String[] server = connectionInfo[0].split(":");
				if(server.length == 2)
				{
					connection.put(SessionFields.hostAddress, server[0]);
					connection.put(SessionFields.hostPort, server[1]);
				
					// Username, password and domain replace the stored values only when the server
					// supplied that many fields; otherwise the values from the original session
					// are kept.
					if(connectionInfo.length > 1)
						connection.setUsername(connectionInfo[1]);
					if(connectionInfo.length > 2)
						connection.setPassword(connectionInfo[2]);
					if(connectionInfo.length > 3)
						connection.put(SessionFields.domain, connectionInfo[3]);

					// The session is turned into an RDP connection with protocol value 200 and NLA
					// disabled, then passed to ConnectionUtils.getIntent.
					connection.put(SessionFields.protocol, Integer.valueOf(200));
					connection.put(SessionFields.nlaEnabled, false);
					
					LogWrapper.i("RDP Session: " + connection.toStringMin());
					Intent intent = ConnectionUtils.getIntent(connection, false);
					dismissDialogSafely(DIALOG_LOADING);
					// The result is handled in onActivityResult, which logs out of the view
					// session.
					startActivityForResult(intent, RESULT_RDP);
				}
				else
				{
					showDialog(DIALOG_VIEW_SERVER_MISSING_DATA);
				}
			}
			else
			{
				LogWrapper.w("Invalid server data returned.");
				showDialog(DIALOG_VIEW_SERVER_MISSING_DATA);
			}
		}
	}

	/**
	 * Posts to the handler so the prompt appears on the UI thread whichever thread calls this.
	 */
	public final void rsa_prompt()
	{
		getHandler().post(rsaLoginPrompt);
	}

	/**
	 * Posts the next-token prompt on the UI thread in the same way as rsa_prompt.
	 */
	public final void rsa_nexttoken()
	{
		getHandler().post(rsaNextTokenPrompt);
	}

	/**
	 * Called once per id until dismissDialogSafely removes the dialog; after that, the next
	 * showDialog builds a fresh one here.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch(id)
		{

		// ------------------------------------------------
		//  Loading Dialog
		//
		// Shown while the view session is loading.
		// ------------------------------------------------
		case DIALOG_LOADING:
			ProgressDialog pDialog = new ProgressDialog(this);
			dialog = pDialog;
			pDialog.setMessage(getString(R.string.loading_connection));
			pDialog.setIndeterminate(true);
			// The back key cancels the load, which ends the session through cancelSessionListener,
			// but touching outside the dialog does not.
			pDialog.setCancelable(true);
			pDialog.setCanceledOnTouchOutside(false);
			pDialog.setOnCancelListener(cancelSessionListener);
			break;

			// ------------------------------------------------
			//  Alert Dialog
			//
			// Used for general notifications.
			// ------------------------------------------------
		case DIALOG_VIEW_DOMAIN_ERROR:
		case DIALOG_VIEW_DESKTOP_ERROR:
		case DIALOG_VIEW_HOST_ERROR:
		case DIALOG_STATIC_ERROR:
		case DIALOG_RSA_RETURN_MSG:
			// One dialog shape serves five ids; its text is filled in onPrepareDialog from
			// messageId, so the text set here is replaced each time it is shown.
			StaticMessageDialog smDialog = new StaticMessageDialog(this,
				R.string.error, R.string.ok);
			dialog = smDialog;
			smDialog.setButton(getString(R.string.ok), this.okListener);
			smDialog.setOnCancelListener(this.cancelListener);
			break;
			// ------------------------------------------------
			//  SSL Certificate Dialog
			//
			// Used when the server's ssl cert cannot be verified.
			// ------------------------------------------------
		case DIALOG_AUTHCA_PROMPT:
			// Its buttons go to clickListener, which either restarts with all certificates
			// accepted or logs out.
			SSLCertificateDialog sslDialog = new SSLCertificateDialog(this, clickListener);
			sslDialog.setOnCancelListener(this.cancelListener);
			dialog = sslDialog;
			break;

			// ------------------------------------------------
			//  Login Credentials Dialog
			//
			// Used when the session requires credental input
			// ------------------------------------------------
		case DIALOG_NEEDLOGIN:
			// This activity is both the context and the input callback, so the dialog reports
			// through setUserInput and onDialogButtonClicked.
			dialog = new CredentialsDialog(this,
				R.string.missing_credentials,
				this.connection.getUsername(),
				this.connection.getPassword(),
				ConnectionType.VIEW, this);
			break;

			// ------------------------------------------------
			//  SSL Tunnel Error Dialog
			//
			// Shown on a view tunnel error.
			// ------------------------------------------------
		case DIALOG_VIEW_HOST_TUNNEL_ERROR:
			StaticMessageDialog errDialog = new StaticMessageDialog(this,
				R.string.error, R.string.view_tunnel_error);
			errDialog.setOnCancelListener(cancelListener);
			errDialog.setButton(getString(R.string.ok), this.okListener);
			dialog = errDialog;
			break;

			// ------------------------------------------------
			//  Terminal Stopping Dialog
			//
			// Used while the session is stopping.
			// ------------------------------------------------
		case DIALOG_STOPPING:
			dialog = new SpinnerProgressDialog(this, R.string.disconnecting_please_wait);
			break;


			// ------------------------------------------------
			//  Restart Login Dialog
			//
			// Used when the view server asks to restart the login.
			// ------------------------------------------------
		case DIALOG_RETURN_LOGIN:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			// The empty message is replaced by getMessage in onPrepareDialog. OK reruns
			// startViewSession directly without logging out, while Cancel logs out.
			builder.setMessage("")
			.setCancelable(false);
			builder.setPositiveButton(getString(R.string.ok),
				new DialogInterface.OnClickListener() {
				 	@Override
					public void onClick(final DialogInterface dialog, final int id) {
				 		startViewSession();
					}
				});
			builder.setNegativeButton(getString(R.string.cancel), this.okListener);
			dialog = builder.create();
			break;


			// ------------------------------------------------
			//  Invalid Server Data Dialog
			//
			// Used when server respondse is invalid
			// ------------------------------------------------
		case DIALOG_VIEW_SERVER_MISSING_DATA:
			StaticMessageDialog msd = new StaticMessageDialog(this,
				R.string.error, R.string.view_server_missing_data);
			msd.setButton(getString(R.string.ok), this.okListener);
			msd.setOnCancelListener(cancelListener);
			dialog = msd;
			break;

			// ---------------------------------------------------
			// RSA Login Dialog
			//
			// Used when RSA pin is required
			// ---------------------------------------------------
		case DIALOG_RSA_LOGIN:
			LinearLayout.LayoutParams msg = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			msg.gravity = Gravity.CENTER_HORIZONTAL;

            // The passcode box is looked up in the inflated layout and stored in the field that
            // rsaPasscodeEntered and the submit methods read.
            final View rsaLogin =
				LayoutInflater.from(this).inflate(R.layout.rsa_prompt, null);
			FrameLayout rsaPromptLayout = new FrameLayout(this);
			rsaPromptLayout.addView(rsaLogin, new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
			rsaPasscodeBox = (EditText) rsaLogin
				.findViewById(R.id.rsa_passcode_box);

			AlertDialog.Builder ab = new AlertDialog.Builder(this);

			ab.setView(rsaPromptLayout);

			// Not cancelable, so the prompt can only be left through OK or Cancel.
			ab.setCancelable(false);
			ab.setPositiveButton(getResources().getText(R.string.ok),
				new DialogInterface.OnClickListener() {

				    @Override
					public void onClick(final DialogInterface dialog,
						final int whichButton) {
					// An empty passcode posts rsaLoginPrompt, which reopens the prompt after this
					// click has dismissed it.
					if (rsaPasscodeEntered())
					{
						rsaSubmitPasscode();
					}
					else
					{
				    	getHandler().post(rsaLoginPrompt );
					}

				}
				}).setNegativeButton(R.string.cancel,
					new DialogInterface.OnClickListener() {
				    public void onClick(final DialogInterface d,
						final int id) {
						// Declining the RSA prompt ends the view session.
						new ViewLogoutTask(ViewConnectActivity.this).start();
					}
				});

			dialog = ab.create();
			break;

			// -------------------------------------------
			// RSA Authentication Dialog
			//
			// Shown while RSA authentication is ocurring
			// -------------------------------------------
		case DIALOG_RSA_AUTHENTICATING:

			ProgressDialog rsaPd = new ProgressDialog(this);
			dialog = rsaPd;
			rsaPd.setMessage(getResources().getText(
					R.string.rsa_authenticating));
			rsaPd.setIndeterminate(true);
			// Not cancelable, so it stays up until rsaReturn or rsaNextTokenReturn dismisses it.
			rsaPd.setCancelable(false);

			break;
		case DIALOG_RSA_NEXT_TOKEN:

			LinearLayout.LayoutParams rsaMsg = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			rsaMsg.gravity = Gravity.CENTER_HORIZONTAL;

            final View rsaContents =
				LayoutInflater.from(this).inflate(R.layout.rsa_nexttoken, null);
			FrameLayout rsaTokenLayout = new FrameLayout(this);
			rsaTokenLayout.addView(rsaContents, new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
			rsaPasscodeBox = (EditText) rsaContents
				.findViewById(R.id.rsa_passcode_box);

			AlertDialog.Builder ndb = new AlertDialog.Builder(this);

			ndb.setView(rsaTokenLayout);

			ndb.setCancelable(false);
			ndb.setPositiveButton(getResources().getText(R.string.ok),
				new DialogInterface.OnClickListener() {

				    @Override
					public void onClick(final DialogInterface dialog,
						final int whichButton) {
					// Same retry rule as the login prompt: an empty passcode reopens the
					// next-token prompt.
					if (rsaPasscodeEntered())
					{
						rsaSubmitNextToken();
					}
					else
					{
				    	getHandler().post(rsaNextTokenPrompt );
					}

				}
				}).setNegativeButton(R.string.cancel,
					new DialogInterface.OnClickListener() {
				    // Cancel here only closes the prompt; it neither logs out nor starts another
				    // native call.
				    public void onClick(final DialogInterface d,
						final int id) {
					}
				});

			dialog = ndb.create();
			break;
		default:
			// Unknown ids fall back to the platform, which returns null.
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		switch(id)
		{
		// Runs on every showDialog, so a cached dialog is refreshed with the current messageId,
		// certificate or credentials instead of showing stale data.
		case DIALOG_VIEW_DOMAIN_ERROR:
		case DIALOG_VIEW_DESKTOP_ERROR:
		case DIALOG_VIEW_HOST_ERROR:
		case DIALOG_STATIC_ERROR:
		case DIALOG_RETURN_LOGIN:
		case DIALOG_RSA_RETURN_MSG:
			((AlertDialog) dialog).setMessage(getMessage(id));
			break;
		// Fills the certificate dialog with the current certificate before it is shown.
		case DIALOG_AUTHCA_PROMPT:
			((SSLCertificateDialog) dialog).prepare(getCertificate());
			break;
		// Refills the credentials dialog with the stored username and password each time it opens.
		case DIALOG_NEEDLOGIN:
			((CredentialsDialog) dialog).refresh(connection.getUsername(), connection.getPassword());
			break;
		default:
			break;
		}
	}

	/**
	 * Maps messageId to a string resource, falling back on the dialog id for codes it does not
	 * list. For example, messageId -1 gives the desktop text in the desktop dialog and the domains
	 * text elsewhere, and messageId 99 in DIALOG_VIEW_HOST_ERROR gives view_err_connection_info.
	 */
	private String getMessage(int dialog)
	{
		int res = R.string.err_unknown;
		switch(messageId)
		{
		case -7:
			res = R.string.no_network;
			break;
		case -1:
			if (dialog == DIALOG_VIEW_DESKTOP_ERROR)
			{
				res = R.string.view_err_get_desktop;
				break;
			}
			res = R.string.view_err_get_domains;
			break;
		case 0:
			res = R.string.view_auth_failed;
			break;
		case 1:
			res = R.string.view_login_failed;
			break;
		case 2:
			res = R.string.view_pass_expired;
			break;
		case 3:
			res = R.string.view_restart;
			break;
		case 6:
			res = R.string.rsa_access_denied;
			break;
		case HOST_ERROR:
			res = R.string.view_err_connection_info;
			break;
		case 8:
			res = R.string.view_err_data_missing;
			break;
		case 16:
			res = R.string.view_license_expired;
			break;
		// For codes with no case of their own, only the four dialog ids listed below change res;
		// any other id keeps err_unknown.
		default:
			switch (dialog)
			{
			case DIALOG_VIEW_DOMAIN_ERROR:
				res = R.string.view_err_get_domains;
				break;
			case DIALOG_VIEW_DESKTOP_ERROR:
				res = R.string.view_err_get_desktop;
				break;
			case DIALOG_VIEW_HOST_ERROR:
				res = R.string.view_err_connection_info;
				break;
			case DIALOG_RSA_RETURN_MSG:
				res = R.string.rsa_access_denied;
				break;
			}
			break;
		}
		String error_message;
		// A stored error_message takes priority over res. If getString throws, the literal
		// fallback text is returned.
		if (!StringUtils.isEmpty(this.error_message))
		{
			error_message = this.error_message;
		}
		else
		{
			error_message = "uknown error!";
			try
			{
				error_message = getString(res);
			}
			catch (Exception e) {}
		}
		return error_message;
	}

	/**
	 * Posts the tunnel error so it can be raised from a non-UI thread.
	 */
	private void showTunnelError()
	{
		getHandler().post(showTunnelError);
	}

	/**
	 * Empty input leaves any earlier message in place. Line breaks become spaces, so "a\r\nb" is
	 * stored as "a  b".
	 */
	private void setMessage(String message)
	{
		if (!StringUtils.isEmpty(message))
		{
			this.error_message = message.replace("\n", " ").replace("\r", " ");
		}
	}

	/**
	 * removeDialog drops the cached instance so the next showDialog rebuilds it through
	 * onCreateDialog. Dismissing an id that was never shown throws, and that exception is only
	 * logged, so callers can dismiss without tracking which dialogs are open.
	 */
	private void dismissDialogSafely(int id)
	{
		try
		{
			dismissDialog(id);
			removeDialog(id);
		}
		catch (Exception e)
		{
			LogWrapper.e(this.getClass().getName() + " failed to dismiss dialog ("+id+")");
		}
	}

	/**
	 * Receives the credentials dialog input. If parsing fails, the fields not yet read stay null
	 * and are still written to the connection.
	 */
	@Override
	public void setUserInput(ConnectionType type,
			JSONObject data) {
		String username = null;
		String password = null;
		try {
			username = data.getString("username");
			password = data.getString("password");
			LogWrapper.d("Setting username: " + username);
			LogWrapper.d("Setting password.");
		} catch (JSONException e) {
			LogWrapper.e("Failed to parse user input for view dialog.", e);
		}
		this.connection.setUsername(username);
		this.connection.setPassword(password);
	}

	@Override
	public void onDialogButtonClicked(ConnectionType type, int button) {
		switch (button)
		{
		case DialogInterface.BUTTON_POSITIVE:
			// Positive means new credentials were entered: logging out first and then running
			// confirmViewLogout restarts the chain with them.
			new ViewLogoutTask(this, confirmViewLogout).start();
			break;
		case DialogInterface.BUTTON_NEGATIVE:
		default:
			new ViewLogoutTask(this).start();
		}
	}


	/**
	 * Listener callback that performs the native logout for ViewLogoutTask.
	 */
	@Override
	public void doViewLogout() {
		LogWrapper.i("Logging out of the view session.");
		viewLogout();
	}

	/**
	 * A null runnable ends the activity; otherwise the runnable is posted so it continues on the
	 * UI thread.
	 */
	@Override
	public void onViewLogoutComplete(Runnable onLogoutComplete)
	{
		if (onLogoutComplete == null)
		{
			LogWrapper.i("View logged out, exiting activity.");
			finish();
		}
		else
		{
			LogWrapper.d("View logged out, continuing with new session.");
			getHandler().post(onLogoutComplete);
		}
	}
	
	/**
	 * Native entry points; the int results are the codes compared in the connection chains, and
	 * these calls are made from worker threads.
	 */
	public native int cacheView();
	
	public native void freeViewRefs();
	
	public native int getDomains(String url);
	
	public native int getDesktops(String uname, String upass, String domain);
	
	public native int getHostByName(String name);
	
	public native String getConnectionInfo();
	
	public native int rsaLogin(String uname, String passcode);
	
	public native int nextTokenLogin(String passcode);
	
	public native int stopConnection();
	
	public native void storeSessionCertificate();
	
	public native void viewLogout();
}
