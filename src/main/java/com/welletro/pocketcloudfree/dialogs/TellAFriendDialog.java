/*
 * Shows a title-less dialog, inflated from tell_a_friend_dialog, with two tappable rows; tapping
 * either row only closes the dialog.
 */
package com.welletro.pocketcloudfree.dialogs;

import android.app.Dialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;

import com.welletro.pocketcloudfree.R;
import com.welletro.pocketcloudfree.browser.BrowserInterface;

public class TellAFriendDialog extends Dialog {

    private final BrowserInterface mBrowserInterface;
    private LinearLayout tell_a_friend_via_twitter;
    private LinearLayout tell_a_friend_via_facebook;
    /**
     * Field initializers run before the constructor body, so this listener is already set when
     * setUpDialog attaches it to both rows.
     */
    View.OnClickListener listener = new View.OnClickListener() {

        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.tell_via_twitter:
                    dismiss();
                    break;
                case R.id.tell_via_facebook:
                    dismiss();
                    break;
            }
        }
    };

    public TellAFriendDialog(BrowserInterface binterface) {
        super(binterface.getActivity());
        mBrowserInterface = binterface;
        setUpDialog();
    }

    private void setUpDialog() {
        LayoutInflater inflater = LayoutInflater.from(mBrowserInterface.getActivity());
        View v = inflater.inflate(R.layout.tell_a_friend_dialog, null);

        // Must come before setContentView, because Android rejects window features requested after
        // content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(v);

        tell_a_friend_via_twitter = (LinearLayout) v.findViewById(R.id.tell_via_twitter);
        tell_a_friend_via_facebook = (LinearLayout) v.findViewById(R.id.tell_via_facebook);

        tell_a_friend_via_twitter.setOnClickListener(listener);
        tell_a_friend_via_facebook.setOnClickListener(listener);

    }
}
