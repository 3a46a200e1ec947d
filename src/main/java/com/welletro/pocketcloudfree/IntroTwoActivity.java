/*
 * Sign-in page of the intro: it takes an account name and password, stores them through
 * Crypto.encrypt in CommonDb and opens page three, which logs in with them. While a login runs,
 * setEnabled(false) shows a progress dialog and locks the form. setEnabled(true) drops that
 * dialog, logs out and unlocks the form. When page three returns 2, the login is retried through a
 * JingleFailedLoginChecker that is given this activity as its callback. The callback methods post
 * their dialog work to the main-thread handler. Result 1 from page three is passed on to page one,
 * and 0 unlocks the form again.
 */
package com.welletro.pocketcloudfree;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import com.welletro.pocketcloudfree.helper.CommonDb;
import com.welletro.pocketcloudfree.helper.LogWrapper;
import com.welletro.pocketcloudfree.jingle.JingleWrapper;
import com.welletro.pocketcloudfree.secure.Crypto;
import com.welletro.pocketcloudfree.utils.AppUtils;

public class IntroTwoActivity extends ParentActivity implements JingleLoginCallback
{
	/**
	 * The six constants below are dialog ids passed to showDialog and matched in onCreateDialog.
	 */
	private static final int GOOGLE_SERVER_ERROR = 0;
	private static final int        STATIC_BAD_PASSWORD_OR_USERNANE_DIALOG = 1;
	private static final int WHY_WE_USE_GOOGLE              = 2;
	private static final int SECOND_FACTOR_REQUIRED = 3;
	private static final int CAPTCHA_REQUIRED = 4;	
	private static final int JINGLE_CONNECTION_PROGRESS_DIALOG  = 5;
	
	/**
	 * Created in onCreate on the main thread. The login callbacks post their UI work to it.
	 */
	private Handler handler;
	
	private EditText username;
	private EditText password;
	
	private Button next;
	private Button manual_setup;
	private Button why_google;
					
	/* 
	 * Go To Intro Page Three 
	 */					
	View.OnClickListener goToIntroPageThree =new View.OnClickListener() {
		@Override
		public void onClick(View v) {		
			// Shows the progress dialog and locks the form before validating. The bad-input
			// dialog's OK undoes this through setEnabled(true).
			setEnabled(false);			
			//make sure username and password cannot be empty
			if( (username.getText()!=null) && (!username.getText().toString().trim().equals("")) &&
			(password.getText()!=null) && (!password.getText().toString().trim().equals(""))
			) {
				// Example: a name of "  User1 " with any non-blank password passes and is stored
				// as "user1". A name made only of spaces shows the bad-credentials dialog instead.
				try {
					CommonDb.setKeyValueString(getApplicationContext(), 
							"Google Username", 
							Crypto.encrypt((username.getText().toString().toLowerCase().trim())));
					CommonDb.setKeyValueString(getApplicationContext(), 
							"Google Password", 
							Crypto.encrypt((password.getText().toString())));
					// Page three reads these two keys as soon as it starts in order to log in, so
					// they must be written before it opens.
					startActivityForResult(new Intent(IntroThreeActivity.class.getName()), 1);
				} catch(Exception e) {
					LogWrapper.e("Failed to encrypt username and password.");
				}
			} else {
				// That dialog's OK unlocks the form and clears the password field.
				showDialog(STATIC_BAD_PASSWORD_OR_USERNANE_DIALOG);
			}
		}
	};
	/* 
	 * Why Google ?
	 */					
	View.OnClickListener whyGoogle =new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			showDialog(WHY_WE_USE_GOOGLE);   
		}
	};
	/* 
	 * Manual Setup
	 */					
	View.OnClickListener manualSetup =new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Manual setup skips sign-in and reports success, so page one ends the intro.
			setResult(1);  //Set for Success Result		
			finish();
		}
	};	

	
	@Override
    public void onCreate(Bundle savedInstanceState) 
	{
        super.onCreate(savedInstanceState);
        handler = new Handler();
        requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.introtwo);
				        						
		next = (Button) findViewById(R.id.next_id);
        next.setOnClickListener(goToIntroPageThree);
        
        why_google=(Button) findViewById(R.id.why_we_use_google_button_id); 
        why_google.setOnClickListener(whyGoogle);
        
        manual_setup=(Button) findViewById(R.id.manual_setup_button_id); 
        // File-browser builds hide the manual option, and free builds only change its label.
        if(AppUtils.isFileBrowserProduct()){
        	manual_setup.setVisibility(View.GONE);
        }
        if(AppUtils.isFree()){
        	manual_setup.setText(R.string.manuals_setup_using_free);
        }
        manual_setup.setOnClickListener(manualSetup);
        
        // Looked up last, but setEnabled is only reached from events after onCreate, so these are
        // set by then.
        username= (EditText) findViewById(R.id.intro_google_username_box_id);
		password = (EditText) findViewById(R.id.intro_google_password_box_id);
    }
	
	 @Override
	    public boolean onKeyDown(int keyCode, KeyEvent event) 
	    {
	    	if (keyCode == KeyEvent.KEYCODE_BACK) {
				// Back logs out only if a session is live, then blanks both stored keys and the
				// fields, so a later visit starts empty.
				if (JingleWrapper.getInstance().isLoggedIn()) {
					JingleWrapper.getInstance().logoutJingle(getApplicationContext());
				}
				CommonDb.setKeyValueString(getApplicationContext(), "Google Username",
						"");
				CommonDb.setKeyValueString(getApplicationContext(), "Google Password",
						"");
				username.setText("");
				password.setText("");
				// setEnabled(true) also drops any progress dialog. The result 0 is ignored by page
				// one, so the user stays there.
				setEnabled(true);
	    		setResult(0);  //Set for Failed Result    		
	    		finish();
	    	}    	 	 
	    	 return super.onKeyDown(keyCode, event);
	    }



	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		switch(resultCode) {
			
		// 0 comes from Back on page three or page four. setEnabled(true) unlocks the form and ends
		// the session.
		case 0: //Activity was cancelled
			setEnabled(true);
			break;

		case 1: //Move to next page
			//Next activity finished now, we need to finish this one too
			setResult(1); //Setting for the caller of this intent
    		finish();    		
      		break;
      		
		// 2 means page three saw a connection error. The form locks again and the trimmed field
		// values go through a fresh login check.
		case 2: //Try to log in again
			setEnabled(false);			
			checkJingleLogin(this.username.getText().toString().trim(), 
							  this.password.getText().toString().trim());
			break;	
			
		default:
			LogWrapper.w("Unexpected result code received : " + String.valueOf(resultCode));

		}
	}
	
	/**
	 * Starts a background check of the given credentials. Its outcome arrives later through the
	 * callback methods below, not as a return value.
	 */
	private void checkJingleLogin(String username, String password) 
	{
		// log out first so the login check starts fresh
		JingleWrapper.getInstance().logoutJingle(getApplicationContext());
		
		// The checker gets this activity, which implements the callback methods below, along with
		// the name and password.
		JingleFailedLoginChecker checker = new JingleFailedLoginChecker(this, username, password);		
		checker.start();
	}
	
	@Override
    protected  Dialog  onCreateDialog(int id)
	{
		Dialog d = null;
		// Runs the first time each dialog id is built. For the progress dialog this happens inside
		// setEnabled(false), where showDialog comes before the field updates, so the form still
		// ends locked even though logoutJingle has run.
		setEnabled(true);
		
		switch (id)
		{
			case GOOGLE_SERVER_ERROR:			
				AlertDialog.Builder errorDialog = new AlertDialog.Builder(this);
				errorDialog.setMessage(R.string.no_google_server);
				errorDialog.setIcon(AppUtils.getIcon());
				errorDialog.setCancelable(true);
				errorDialog.setPositiveButton(getResources().getText(R.string.ok),
						         new DialogInterface.OnClickListener() {
							         public void onClick(DialogInterface dialog, int whichButton) {
											IntroTwoActivity.this.setEnabled(true);
							        	 	dialog.dismiss();									           
							         }
						         });
				d=errorDialog.create();
				break;		
			// Captcha and second-factor dialogs share one shape: OK unlocks the form and sends the
			// user to a web sign-in, and Cancel only unlocks it.
			case CAPTCHA_REQUIRED:			
				AlertDialog.Builder captchaDialog = new AlertDialog.Builder(this);
				captchaDialog.setMessage(R.string.captcha_required);
				captchaDialog.setIcon(AppUtils.getIcon());
				captchaDialog.setCancelable(true);
				captchaDialog.setPositiveButton(getResources().getText(R.string.ok),
						         new DialogInterface.OnClickListener() {
							         public void onClick(DialogInterface dialog, int whichButton) {
											IntroTwoActivity.this.setEnabled(true);
							        	 	doWebLogin(); 									           
							         }
						         });
				captchaDialog.setNegativeButton(getResources().getText(R.string.cancel),
				         new DialogInterface.OnClickListener() {
					         public void onClick(DialogInterface dialog, int whichButton) {
									IntroTwoActivity.this.setEnabled(true);
					        	 	dialog.dismiss();									           
					         }
				         });
				d=captchaDialog.create();
				break;
			case SECOND_FACTOR_REQUIRED:			
				AlertDialog.Builder sfDialog = new AlertDialog.Builder(this);
				sfDialog.setMessage(R.string.twofactor_required);
				sfDialog.setIcon(AppUtils.getIcon());
				sfDialog.setCancelable(true);
				sfDialog.setPositiveButton(getResources().getText(R.string.ok),
						         new DialogInterface.OnClickListener() {
							         public void onClick(DialogInterface dialog, int whichButton) {
											IntroTwoActivity.this.setEnabled(true);											
											doWebLogin();  							            		 
							         }
						         });
				sfDialog.setNegativeButton(getResources().getText(R.string.cancel),
				         new DialogInterface.OnClickListener() {
					         public void onClick(DialogInterface dialog, int whichButton) {
									IntroTwoActivity.this.setEnabled(true);
					        	 	dialog.dismiss();									           
					         }
				         });
				d=sfDialog.create();
				break;		
			case STATIC_BAD_PASSWORD_OR_USERNANE_DIALOG:			
				AlertDialog.Builder suaDialog = new AlertDialog.Builder(this);
				suaDialog.setMessage(R.string.invalid_password_or_username);
				// Not cancelable, so OK is the only way out. It unlocks the form and clears only
				// the password.
				suaDialog.setCancelable(false);
				suaDialog.setPositiveButton(getResources().getText(R.string.ok),
						         new DialogInterface.OnClickListener() {
							         public void onClick(DialogInterface dialog, int whichButton) {
											IntroTwoActivity.this.setEnabled(true);
							        	 	dialog.dismiss();
											password.setText("");		            		 	
							         }
						         });
				d=suaDialog.create();
				break;				
			case WHY_WE_USE_GOOGLE:          
	        	d = new Dialog(this);  
	            d.requestWindowFeature(Window.FEATURE_NO_TITLE);
	            d.setContentView(R.layout.whyweusegoogle);
	            break;
	            
			case JINGLE_CONNECTION_PROGRESS_DIALOG :
				ProgressDialog spinner = new ProgressDialog(this);
		        spinner.setIndeterminate(true);
	        	// A touch outside does not close the spinner, but Back cancels it, which unlocks
	        	// the form and logs out.
	        	spinner.setCanceledOnTouchOutside(false);
	        	spinner.setCancelable(true);
	        	spinner.setOnCancelListener(new DialogInterface.OnCancelListener() {
	        		@Override
	        		public void onCancel(DialogInterface dialog) {
							IntroTwoActivity.this.setEnabled(true);
	        			JingleWrapper.getInstance().logoutJingle(getApplicationContext());
	        		}
	        	});
		        spinner.setMessage(getResources().getText(R.string.inprogress));
		        
				d = spinner;
				break;		
		
			default:
				d = super.onCreateDialog(id);
		}
		return d;
	}	
	
	protected void doWebLogin() 
	{
		// Drops the spinner before handing off to the browser.
		dismissDialogSafely(JINGLE_CONNECTION_PROGRESS_DIALOG);
		
		LogWrapper.i("sending to web browser for captcha or second");
		
		String webUri ="https://mail.google.com";			
		// ACTION_VIEW with the address as data lets the platform choose a browser or other handler
		// for it.
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setData(Uri.parse(webUri));
		startActivity(i);			

	}

	@Override
	public void onCaptchaRequired() 
	{
		// Dialog calls are posted to the handler made on the main thread, so they run there
		// whatever thread calls this method.
		handler.post(new Runnable() {	
			@Override
			public void run() {
				dismissDialogSafely(JINGLE_CONNECTION_PROGRESS_DIALOG);
				showDialog(CAPTCHA_REQUIRED);
			}
		});
		
	}

	@Override
	public void onInvalidCredentials() {
		handler.post(new Runnable() {	
			@Override
			public void run() {
				dismissDialogSafely(JINGLE_CONNECTION_PROGRESS_DIALOG);
				showDialog(STATIC_BAD_PASSWORD_OR_USERNANE_DIALOG);
			}
		});
		
	}

	@Override
	public void onValidCredentials() 
	{
		// Reads the fields at call time. The posted runnable below only drops the spinner.
		final String inUser = username.getText().toString().trim();
		final String inPass = password.getText().toString().trim();
		// Dismiss the connection progress dialog
		handler.post(new Runnable() {			
			@Override
			public void run() {
				dismissDialogSafely(JINGLE_CONNECTION_PROGRESS_DIALOG);
				
			}
		});
		try
		{
			//Persist credential
			CommonDb.setKeyValueString(getApplicationContext(), "Google Username", Crypto.encrypt(inUser));
			CommonDb.setKeyValueString(getApplicationContext(), "Google Password", Crypto.encrypt(inPass));
			startActivityForResult(new Intent(IntroThreeActivity.class.getName()), 1);			
		}
		catch(Exception e)
		{
			LogWrapper.e("crypto error");
			LogWrapper.exception(e);
		}		
	}

	@Override
	public void onConnectionFailed() 
	{
		handler.post(new Runnable() {	
			@Override
			public void run() {
				dismissDialogSafely(JINGLE_CONNECTION_PROGRESS_DIALOG);
				// A connection failure shows the same server-error dialog as an unknown error.
				showDialog(GOOGLE_SERVER_ERROR);
			}
		});
		
	}

	@Override
	public void onInvalidSecondFactor() 
	{
		handler.post(new Runnable() {	
			@Override
			public void run() {
				dismissDialogSafely(JINGLE_CONNECTION_PROGRESS_DIALOG);
				showDialog(SECOND_FACTOR_REQUIRED);					
			}
		});
		
	}

	/**
	 * The reason is not used. The user sees the same server-error dialog as for
	 * onConnectionFailed.
	 */
	@Override
	public void onUnknownError(String reason) 
	{
		handler.post(new Runnable() {	
			@Override
			public void run() {
				dismissDialogSafely(JINGLE_CONNECTION_PROGRESS_DIALOG);
				showDialog(GOOGLE_SERVER_ERROR);					
			}
		});
		
	}
	
	private void dismissDialogSafely(int dialogId) 
	{
		try 
		{
			// dismissDialog throws for an id that was never shown through showDialog. That case,
			// which comes up when no login is running, is only logged.
			dismissDialog(dialogId);
		} catch (Exception e) {
			LogWrapper.e(getClass().getName() + " failed to dismiss dialog (" + dialogId + ")");
		}
	}
	
	private void setEnabled(boolean enable) {
		// Unlocking also ends any jingle session, so each new locked attempt starts from logged
		// out.
		if (enable) {
			dismissDialogSafely(JINGLE_CONNECTION_PROGRESS_DIALOG);
			JingleWrapper.getInstance().logoutJingle(getApplicationContext());
		} else {
			// Locking shows the progress dialog first, then disables the fields and Next.
			showDialog(JINGLE_CONNECTION_PROGRESS_DIALOG);
		}
		
		// Only the two fields and Next change. The manual-setup and why buttons stay active.
		username.setEnabled(enable);
		password.setEnabled(enable);		
		next.setEnabled(enable);
	}
}
