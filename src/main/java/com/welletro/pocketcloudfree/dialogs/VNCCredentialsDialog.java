/*
 * Prompts for the VNC credentials a session lacks and hands the answer back through a
 * DialogInputInterface callback. prepare must run before show, because it picks the title, the
 * hints and whether the username row appears from the session info. The positive button sends the
 * typed values to the callback, and the negative button sends its button code. Any dismissal
 * without a button press instead reports -1, which is tracked by the userCanceled flag that
 * onClick clears.
 */
package com.welletro.pocketcloudfree.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welletro.pocketcloudfree.R;
import com.welletro.pocketcloudfree.connection.SessionInfo;
import com.welletro.pocketcloudfree.helper.LogWrapper;
import com.welletro.pocketcloudfree.keyboard.KeyboardUtils;
import com.welletro.pocketcloudfree.utils.AppUtils;
import com.welletro.pocketcloudfree.utils.StringUtils;

import org.json.JSONObject;

public class VNCCredentialsDialog extends NoSearchKeyDialog implements
    DialogInterface.OnClickListener {
  private EditText username;
  private EditText password;
  private final TextView usernameLabel;
  private final DialogInputInterface callback;
  /**
   * Set to true when the user has not interacted with the dialog
   */
  private boolean userCanceled = true;

  public VNCCredentialsDialog(Context context, DialogInputInterface handle) {
    super(context);
    callback = handle;

    // Set the layout for this dialog.
    LayoutInflater inflater = LayoutInflater.from(context);
    View vncLogin = inflater.inflate(R.layout.vnc_credential_prompt, null);
    username = (EditText) vncLogin.findViewById(R.id.username);
    password = (EditText) vncLogin.findViewById(R.id.password);
    usernameLabel = (TextView) vncLogin.findViewById(R.id.username_label);

    setTitle(R.string.missing_credentials);
    setIcon(AppUtils.getIcon());
    // The dialog is cancelable, so the back key can close it without a button press, and dismiss
    // then reports that as a cancel.
    setCancelable(true);
    setView(vncLogin);

    // Sets up the buttons within the dialog.
    String ok = getContext().getString(R.string.ok);
    String cancel = getContext().getString(R.string.cancel);
    // Both buttons go to this class's onClick, which tells them apart by its which argument.
    setButton(AlertDialog.BUTTON_POSITIVE, ok, this);
    setButton(AlertDialog.BUTTON_NEGATIVE, cancel, this);
  }

  private void showUsername(boolean show) {
    if (show) {
      username.setVisibility(RelativeLayout.VISIBLE);
      usernameLabel.setVisibility(RelativeLayout.VISIBLE);
    } else {
      username.setVisibility(RelativeLayout.GONE);
      usernameLabel.setVisibility(RelativeLayout.GONE);
    }
  }

  /**
   * There are three cases. An automatic Wyse VNC session needs Windows credentials with the
   * username required. A Mac host needs both fields with the password required. Any other host
   * needs only a password, so the username row is hidden. Stored values are copied into the fields
   * only when the username row is shown.
   */
  public void prepare(SessionInfo info) {
    final boolean auto = info.automatic();
    boolean isWyseVNC = info.isWyseVNC();
    // Operating system 1 is Mac OS X
    boolean isMac = info.operatingSystem() == 1;
    boolean shouldShowUsername = false;

    if (auto && isWyseVNC) {
      LogWrapper.d("Missing windows credentials for VNC session.");
      // Set the title, username and password fields (empty),
      // and make sure the username is visible.
      setTitle(R.string.windows_credentials_required);
      username.setHint(R.string.required);
      password.setHint(R.string.optional);
      shouldShowUsername = true;
    } else if (isMac) {
      setTitle(R.string.vnc_credentials_required);
      LogWrapper.w("Missing mac credentials for VNC session.");
      username.setHint(R.string.vnc_macosx_user_hint);
      password.setHint(R.string.required);
      shouldShowUsername = true;
    } else {
      LogWrapper.w("Missing password for VNC session.");
      setTitle(R.string.vnc_password_required);
      LogWrapper.d("Hiding username field.");
      password.setHint(R.string.optional);
    }

    showUsername(shouldShowUsername);

    if (shouldShowUsername && !StringUtils.isEmpty(info.getUsername())) {
      username.setText(info.getUsername());
    }
    if (shouldShowUsername && !StringUtils.isEmpty(info.getPassword())) {
      password.setText(info.getPassword());
    }

    // The authFailed flag is removed as it is read, so the invalid-credentials title shows once
    // per failure and replaces the title chosen above.
    if (info.optBoolean("authFailed")) {
      info.remove("authFailed");
      setTitle(R.string.invalid_credentials);
    }

  }

  @Override
  public void show() {
    super.show();
    username.requestFocus();
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    // The keyboard is closed through whichever field holds focus, with the username field as the
    // fallback.
    EditText activeText = password.hasFocus() ? password : username;
    KeyboardUtils.closeSoftKeyboard(getContext(), activeText);
    // The flag is cleared before the button's automatic dismissal runs, so dismiss does not also
    // report a cancel.
    userCanceled = false;

    JSONObject data = new JSONObject();
    try {
      data.put("password", password.getText().toString());
      // The username is trimmed, but the password is sent exactly as typed, keeping any leading or
      // trailing spaces.
      data.put("username", username.getText().toString().trim());
    } catch (Exception e) {
      // this will never happen
    }

    switch (which) {
      case AlertDialog.BUTTON_POSITIVE:
        callback.setUserInput(DialogInputInterface.ConnectionType.VNC, data);
        break;
      case AlertDialog.BUTTON_NEGATIVE:
        callback.onDialogButtonClicked(DialogInputInterface.ConnectionType.VNC, which);
        break;
      default:
    }
  }

  @Override
  public void dismiss() {
    // This reports -1 for a back press or any other dismissal that did not come through onClick.
    // The flag is never set back to true, so after one button press a later dismissal reports
    // nothing.
    if (userCanceled) {
      callback.onDialogButtonClicked(DialogInputInterface.ConnectionType.VNC, -1);
    }
    super.dismiss();
  }
}
