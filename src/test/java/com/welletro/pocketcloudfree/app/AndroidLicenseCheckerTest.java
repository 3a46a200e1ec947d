/*
 * Checks that an unlicensed result from AndroidLicenseChecker shows the unlicensed dialog and
 * never runs the onLicensed runnable. It then checks that pressing the dialog's negative button
 * finishes the activity.
 */
package com.welletro.pocketcloudfree.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

import com.welletro.pocketcloudfree.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
public class AndroidLicenseCheckerTest {

    @Test
    public void notLicensedShowsTheUnlicensedDialogAndNeverResumes() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Only onLicensed sets this flag. A final AtomicBoolean lets the anonymous runnable write
        // it and the test read it afterwards.
        final AtomicBoolean resumed = new AtomicBoolean();
        Runnable onLicensed = new Runnable() {
            public void run() {
                resumed.set(true);
            }
        };

        new AndroidLicenseChecker(activity, new Handler(Looper.getMainLooper()), onLicensed).execute((Void[]) null);

        AlertDialog dialog = null;
        // The result reaches the main looper only after the check's background work. The loop
        // sleeps 10 ms and drains the looper up to 500 times, about 5 s of sleep at most, until a
        // dialog exists.
        for (int i = 0; i < 500 && dialog == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
            dialog = ShadowAlertDialog.getLatestAlertDialog();
        }
        assertNotNull(dialog);
        assertEquals(activity.getString(R.string.lv_unlicensed_dialog_title), shadowOf(dialog).getTitle().toString());
        assertFalse(resumed.get());

        // The negative button ends the flow: the activity must be finishing and still not resumed.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        assertFalse(resumed.get());
    }
}
