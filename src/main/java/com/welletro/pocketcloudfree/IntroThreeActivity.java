/*
 * Waiting page of the intro: it logs in to the jingle service with the credentials page two
 * stored, then reacts to broadcasts. A connection broadcast with a failing stop code ends the page
 * with result 2, which page two takes as a prompt to retry the login. Each presence broadcast
 * starts a thread that adds up saved VNC, RDP and view connections plus discovered ones. The first
 * time that sum is positive, page four is opened on the main thread. Results from page four, or
 * Back, either disconnect and return 0 or pass 1 up the chain.
 */
package com.welletro.pocketcloudfree;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import com.welletro.pocketcloudfree.connection.ConnectionManager;
import com.welletro.pocketcloudfree.helper.CommonDb;
import com.welletro.pocketcloudfree.helper.LogWrapper;
import com.welletro.pocketcloudfree.jingle.JingleWrapper;
import com.welletro.pocketcloudfree.rdp.data.RdpDaoFactory;
import com.welletro.pocketcloudfree.secure.Crypto;
import com.welletro.pocketcloudfree.services.AutoDiscovery;
import com.welletro.pocketcloudfree.utils.AppUtils;
import com.welletro.pocketcloudfree.view.data.ViewDaoFactory;
import com.welletro.pocketcloudfree.vnc.data.VncDaoFactory;

public class IntroThreeActivity extends ParentActivity
{
	/**
	 * Dialog id for the download help dialog opened by the assistance button.
	 */
	private static final int     DOWNLOADASSISTANCE        = 1;				
	private Button               skipInstall               = null;		
	private Button               showDownloadAssistanceButton=null;
	/**
	 * Dialog id of an alert whose OK ends the page with result 2. Its title and message come from
	 * the two resource fields below and are set in onPrepareDialog.
	 */
	private final int           STATIC_MESSAGE_DIALOG = 2;
	private Handler             handler;
	private int                 messageResource = 0;
	private int                 messageTitleResource = 0;
	/**
	 * Set under lock once a positive count is seen, so later presence broadcasts do not open page
	 * four a second time.
	 */
	private boolean             goingFinish = false;
	/**
	 * Serializes the per-broadcast threads, so the counting and the goingFinish check-and-set
	 * happen for one broadcast at a time.
	 */
	private Object              lock = new Object();

	/**
	 * Both callbacks are empty. The binding only ties this page to AutoDiscovery while the page is
	 * open.
	 */
	private ServiceConnection onService = new ServiceConnection() {

		public void onServiceConnected(ComponentName className, IBinder rawBinder) {
		}

		public void onServiceDisconnected(ComponentName arg0) {
		}
	};
	
	Runnable goToCompleteSetup = new Runnable() {
		
		@Override
		public void run() {
			// Page four's result comes back to onActivityResult below.
			startActivityForResult(new Intent(IntroFourActivity.class.getName()), 1);			
		}
	};
	
	private BroadcastReceiver presenceReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			// The counts read stored data, so they run off the main thread, and each broadcast
			// gets its own thread.
			new Thread() {
				public void run() {
					// Sync access
					synchronized (lock) {

						if (goingFinish) {
							return;
						}

						int vncListSize = 0;
						int rdpListSize = 0;
						int fvListSize = 0;
						try {
							vncListSize = 
									VncDaoFactory.getDefaultDao(getApplicationContext()).getAll().size();
							rdpListSize = 
									RdpDaoFactory.getDefaultDao(getApplicationContext()).getAll().size();
							fvListSize = 
									ViewDaoFactory.getDefaultDao(getApplicationContext()).getAll().size();
							// Discovery keeps the computers it finds in the connection manager.
							int discoveredSize = ConnectionManager.getInstance(getApplicationContext())
									.getDiscoveredConnections(false).size();
							// Example: 0 VNC, 2 RDP, 0 view and 0 discovered sum to 2, so
							// goingFinish becomes true and page four is posted once.
							if (vncListSize + rdpListSize + fvListSize + discoveredSize > 0) {
								goingFinish = true;

								// Finish with success, continue to complete
								// setup page
								handler.post(goToCompleteSetup);
							}
						} catch (Exception e) {
							// A failed count is only logged and goingFinish stays false, so a
							// later broadcast tries again.
							LogWrapper.e(getClass().getName() + ":" + e.getMessage());
						}

					}
				}// end run
			}.start();
		}
	};
	
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle b = intent.getExtras();
			// Example: a stop code of 0 or -9 is ignored. Any other value, such as 5, ends the
			// page with 2, and page two then retries the login.
			int jingleCode = b.getInt(Conf.JINGLE_STOP_CODE);
			if (jingleCode != 0
					&& jingleCode != -9) {
				IntroThreeActivity.this.setResult(2);	//Jingle connection error
				finish();
			}
		}
	};
	
	/* 
	 * Skip To Connection List
	 */					
	View.OnClickListener skipToConnectionList =new View.OnClickListener() {
		@Override
		public void onClick(View v) {   
			setResult(1);  //Set for Success Result
			finish();			
		}
	};	
	
	/* 
	 * Show Download Assistance
	 */					
	View.OnClickListener showDownloadAssistance =new View.OnClickListener() {
		@Override
		public void onClick(View v) {   
			showDialog(DOWNLOADASSISTANCE);
		}
	};
	
	@Override
    public void onCreate(Bundle savedInstanceState) 
	{
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.introthree);

		// Reset here so a new instance of the page can open page four again.
		goingFinish = false;
		
        /*
         * Get Widget Ids From Xml 
         */				        						
        showDownloadAssistanceButton = (Button) findViewById(R.id.download_assistance_button_id); 
        
        showDownloadAssistanceButton.setOnClickListener(showDownloadAssistance);        

        skipInstall = (Button) findViewById(R.id.skip_install_btn);

        skipInstall.setOnClickListener(skipToConnectionList);
        // The handler is made on the main thread before the receivers are registered, so the
        // presence thread never posts to a null handler.
        handler = new Handler();
        // Flags of 0 leave out BIND_AUTO_CREATE, so this bind does not start AutoDiscovery. It
        // only attaches to a running one.
        bindService(new Intent(this, AutoDiscovery.class), onService, 0);
		registerReceiver(receiver, 
				new IntentFilter("com.welletro.pocketcloudfree.services.jingleservice.connection"));
		registerReceiver(presenceReceiver, 
				new IntentFilter("com.welletro.pocketcloudfree.services.jingleservice.presence"));
		// Login starts only after both receivers are registered, so broadcasts it causes are not
		// missed. It uses the Google account that page two stored.
		JingleWrapper.getInstance().login(getApplicationContext(),
				Crypto.decrypt(CommonDb.getKeyValueString(getApplicationContext(), "Google Username")),
				Crypto.decrypt(CommonDb.getKeyValueString(getApplicationContext(), "Google Password")));
    }

	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{ 	 
		// Both handled codes end this page with the same code, so page two sees what page four
		// reported.
		switch(resultCode) {
			
		case 0: // Disconnect and exit application
			JingleWrapper.getInstance().logoutJingle(getApplicationContext());
			stopService(new Intent(this, AutoDiscovery.class));
			setResult(0);  //Set for Failed Result			
			finish();
			break;	
			
		case 1: //Move to next page
			setResult(1);  //Set for Success Result      
			finish();
			break;	
			
		default:
			LogWrapper.w("Unexpected result code received : " + String.valueOf(resultCode));
		}	      		
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) 
    {
       	boolean result=false;
       	
    	if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back disconnects before leaving, so page two gets 0 with no live session. Returning
			// true consumes the key.
			JingleWrapper.getInstance().logoutJingle(getApplicationContext());
			stopService(new Intent(this, AutoDiscovery.class));
			setResult(0);  //Set for Failed Result			
			finish();
    		result = true;
    	}    	 	
        else
           	result = super.onKeyDown(keyCode, event);
        
    	return result;
    }
    
	@Override
	public void onDestroy() 
	{
		super.onDestroy();
		// Undoes the two registerReceiver calls and the bind made in onCreate. Leaving any of them
		// out would leak the receiver or the connection when the page closes.
		unregisterReceiver(receiver);
		unregisterReceiver(presenceReceiver);
		unbindService(onService);
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		switch(id) {
			// Managed dialogs are built once per id, so the title and message are set here before
			// every show.
			case STATIC_MESSAGE_DIALOG:			
				((AlertDialog)dialog).setTitle(messageTitleResource);
	            ((AlertDialog)dialog).setMessage(getResources().getText(messageResource));
	            break;
	        default:
	        	break;
		}
	}
	
	@Override
	protected Dialog  onCreateDialog(int id) 
	{
		Dialog d=null;
		switch(id) {
		
        case DOWNLOADASSISTANCE:          
        	d = new Dialog(this);  
            d.requestWindowFeature(Window.FEATURE_NO_TITLE);
            d.setContentView(R.layout.downloadassistance);
           	break;
           	
		case STATIC_MESSAGE_DIALOG:			
			AlertDialog.Builder suaDialog = new AlertDialog.Builder(this);
			// This empty message is replaced in onPrepareDialog before the dialog appears.
			suaDialog.setMessage("").setTitle(R.string.app_name);
			suaDialog.setIcon(AppUtils.getIcon());
			// Not cancelable, so OK is the only way out, and OK ends the page with result 2.
			suaDialog.setCancelable(false);
			suaDialog.setPositiveButton(getResources().getText(R.string.ok),
					         new DialogInterface.OnClickListener() {
						         public void onClick(DialogInterface dialog, int whichButton) {
							         dialog.dismiss();							        
							         setResult(2); 							            
							         finish();
												         
						         }
					         });
			d=suaDialog.create();
			break;				
		default:
			// Unknown ids fall through to the platform's handling.
			d = super.onCreateDialog(id);
		}
		return d;
	}	
	
}
