/*
 * Shares a computer's file from the signed-in browser over NFC and receives it in the same app.
 * The BeamNfcAdapter shadow records the foreground push as the shadow's push message, so the test
 * can read the NDEF message the broadcaster built. That message's JSON payload must carry the full
 * path, the computer's MAC and a non-empty file key. The same message is then delivered as an
 * NDEF_DISCOVERED intent, and accepting the receiver's dialog must download the served bytes into
 * the download folder.
 */
package com.welletro.pocketcloudfree.dialogs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Parcelable;

import com.welletro.pocketcloudfree.R;
import com.welletro.pocketcloudfree.filebrowser.phone.FileBrowserListActivity;
import com.welletro.pocketcloudfree.filebrowser.phone.SignedInBrowser;
import com.welletro.pocketcloudfree.helper.IOUtils;
import com.welletro.pocketcloudfree.nfc.NfcBroadcaster;
import com.welletro.pocketcloudfree.nfc.NfcReceiver;
import com.welletro.pocketcloudfree.services.AutoDiscovery;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNfcAdapter;

/**
 * NFC share and receive of a computer's file. Robolectric's NfcAdapter shadow stands in for the
 * NFC hardware; the foreground push the broadcaster uses (Android Beam, a no-op since API 34) is
 * kept as the shadow's push message.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = NfcShareTest.BeamNfcAdapter.class)
public class NfcShareTest {

    @Implements(NfcAdapter.class)
    public static class BeamNfcAdapter extends ShadowNfcAdapter {
        /**
         * Stores the pushed message with its activity, so getNdefPushMessage later returns exactly
         * what the broadcaster pushed.
         */
        @Implementation
        protected void enableForegroundNdefPush(Activity activity, NdefMessage message) {
            setNdefPushMessage(message, activity);
        }
    }

    @Rule
    public final SignedInBrowser app = new SignedInBrowser();

    /**
     * The share writes the transfer message with the companion's file key; the message received
     * opens the share request, and accepting it downloads the file from the computer.
     */
    @Test
    public void aBeamedFileIsDownloadedByTheReceiver() throws Exception {
        byte[] content = "beamed bytes".getBytes(StandardCharsets.UTF_8);
        app.serve("docs/photo.jpg", content);
        FileBrowserListActivity browser = app.open();
        // NFC is declared present and switched on before the share starts.
        shadowOf(browser.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        NfcAdapter nfc = NfcAdapter.getDefaultAdapter(browser);
        shadowOf(nfc).setEnabled(true);

        // The share menu's NFC item (createBeamRequest), which its item list does not show.
        app.pressFile(browser, "docs", "photo.jpg");
        app.choose(browser.getString(R.string.share));
        ((ShareMenuDialog) ShadowDialog.getLatestDialog()).onResourceClicked(R.string.nfc_beam);
        // Waits until the screen shows the share text for photo.jpg; the broadcaster must then be
        // the top activity.
        app.waitFor(browser.getString(R.string.nfc_share_file, "photo.jpg"));
        assertEquals(NfcBroadcaster.class, app.driver.top().getClass());
        NdefMessage message = shadowOf(nfc).getNdefPushMessage();
        assertNotNull(message);
        NdefRecord record = message.getRecords()[0];
        // The first record's payload is UTF-8 JSON. Its fullPath is the served path docs/photo.jpg
        // with a leading slash.
        JSONObject payload = new JSONObject(new String(record.getPayload(), StandardCharsets.UTF_8));
        assertEquals("/docs/photo.jpg", payload.getString("fullPath"));
        assertEquals("00:11:22:33:44:55", payload.getString("mac"));
        assertTrue(payload.toString(), payload.getString("fileKey").length() > 0);

        // The receiving phone: the app is running (its AutoDiscovery service), the tag arrives.
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        // Listing AutoDiscovery among the running services makes the app count as already running
        // on the receiving side.
        running.service = new ComponentName(browser, AutoDiscovery.class);
        ActivityManager am = (ActivityManager) browser.getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(am).setServices(Collections.singletonList(running));
        // The MIME type is the record's type bytes read as ASCII. The message goes in
        // EXTRA_NDEF_MESSAGES as a one-element Parcelable array, the form NfcAdapter uses for
        // discovered messages.
        Intent tag = new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED)
                .setType(new String(record.getType(), StandardCharsets.US_ASCII))
                .putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new Parcelable[] { message });
        app.driver.start(tag);
        assertEquals(NfcReceiver.class, app.driver.top().getClass());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        File download = new File(IOUtils.getDownloadHome(), "photo.jpg");
        // The download runs in the background. The loop settles the app and sleeps 100 ms, up to
        // 100 times, until the file exists at the full length.
        for (int i = 0; i < 100 && !(download.exists() && download.length() == content.length); i++) {
            app.driver.settle();
            Thread.sleep(100);
        }
        assertArrayEquals(content, Files.readAllBytes(download.toPath()));
    }
}
