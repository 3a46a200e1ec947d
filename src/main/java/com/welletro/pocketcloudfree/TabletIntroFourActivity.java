/*
 * Setup wizard page that logs in to the Jingle service with the stored Google credentials and
 * waits for its broadcasts. A connection broadcast can end the page with RESULT_ERROR. Each
 * presence broadcast recounts saved and discovered connections and, once any exist, fades out the
 * progress views and shows a completion screen. Receivers and the AutoDiscovery binding are set up
 * in onCreate, released in onPause and set up again on the next onResume; the skip or next button
 * returns RESULT_FIRST_USER, and Back logs out and returns RESULT_CANCELED.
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
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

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

public class TabletIntroFourActivity extends ParentActivity {
	
	/**
	 * Dialog ids local to this page; 1 and 2 do not clash with the 1000, 1001 and -1 ids that
	 * ParentActivity handles.
	 */
	private static final int DOWNLOADASSISTANCE = 1;
	private final int STATIC_MESSAGE_DIALOG = 2;
	
	/**
	 * String resource ids copied from the latest connection broadcast and applied by
	 * onPrepareDialog; 0 until one arrives.
	 */
	private int messageResource = 0;
	private int messageTitleResource = 0;
	
	private Handler handler;
	/**
	 * True only between onPause and the next onResume, so the onResume that follows onCreate does
	 * not register the receivers a second time.
	 */
	private boolean receiversReleased = false;
	private volatile Object lock = new Object();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    // Window features must be requested before setContentView.
	    this.requestWindowFeature(Window.FEATURE_NO_TITLE);
	    this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
	                              WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		setContentView(R.layout.tablet_introfour);
		
		// Receivers are registered before login starts, so broadcasts sent once it is under way
		// find them in place.
		registerServices();
        
        handler = new Handler();
        // Logs in with the Google account that page three stored.
        JingleWrapper.getInstance().login(getApplicationContext(),
                Crypto.decrypt(CommonDb.getKeyValueString(getApplicationContext(), "Google Username")),
                Crypto.decrypt(CommonDb.getKeyValueString(getApplicationContext(), "Google Password")));
		        
        // One 500 ms fade from transparent to opaque, shared by the progress text and wheel;
        // startNow begins it for both.
        final AlphaAnimation fadeIn1 = new AlphaAnimation(0.0f , 1.0f ) ;
        fadeIn1.setDuration(500);
        fadeIn1.setRepeatCount(0);

        Button skipButton = (Button) this.findViewById(R.id.skip_install_btn);
        skipButton.setOnClickListener(proceedToConnectionList);
		
        TextView progressText = (TextView) this.findViewById(R.id.autodiscovery_progress_text);
        progressText.setAnimation(fadeIn1);
        
        ProgressBar bar = (ProgressBar) this.findViewById(R.id.autodiscovery_progress_wheel);
		bar.setAnimation(fadeIn1);
		
		fadeIn1.startNow();
	}

	private ServiceConnection onService = new ServiceConnection() {
		public void onServiceConnected(ComponentName className,IBinder rawBinder) {}                   
        public void onServiceDisconnected(ComponentName className) {}
    };
	
    private BroadcastReceiver presenceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            LogWrapper.v("presence received");
            synchronized (lock) {
            	try{
                    // The count spans the three stores and discovery. Any exception is logged and
                    // the completion animation is skipped.
                    int connEntriesNumber = 0;

                	connEntriesNumber += VncDaoFactory.getDefaultDao(getApplicationContext()).getAll().size();
                	
                	connEntriesNumber += RdpDaoFactory.getDefaultDao(getApplicationContext()).getAll().size();
                	
                	connEntriesNumber += ViewDaoFactory.getDefaultDao(getApplicationContext()).getAll().size();
                	// Discovery keeps the computers it finds in the connection manager.
                	connEntriesNumber += ConnectionManager.getInstance(getApplicationContext()).getDiscoveredConnections(false).size();
                	
                    // For example, no saved entries and one discovered computer give 1, which
                    // plays the completion animation; each later presence broadcast with a nonzero
                    // count plays it again.
                    if (connEntriesNumber > 0) {
                        playSetupComplete();
                    }
                }catch (Exception e) {
                    LogWrapper.e(this.getClass().getName() + ":" + e.getMessage());
                }
            }
            
        }
    };
    
    /**
     * Receivers are released before super.onPause, and the flag tells onResume to set them up
     * again.
     */
    public void onPause() {
		unregisterServices();
		receiversReleased = true;
    	super.onPause();
    }
    
    public void onResume() {
    	super.onResume();
    	if (receiversReleased) {
    		receiversReleased = false;
    		registerServices();
    	}
    }
    
    public void onDestroy() {
    	super.onDestroy();
    }
    
    private void registerServices() {
		this.bindService(new Intent(this, AutoDiscovery.class), onService, 0);
        registerReceiver(receiver, new IntentFilter("com.welletro.pocketcloudfree.services.jingleservice.connection"));
        registerReceiver(presenceReceiver, new IntentFilter("com.welletro.pocketcloudfree.services.jingleservice.presence"));
    }
    
    private void unregisterServices() {
		// Unregistering a receiver that is not registered throws IllegalArgumentException, a
		// RuntimeException that is caught here. This happens when Back has already released them
		// and onPause then runs. A throw at one call skips the calls after it.
		try {
			unregisterReceiver(receiver);
			unregisterReceiver(presenceReceiver);
			unbindService(onService);
		} catch (RuntimeException e) {
			LogWrapper.w("Service not yet registered.");
		}
    }
    
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
	    	// The title and message ids are stored for STATIC_MESSAGE_DIALOG before the stop code
	    	// is examined; a missing extra gives 0.
	    	messageResource = intent.getIntExtra(Conf.EXTRA_JINGLE_ERR_MESSAGE, 0);
	    	messageTitleResource = intent.getIntExtra(Conf.EXTRA_JINGLE_ERR_TITLE, 0);
	    	
            final int rc = intent.getExtras().getInt(Conf.JINGLE_STOP_CODE);
	    	
	    	// every stop code other than 0 and -9 ends the activity with an error
	    	switch(rc) {
	    	case 0:
	    		break;
	    	case -9:
	    		break;
	    	default:
	    		TabletIntroFourActivity.this.setResult(RESULT_ERROR);
	    		finish();
	    		break;
	    	}
	    }
	};
	
	View.OnClickListener proceedToConnectionList = new View.OnClickListener() {
        public void onClick(View v) {
    		goToConnectionList();
        }
    };
	
    /**
     * Returns RESULT_FIRST_USER both when setup is skipped and when next is pressed on the
     * completion screen, since both go through the same button.
     */
    private synchronized void goToConnectionList() {
    	setResult(RESULT_FIRST_USER);
		finish();
    }
    
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // Back releases the receivers and binding, logs out of Jingle if a session exists, and
	    // returns RESULT_CANCELED before the key is passed on to the superclass.
	    if (keyCode == KeyEvent.KEYCODE_BACK){
	    	unregisterServices();
	    	if(JingleWrapper.getInstance().isLoggedIn()) {
	    		JingleWrapper.getInstance().logoutJingle(getApplicationContext());
	    	}
	    	setResult(RESULT_CANCELED);
	    	finish();
	    }
	    return super.onKeyDown(keyCode, event);
	    
	}
	
	View.OnClickListener showDownloadAssistance = new View.OnClickListener() {
        public void onClick(View v) {
    		showDialog(DOWNLOADASSISTANCE);
        }
    };
	
	/**
	 * Runs each time the dialog is shown, so the placeholder title and empty message from
	 * onCreateDialog are replaced with the ids from the latest broadcast.
	 */
	protected void onPrepareDialog(int id, Dialog dialog) {
	    switch(id) {
	    	case STATIC_MESSAGE_DIALOG:
		    	((AlertDialog)dialog).setTitle(messageTitleResource);
		    	((AlertDialog)dialog).setMessage(this.getResources().getText(messageResource));
		    	break;
		    default:
		    	break;
	    }
	}

    @Override
    protected Dialog onCreateDialog(int id) {

        Dialog d;
        switch (id) {
            case DOWNLOADASSISTANCE:
            	d = new Dialog(this);
        		d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        		d.setContentView(R.layout.downloadassistance);
                break;

            case STATIC_MESSAGE_DIALOG:
            	AlertDialog.Builder staticBuilder = new AlertDialog.Builder(this);
                staticBuilder.setMessage("")
                       .setTitle(R.string.app_name);
                staticBuilder.setIcon(AppUtils.getIcon());
                // Not cancelable, so the page can only be left through OK, which returns
                // RESULT_ERROR.
                staticBuilder.setCancelable(false);
                staticBuilder.setPositiveButton(this.getResources().getText(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton){
                    	dialog.dismiss();
                    	TabletIntroFourActivity.this.setResult(RESULT_ERROR);
                    	TabletIntroFourActivity.this.finish();
                    } 
                });
                d = staticBuilder.create();
                break;
            default:
            	// Other ids fall through to ParentActivity, which builds the license, about and
            	// update dialogs.
            	d = super.onCreateDialog(id);
                break;
        }
        return d;
    }
    
    
    /**
     * onAnimationStart hides the wheel at once. onAnimationEnd hides the download URL and progress
     * text, shows the completion icon and success title, and relabels the skip button as next,
     * which still calls goToConnectionList.
     */
    Animation.AnimationListener transitionToCongratsScreen = new Animation.AnimationListener() {
        public void onAnimationEnd(Animation animation) {
        	TextView downloadUrlText = (TextView) findViewById(R.id.wizard_instructions_download_url);
        	downloadUrlText.setVisibility(View.INVISIBLE);
        	
        	TextView progressText = (TextView) findViewById(R.id.autodiscovery_progress_text);
        	progressText.setVisibility(View.INVISIBLE);
        	
        	ImageView completeIcon = (ImageView) findViewById(R.id.wizard_icon_complete);
        	completeIcon.setVisibility(View.VISIBLE);
        	
        	TextView titleText = (TextView) findViewById(R.id.wizard_instructions_title);
        	titleText.setText(R.string.tablet_setup_success);
        	
        	titleText.setVisibility(View.VISIBLE);
        	
        	Button skipButton = (Button) findViewById(R.id.skip_install_btn);
        	skipButton.setText(R.string.next);
        	skipButton.setVisibility(View.VISIBLE);
        }

        public void onAnimationStart(Animation animation) {
        	ProgressBar progressWheel = (ProgressBar) findViewById(R.id.autodiscovery_progress_wheel);
        	progressWheel.setVisibility(View.INVISIBLE);
        }

        public void onAnimationRepeat(Animation animation) {
        }
    };
    
    private void playSetupComplete() {
    	// stop wheel animation
    	TextView progressText = (TextView) findViewById(R.id.autodiscovery_progress_text);
    	progressText.clearAnimation();
    	
    	ProgressBar progressWheel = (ProgressBar) findViewById(R.id.autodiscovery_progress_wheel);
    	progressWheel.clearAnimation();
    	
    	// animate elements fading out
    	final AlphaAnimation fadeOut =
            new AlphaAnimation(1, 0);
        // A single 250 ms fade from opaque to transparent is attached to four views and started
        // for all of them by startNow; its listener swaps in the completion screen.
        fadeOut.setDuration(250);
        fadeOut.setRepeatCount(0);
        fadeOut.setAnimationListener(transitionToCongratsScreen);

        ((TextView)findViewById(R.id.autodiscovery_progress_text)).setAnimation(fadeOut);      
        ((TextView)findViewById(R.id.wizard_instructions_download_url)).setAnimation(fadeOut);
        ((Button)findViewById(R.id.skip_install_btn)).setAnimation(fadeOut);
        ((ImageView)findViewById(R.id.dude_id)).setAnimation(fadeOut);
        
        fadeOut.startNow();
    }
}
