/*
 * Routes soft-keyboard input for this EditText through EnterpriseInputConnection, so typed text
 * gets upper-case dash grouping.
 */
package com.welletro.pocketcloudfree.helper;

import android.content.Context;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;

public class LicenseEditText extends EditText {

    Context context;


    public LicenseEditText(Context context, AttributeSet attrs) {
        super(context, attrs);

    }

    public LicenseEditText(Context context) {
        super(context);
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        // A new connection is built on each call, and outAttrs is left unfilled.
        return new EnterpriseInputConnection(this, false);
    }


    @Override
    public boolean onCheckIsTextEditor() {
        // Reports the view as a text editor so that a soft keyboard can be shown for it.
        return true;
    }

}
