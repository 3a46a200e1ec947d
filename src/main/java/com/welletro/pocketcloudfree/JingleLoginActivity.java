/*
 * Login screen for the Jingle connection using Google account credentials. onResume and onClick
 * switch between two states by JingleWrapper.getInstance().isLoggedIn(): when logged in, the
 * fields are locked and the button logs out and clears stored credentials; when logged out, the
 * button validates the fields, checks the network and calls JingleWrapper login. notifyStateChange
 * is the state callback: after a successful login it saves the typed credentials into Settings,
 * otherwise it unlocks the fields and clears the password. A name without '@' gets a fixed mail
 * domain appended when its field loses focus.
 */
package com.welletro.pocketcloudfree;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.welletro.pocketcloudfree.autodiscovery.AutoDiscoveryActivity;
import com.welletro.pocketcloudfree.dialogs.StaticMessageDialog;
import com.welletro.pocketcloudfree.helper.LogWrapper;
import com.welletro.pocketcloudfree.jingle.JingleWrapper;
import com.welletro.pocketcloudfree.services.NetworkStatusController;
import com.welletro.pocketcloudfree.settings.Settings;
import com.welletro.pocketcloudfree.utils.StringUtils;

public class JingleLoginActivity extends AutoDiscoveryActivity implements View.OnClickListener, View.OnFocusChangeListener {

	private EditText unameField, upassField;
	private String username, password;
	private Button loginBtn;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		setContentView(R.layout.google_login_prompt);
		upassField = (EditText)findViewById(R.id.google_password_box);
		unameField = (EditText)findViewById(R.id.google_username_box);
		unameField.setOnFocusChangeListener(this);
		loginBtn = (Button)findViewById(R.id.jingle_dologin_btn);
		loginBtn.setOnClickListener(this);
	}
	
	
	@Override
	protected Dialog onCreateDialog(final int id){
		Dialog dialog = null;
		switch (id) {
		// login successful
		case 2001:
			final StaticMessageDialog successDialog = new StaticMessageDialog(this, R.string.login_success, R.string.login_success_info);
			successDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				
				@Override
				public void onDismiss(DialogInterface dialog) {
					if (JingleWrapper.getInstance().isLoggedIn()) {
						finish();
					}
				}
			});
			dialog = successDialog;
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}


	@Override
	public void onResume() {
		super.onResume();
		final Settings mSettings = Settings.getInstance(this);
		// The stored email is shown only when one is set; the password field keeps whatever it
		// holds.
		if(JingleWrapper.getInstance().isLoggedIn()){
			final String uname = mSettings.getString(Settings.Key.GoogleEmail);
			if(!StringUtils.isEmpty(uname)){
				unameField.setText(uname);
			}
			unameField.setEnabled(false);
			upassField.setEnabled(false);
			loginBtn.setText(R.string.jingle_logout);
		}
		else{
			unameField.setEnabled(true);
			upassField.setEnabled(true);
			loginBtn.setText(R.string.jingle_login);
		}	
	}

	@SuppressWarnings("deprecation")
	private void handleGoogleCredentials() {
		username = unameField.getText().toString();
		password = upassField.getText().toString();
		if (StringUtils.isEmpty(username)){
			showToast(R.string.invalid_email);
		}
		else if (StringUtils.isEmpty(password)){
			showToast(R.string.password_required);
		}
		else{
			username = username.toLowerCase().trim();
			unameField.setEnabled(false);
			upassField.setEnabled(false);
			// authentication progress dialog
			showDialog(2000);
			JingleWrapper.getInstance().login(this, username, password);
		}		
	}

	private void resetLoginView(){
		unameField.setEnabled(true);
		upassField.setEnabled(true);
		upassField.setText("");
	}
	
	protected void doCaptcha(){
		LogWrapper.i("sending to web browser for captcha or two factor");
		final String uri = "https://mail.google.com";
		final Intent i = new Intent(Intent.ACTION_VIEW);
		i.setData(Uri.parse(uri));
		startActivity(i);
	}



	@Override
	public void onFocusChange(final View v, final boolean hasFocus) {
		String input = ((TextView) v).getText().toString().trim();
		if (!hasFocus
				&& (!StringUtils.isEmpty(input))
				&& (!input.contains("@"))) {
			input = input.replaceAll(" ","");
			input += ("@gmail.com");
			((TextView) v).setText(input);
		}
	}

	@Override
	public void notifyStateChange() {
		if(JingleWrapper.getInstance().isLoggedIn()){
			String uname = unameField.getText().toString().toLowerCase().trim();
			String upass = upassField.getText().toString();
			if (!StringUtils.isEmpty(upass)) {
				Settings.getInstance(this).getEditor().putCredentials(uname, upass);
			}
		}
		else{
			resetLoginView();
		}
	}

	@Override
	public void onClick(final View v) {
		if(JingleWrapper.getInstance().isLoggedIn()){
			// logout dialog
			showDialog(2002);
			Settings.getInstance(this).clearCredentials();
			JingleWrapper.getInstance().logoutJingle(this);
			unameField.setEnabled(true);
			unameField.setText("");
			upassField.setEnabled(true);
			upassField.setText("");
			loginBtn.setText(R.string.jingle_login);
		}
		else{
			if(NetworkStatusController.isConnected(getApplicationContext())){
				handleGoogleCredentials();
			}
			else{
				// no network dialog
				showDialog(2012);
			}
		}
	}



	@Override
	public void notifyDiscoveredConnection(Intent result) {
		LogWrapper.i("connection discovered");
	}
}
