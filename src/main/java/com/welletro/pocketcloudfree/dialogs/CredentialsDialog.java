/*
 * Asks for a username, password and optional domain, then reports the result through a
 * DialogInputInterface callback, tagged with the connection type. One constructor hides the domain
 * row and the other pre-fills it. OK packs the trimmed username and domain and the raw password
 * into a JSONObject for setUserInput. Cancel finishes the hosting activity. Either button then
 * calls onDialogButtonClicked.
 */
package com.welletro.pocketcloudfree.dialogs;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.welletro.pocketcloudfree.R;
import com.welletro.pocketcloudfree.helper.LogWrapper;
import com.welletro.pocketcloudfree.keyboard.KeyboardUtils;
import com.welletro.pocketcloudfree.utils.AppUtils;
import com.welletro.pocketcloudfree.utils.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class CredentialsDialog extends NoSearchKeyDialog implements DialogInterface.OnClickListener {
    private DialogInputInterface callback;
    private EditText username, password, domain;
    private TextView domainLabel;
    /**
     * The context passed in must be an Activity, because the Cancel button calls finish() on it.
     */
    private Activity mActivity;
    private DialogInputInterface.ConnectionType mType;

    public CredentialsDialog(Context context, int resTitle, String uname,
            String upass, DialogInputInterface.ConnectionType type, DialogInputInterface callback) {
        super(context);
        // setUpDialog must run before the visibility calls, because it is what looks up
        // domainLabel and domain from the inflated layout.
        setUpDialog(resTitle, uname, upass, null);
        domainLabel.setVisibility(View.GONE);
        domain.setVisibility(View.GONE);
        initCommon(callback, type);
        mActivity = (Activity) context;
    }

    public CredentialsDialog(Context context, int resTitle, String uname,
            String upass, String domain_name, DialogInputInterface.ConnectionType type,
            DialogInputInterface callback) {
        super(context);
        setUpDialog(resTitle, uname, upass, domain_name);
        initCommon(callback, type);
        mActivity = (Activity) context;
    }

    private void initCommon(DialogInputInterface callback, DialogInputInterface.ConnectionType type) {
        this.callback = callback;
        mType = type;
    }

    /**
     * Overwrites both fields unconditionally, unlike setUpDialog, which skips empty values.
     */
    public void refresh(String username, String password) {
        this.username.setText(username);
        this.password.setText(password);
    }

    public void setUpDialog(int resTitle, String uname, String upass, String udomain) {
        setButton(DialogInterface.BUTTON_POSITIVE,
                getContext().getResources().getString(R.string.ok), this);
        setButton(DialogInterface.BUTTON_NEGATIVE,
                getContext().getResources().getString(R.string.cancel), this);
        // Not cancellable, so the user has to use OK or Cancel and the callback always hears about
        // the choice.
        setCancelable(false);
        // Inflated with a null parent because AlertDialog.setView attaches the view itself.
        View v = LayoutInflater.from(getContext()).inflate(
                R.layout.rdp_cred_edit, null);
        setView(v);
        setTitle(resTitle);
        setIcon(AppUtils.getIcon());

        username = (EditText) v.findViewById(R.id.username);
        if (!StringUtils.isEmpty(uname)) {
            username.setText(uname);
        }

        password = (EditText) v.findViewById(R.id.password);
        if (!StringUtils.isEmpty(upass)) {
            password.setText(upass);
        }

        domain = (EditText) v.findViewById(R.id.domain);
        if (!StringUtils.isEmpty(udomain)) {
            domain.setText(udomain);
        }

        domainLabel = (TextView) v.findViewById(R.id.domain_label);
    }

    private String getUsername() {
        return username.getText().toString().trim();
    }

    private String getPassword() {
        // The password is not trimmed, so leading or trailing spaces stay part of the credential,
        // while username and domain are trimmed.
        return password.getText().toString();
    }

    private String getDomain() {
        return domain.getText().toString().trim();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Picks the focused field to close the keyboard from: domain if focused, else password if
        // focused, else username as the fallback.
        View v = domain.hasFocus() ? domain : password;
        v = domain.hasFocus() || password.hasFocus() ? v : username;
        KeyboardUtils.closeSoftKeyboard(getContext(), v);

        JSONObject data;
        switch (which) {
        case DialogInterface.BUTTON_NEGATIVE:
            mActivity.finish();
            break;
        case DialogInterface.BUTTON_POSITIVE:
            data = new JSONObject();
            try {
                data.put("username", getUsername());
                data.put("password", getPassword());
                // With the domain row hidden, this still reads the hidden field's text, which was
                // never set in that case.
                data.put("domain", getDomain());
                callback.setUserInput(mType, data);
            } catch (JSONException e) {
                LogWrapper.e("Failed to insert user data to formatted json object.", e);
            }
            break;
        }
        // Runs for every button, including after Cancel has already called finish().
        callback.onDialogButtonClicked(mType, which);
    }
}
