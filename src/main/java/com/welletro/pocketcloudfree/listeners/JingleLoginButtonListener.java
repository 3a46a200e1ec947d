/*
 * Handles the one button that switches a Jingle account between logged in and logged out. It picks
 * the branch by whether a username is stored under the "Google Username" key in CommonDb, not by
 * what is typed in the fields. Logging out clears the stored keys, the in-memory RDP and VNC
 * connections, the Jingle session, the saved credentials and the discovered connections, then
 * re-enables the fields. Logging in checks the typed values and passes them to JingleWrapper
 * behind a progress dialog.
 */
package com.welletro.pocketcloudfree.listeners;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.welletro.pocketcloudfree.R;
import com.welletro.pocketcloudfree.helper.CommonDb;
import com.welletro.pocketcloudfree.helper.DataBaseHelper;
import com.welletro.pocketcloudfree.helper.JingleUtils;
import com.welletro.pocketcloudfree.helper.LogWrapper;
import com.welletro.pocketcloudfree.interfaces.JingleHandlerInterface;
import com.welletro.pocketcloudfree.jingle.JingleWrapper;
import com.welletro.pocketcloudfree.rdp.data.RdpDaoFactory;
import com.welletro.pocketcloudfree.vnc.data.VncDaoFactory;

public class JingleLoginButtonListener implements View.OnClickListener {

	EditText uname;
	EditText upass;
	Button button;

	JingleHandlerInterface jingleInterface;

	public JingleLoginButtonListener(EditText uname, EditText upass,
			Button button, JingleHandlerInterface jingleInterface) {
		super();
		this.uname = uname;
		this.upass = upass;
		this.button = button;
		this.jingleInterface = jingleInterface;
	}

	public void onClick(View v) {
		InputMethodManager imm = (InputMethodManager) jingleInterface.getOwner()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(upass.getWindowToken(), 0);

		// The username is lowercased and trimmed, so " MyName " becomes "myname"; the password is
		// only trimmed and keeps its case.
		final String username = uname.getText().toString().toLowerCase().trim();
		final String password = upass.getText().toString().trim();

		if (CommonDb.getKeyValueString(jingleInterface.getOwner(),
				"Google Username", null) != null) {// Has username ... Logout
			jingleInterface.enableJingleDialogs(false);

			button.setText(R.string.jingle_login);
			uname.setText("");
			upass.setText("");

			CommonDb.setKeyValueString(jingleInterface.getOwner()
					.getApplicationContext(),
					"Google Username", null);
			CommonDb.setKeyValueString(jingleInterface.getOwner()
					.getApplicationContext(),
					"Google Password", null);

			// If emptying either in-memory store fails, the error is logged and logout goes on; if
			// the RDP call throws, the VNC store is left as it is.
			try {
				RdpDaoFactory.getMemoryDao(
						jingleInterface.getOwner().getApplicationContext())
						.deleteAll();
				VncDaoFactory.getMemoryDao(
						jingleInterface.getOwner().getApplicationContext())
						.deleteAll();
			} catch (Exception e) {
				LogWrapper.e(e.getMessage());
			}
			uname.setEnabled(true);
			upass.setEnabled(true);

			JingleWrapper.getInstance().logoutJingle(
					jingleInterface.getOwner().getApplicationContext());
			DataBaseHelper.clearCredentials(jingleInterface.getOwner());
			DataBaseHelper.clearAllAutoDicoveryConnections(jingleInterface
					.getOwner());

		} else {// No username ... Let's login
			jingleInterface.enableJingleDialogs(true);

			// Login is tried only when JingleUtils accepts the pair; otherwise an
			// invalid-credentials message is shown and this branch writes nothing.
			if (JingleUtils.hasValidCredentials(username, password)) {
				jingleInterface.showJingleProgressDialog();
				JingleWrapper.getInstance().login(
						jingleInterface.getOwner().getApplicationContext(), username, password);
			} else {
				jingleInterface.showJingleInvalidCreds();
			}
		}

	}

}
