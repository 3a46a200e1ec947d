/*
 * Builds a login dialog that can't be cancelled, from the vnc_password_prompt layout, with the app
 * icon and a title the caller chooses. The caller adds buttons, shows the dialog and later reads
 * the typed text through getUsername and getPassword. disableUsernameField hides the user name
 * field and its label.
 */
package com.welletro.pocketcloudfree.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.welletro.pocketcloudfree.R;
import com.welletro.pocketcloudfree.utils.AppUtils;

public class PasswordPromptDialog extends AlertDialog.Builder{

    private EditText username;
    private EditText password;
    private final TextView usernameLabel; 

    /**
     * Prefills the user name field with uname; the other constructor leaves the field as the
     * layout defines it.
     */
    public PasswordPromptDialog(Context context, int resTitle, String uname) {
        super(context);
       
        final View vncLogin = LayoutInflater.from(context).inflate(R.layout.vnc_password_prompt, null);
        this.username = (EditText) vncLogin.findViewById(R.id.username);
        username.setText(uname);
        this.password = (EditText) vncLogin.findViewById(R.id.password);
        this.usernameLabel = (TextView) vncLogin.findViewById(R.id.username_label);
        
        setTitle(resTitle);
        setIcon(AppUtils.getIcon());
        // Not cancelable, so the back key cannot close it.
        setCancelable(false);
        setView(vncLogin);
    }

    public PasswordPromptDialog(Context context, int resTitle) {
        super(context);
       
        final View vncLogin = LayoutInflater.from(context).inflate(R.layout.vnc_password_prompt, null);
        this.username = (EditText) vncLogin.findViewById(R.id.username);
        this.password = (EditText) vncLogin.findViewById(R.id.password);
        this.usernameLabel = (TextView) vncLogin.findViewById(R.id.username_label);
        
        setTitle(resTitle);
        setIcon(AppUtils.getIcon());
        setCancelable(false);
        setView(vncLogin);
    }
    
    public void disableUsernameField(){
        // Both the field and its label go GONE, so neither takes layout space; getUsername still
        // reads the hidden field's text.
        this.username.setVisibility(View.GONE);
        this.usernameLabel.setVisibility(View.GONE);
    }
    
    public String getUsername(){
        return username.getText().toString();
    }
    
    public String getPassword(){
        return password.getText().toString();
    }
}
