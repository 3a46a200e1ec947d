/*
 * Google sign-in page of the intro. The typed username and password are encrypted with Crypto and
 * stored in CommonDb under fixed keys, and then TabletIntroFourActivity is opened for a result. A
 * result of 2 from there starts a JingleFailedLoginChecker that is given this activity. The
 * JingleLoginCallback methods below report the outcome by replacing the progress dialog with an
 * error dialog, or on success by storing the credentials again and reopening page four. setEnabled
 * ties the input fields to the progress dialog and to Jingle logout, and the dialog ids select
 * what onCreateDialog builds.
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

public class TabletIntroThreeActivity extends ParentActivity implements JingleLoginCallback {
	/**
	 * Managed dialog ids for showDialog and dismissDialog; each value selects one case in
	 * onCreateDialog.
	 */
	private static final int CAPTCHA_REQUIRED = 4;
	private static final int SECOND_FACTOR_REQUIRED = 5;
	private static final int GOOGLE_SERVER_ERROR = 3;
	private static final int STATIC_BAD_PASSWORD_OR_USERNANE_DIALOG = 1;
	private static final int WHY_GOOGLE = 2;
	private static final int JINGLE_CONNECTION_PROGRESS_DIALOG = 6;
    private EditText username;
    private EditText password;
    private Button next;
    private Button why_google;

	/**
	 * Created in onCreate on the UI thread, so runnables posted to it from the login callbacks run
	 * on that thread, where dialogs can be shown.
	 */
	private Handler handler;
    
	public void onCreate(Bundle aState) 
	{
		super.onCreate(aState);

	    handler = new Handler();
	    
	    requestWindowFeature(Window.FEATURE_NO_TITLE);

	    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.tablet_introthree);
		
		username = (EditText)findViewById(R.id.intro_google_username_box_id);
		password = (EditText)findViewById(R.id.intro_google_password_box_id);
		next = (Button)findViewById(R.id.next_id);
		next.setOnClickListener(goToIntroPageFour);
		why_google = (Button)findViewById(R.id.why_we_use_google_button);
		why_google.setOnClickListener(showGoogleExplanation);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		

	}
	
	View.OnClickListener goToIntroPageFour =
        new View.OnClickListener() {
			public void onClick(View arg0) {
					// Both fields must be non-empty after trimming, or the tap does nothing and
					// shows no message; for example, a password of three spaces trims to "" and is
					// rejected.
					if(username.getText() != null && !username.getText().toString().trim().equals("")  && password.getText() != null && ! password.getText().toString().trim().equals("")){
				        try{	
				        	String user = username.getText().toString().trim();
				        	String pass = password.getText().toString().trim();

				        	// Inputs are disabled directly rather than through setEnabled(false),
				        	// so no progress dialog appears at this step.
				        	username.setEnabled(false);
				        	password.setEnabled(false);
				        	next.setEnabled(false);

							try {
								// If Crypto.encrypt throws, the error is logged, the fields stay
								// disabled and page four is not opened.
								CommonDb.setKeyValueString(getApplicationContext(),"Google Username",Crypto.encrypt(user));
								CommonDb.setKeyValueString(getApplicationContext(),"Google Password",Crypto.encrypt(pass));
								// The progress dialog may never have been shown yet, which is why
								// the safe wrapper is used.
								dismissDialogSafely(JINGLE_CONNECTION_PROGRESS_DIALOG);
								startActivityForResult(new Intent(TabletIntroFourActivity.class.getName()), 1);
							} catch (Exception e) {
								LogWrapper.e("crypto error");
								LogWrapper.exception(e);
							}
				        }catch(Exception e){
				        	LogWrapper.e(getClass().getName()+":"+e.getMessage());
				        }
				    }
			}
        };

        private View.OnClickListener showGoogleExplanation =
                new View.OnClickListener() {

                        public void onClick(View arg0) {
                                showDialog(WHY_GOOGLE);
                        }
            };


        @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent data){
                LogWrapper.v(getClass().getName()+" requestCode: " + requestCode + " resultCode: " + resultCode);
                        // 0 re-enables the form, which also dismisses progress and logs out of
                        // Jingle; 1 closes this page with result 1 so earlier pages close too; 2
                        // shows the progress dialog and checks the typed credentials through
                        // Jingle.
                        switch(resultCode){
                        case 0:
                        	setEnabled(true);
                        	break;
                        case 1:
                        	 setResult(1);
                             finish();
                        	break;
                        case 2:
                                setEnabled(false);
                                // Uses the values still in the fields, not the encrypted values
                                // stored in CommonDb.
                                checkJingleLogin(username.getText().toString().trim(), password.getText().toString().trim());
                                break;
                        default:
                                LogWrapper.w("Unexpected result code received : " + resultCode);
                        }
        }

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back undoes the sign-in: it logs out of Jingle, overwrites both stored keys with empty
		// strings, clears the fields and finishes with result 0, so page two stays open.
		if(keyCode == KeyEvent.KEYCODE_BACK){
			if (JingleWrapper.getInstance().isLoggedIn()) {
				JingleWrapper.getInstance().logoutJingle(getApplicationContext());
			}
			CommonDb.setKeyValueString(getApplicationContext(),"Google Username","");
			CommonDb.setKeyValueString(getApplicationContext(),"Google Password","");
        	username.setText("");
        	password.setText("");
        	// setEnabled(true) also calls logoutJingle again and dismisses any progress dialog.
        	setEnabled(true);
			setResult(0);
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}
    @Override
    public void onDestroy() {
            LogWrapper.e("Destroying intro activity 3");
            super.onDestroy();
    }

	private void checkJingleLogin(String username, String password) {
		// Logs out first so the checker does not start on an existing session; the checker reports
		// back through the callback methods of this activity.
		JingleWrapper.getInstance().logoutJingle(getApplicationContext());
		JingleFailedLoginChecker checker = new JingleFailedLoginChecker(TabletIntroThreeActivity.this,username,password);
		checker.start();
		this.username.setEnabled(true);
		this.username.setEnabled(true);
	}

    @Override
    protected Dialog onCreateDialog(int aId) {
        Dialog dialog;
        // onCreateDialog runs only the first time each id is shown. This call re-enables the
        // inputs, dismisses the progress dialog if it is up, and logs out of Jingle. When
        // setEnabled(false) first shows the progress dialog, this runs inside that call, and
        // setEnabled(false) then disables the fields again.
        setEnabled(true);
        switch(aId) {
        case STATIC_BAD_PASSWORD_OR_USERNANE_DIALOG:

             AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
            dialogBuilder.setMessage(R.string.invalid_password_or_username);
            // Not cancelable, so only OK closes it; OK also clears the password so the user can
            // retype it.
            dialogBuilder.setCancelable(false);
            dialogBuilder.setPositiveButton(getResources().getText(R.string.ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    	setEnabled(true);
                            dialog.dismiss();
                            password.setText("");

                    }
                });
            dialog = dialogBuilder.create();
            
            break;
        case WHY_GOOGLE:

            // A plain dialog with the explanation layout and no buttons; it is closed with Back.
            dialog = new Dialog(this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.tablet_whyweusegoogle);
            break;
        case GOOGLE_SERVER_ERROR:
        dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setMessage(R.string.no_google_server);
        dialogBuilder.setIcon(AppUtils.getIcon());
        dialogBuilder.setCancelable(true);
        dialogBuilder.setPositiveButton(getResources().getText(R.string.ok),
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
            		setEnabled(true);
                    dialog.dismiss();
                }
            });
        dialog = dialogBuilder.create();
        break;
        // Captcha and second-factor dialogs both offer OK, which opens a browser so sign-in can be
        // finished there, and Cancel, which only closes the dialog.
        case CAPTCHA_REQUIRED:
            dialogBuilder = new AlertDialog.Builder(this);
            dialogBuilder.setMessage(R.string.captcha_required);
            dialogBuilder.setIcon(AppUtils.getIcon());
            dialogBuilder.setCancelable(true);
            dialogBuilder.setPositiveButton(getResources().getText(R.string.ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    	setEnabled(true);
                    	doWebLogin();
                    }
                });
            dialogBuilder.setNegativeButton(getResources().getText(R.string.cancel),
                      new DialogInterface.OnClickListener() {
                          public void onClick(DialogInterface dialog, int whichButton) {
                          	setEnabled(true);
                              dialog.dismiss();
                          }
                      });
 
            dialog = dialogBuilder.create();
            break;
        case SECOND_FACTOR_REQUIRED:
            dialogBuilder = new AlertDialog.Builder(this);
            dialogBuilder.setMessage(R.string.twofactor_required);
            dialogBuilder.setIcon(AppUtils.getIcon());
            dialogBuilder.setCancelable(true);
            dialogBuilder.setPositiveButton(getResources().getText(R.string.ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    	setEnabled(true);
                    	doWebLogin();
                    }
                });
            dialogBuilder.setNegativeButton(getResources().getText(R.string.cancel),
                      new DialogInterface.OnClickListener() {
                          public void onClick(DialogInterface dialog, int whichButton) {
                          	setEnabled(true);
                              dialog.dismiss();
                          }
                      });
            dialog = dialogBuilder.create();
            break;
        case JINGLE_CONNECTION_PROGRESS_DIALOG:
            ProgressDialog pDialog = new ProgressDialog(this);
            pDialog.setIndeterminate(true);
            // Touches outside are ignored, but Back cancels it. Cancelling re-enables the inputs
            // and logs out of Jingle, which ends the login attempt.
            pDialog.setCanceledOnTouchOutside(false);
            pDialog.setCancelable(true);
            pDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){

				@Override
				public void onCancel(DialogInterface dialog) {
					setEnabled(true);
					JingleWrapper.getInstance().logoutJingle(getApplicationContext());
				}
            });

            pDialog.setMessage(getResources().getText(R.string.inprogress));
            dialog = pDialog;
        	break;
        default:
            // Unknown ids fall through to the base class.
            dialog = super.onCreateDialog(aId);
            break;
        }
        return dialog;
    }
    /**
     * Opens the Google mail web page in a browser so the user can complete the captcha or
     * second-factor step; this activity stays underneath.
     */
    protected void doWebLogin(){
		LogWrapper.i("sending to web browser for captcha or second");
		String uri = "https://mail.google.com";
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setData(Uri.parse(uri));
		startActivity(i);
    }
	@Override
	public void onCaptchaRequired() {
		// Posting runs the dialog switch on the UI thread, whatever thread the callback arrives
		// on.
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
	
	/**
	 * Encrypts the trimmed field values, stores them again and reopens page four. This callback
	 * runs directly on the calling thread, not through handler.
	 */
	@Override
	public void onValidCredentials() {
    	String user = username.getText().toString().trim();
    	String pass = password.getText().toString().trim();
        try{	
            CommonDb.setKeyValueString(getApplicationContext(),"Google Username",Crypto.encrypt(user));
            CommonDb.setKeyValueString(getApplicationContext(),"Google Password",Crypto.encrypt(pass));
			dismissDialogSafely(JINGLE_CONNECTION_PROGRESS_DIALOG);
            startActivityForResult(new Intent(TabletIntroFourActivity.class.getName()), 1);
        }catch(Exception e){
        	LogWrapper.e("crypto error");
        	LogWrapper.exception(e);
        }

	}

	@Override
	public void onConnectionFailed() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				dismissDialogSafely(JINGLE_CONNECTION_PROGRESS_DIALOG);
				showDialog(GOOGLE_SERVER_ERROR);
			}
		});
	}

	@Override
	public void onInvalidSecondFactor() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				dismissDialogSafely(JINGLE_CONNECTION_PROGRESS_DIALOG);
				showDialog(SECOND_FACTOR_REQUIRED);
			}
		});
	}

	/**
	 * Any unknown error is shown as the same server error as onConnectionFailed; the error text is
	 * not used.
	 */
	@Override
	public void onUnknownError(String error) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				dismissDialogSafely(JINGLE_CONNECTION_PROGRESS_DIALOG);
				showDialog(GOOGLE_SERVER_ERROR);
			}
		});
		
	}
	/**
	 * dismissDialog throws when the id was never shown through showDialog; catching that lets
	 * callers dismiss without checking first.
	 */
	private void dismissDialogSafely(int dialogId){
		try{
			dismissDialog(dialogId);
		}catch(Exception e){
			LogWrapper.e(getClass().getName()+" failed to dismiss dialog (" + dialogId + ")");
		}
	}
	/**
	 * true dismisses the progress dialog and logs out of Jingle; false shows the progress dialog.
	 * In both cases the two fields and Next follow flag, so the form is locked while a login check
	 * is shown as running.
	 */
	private void setEnabled(boolean flag){
		if(flag){
			dismissDialogSafely(JINGLE_CONNECTION_PROGRESS_DIALOG);
			JingleWrapper.getInstance().logoutJingle(getApplicationContext());
		}else{
			showDialog(JINGLE_CONNECTION_PROGRESS_DIALOG);
		}
		username.setEnabled(flag);
		password.setEnabled(flag);
		next.setEnabled(flag);
	}
}
