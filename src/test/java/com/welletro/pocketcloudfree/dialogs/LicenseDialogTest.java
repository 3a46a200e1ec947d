/*
 * Shows a LicenseDialog prepared from a partner view intent that carries an l parameter, then
 * submits a blank key and a well-formed but refused key. Each must show the key_invalid toast and
 * keep the dialog open. Neither may run the doAuth runnable or change the stored license key.
 */
package com.welletro.pocketcloudfree.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.EditText;

import com.welletro.pocketcloudfree.Conf;
import com.welletro.pocketcloudfree.R;
import com.welletro.pocketcloudfree.licensing.LicenseUtils;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
public class LicenseDialogTest {

    @BeforeClass
    public static void loadEngine() {
        System.loadLibrary(Conf.WYSE_LIB);
    }

    @Test
    public void emptyAndRefusedKeysKeepTheDialogOpenWithTheInvalidKeyMessage() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final AtomicBoolean authStarted = new AtomicBoolean();
        Runnable doAuth = new Runnable() {
            public void run() {
                authStarted.set(true);
            }
        };
        LicenseDialog dialog = new LicenseDialog(activity, new Handler(Looper.getMainLooper()), doAuth, null);
        dialog.show();
        dialog.prepare(new Intent(Intent.ACTION_VIEW, Uri.parse("pocketcloudpartner://127.0.0.1/office.rdp?l=ABCDE-FGHIJ")));
        EditText field = (EditText) dialog.findViewById(R.id.license_field);
        String invalid = activity.getString(R.string.key_invalid);
        // The stored key is read before any submit, so the end of the test can show that no
        // refused key was saved.
        String storedKey = LicenseUtils.getLicenseKey(activity);

        // A whitespace-only entry must be rejected the same way as an empty one.
        field.setText("  ");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(invalid, ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());

        // Clears the first toast, so the next assertion can only pass on a new toast.
        ShadowToast.reset();
        // Five dash-separated groups of five letters that the check still refuses.
        field.setText("ABCDE-FGHIJ-KLMNO-PQRST-UVWXY");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(invalid, ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        // Neither attempt may start authentication or replace the key read before the first
        // submit.
        assertFalse(authStarted.get());
        assertEquals(storedKey, LicenseUtils.getLicenseKey(activity));
    }
}
