package com.welletro.pocketcloudfree.nfc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NfcUtilsTest {

    @Test
    public void transferMessageCarriesTheSharedFileToTheReceiver() throws Exception {
        // What NfcBroadcaster beams once the companion returned the file key.
        JSONObject shared = new JSONObject();
        shared.put(NfcUtils.NfcKeys.JID.getName(), "pc@example.com/companion");
        shared.put(NfcUtils.NfcKeys.FULL_PATH.getName(), "/docs/a.txt");
        shared.put(NfcUtils.NfcKeys.FILE_NAME.getName(), "a.txt");
        shared.put(NfcUtils.NfcKeys.FILE_SIZE.getName(), 11L);
        shared.put(NfcUtils.NfcKeys.MAC_ADDRESS.getName(), "00:11:22:33:44:55");
        shared.put(NfcUtils.NfcKeys.FILE_KEY.getName(), "key-1");

        NdefMessage message = NfcUtils.createTransferMessage("com.welletro.PocketCloudFree", shared);

        // The MIME type is one of those NfcBroadcaster and the manifest filter on.
        assertEquals("application/com.welletro.pocketcloudfree",
                new String(message.getRecords()[0].getType(), "US-ASCII"));
        assertEquals(NdefRecord.TNF_MIME_MEDIA, message.getRecords()[0].getTnf());

        Intent received = new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED);
        received.putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[] { message });
        JSONObject payload = NfcUtils.processNdefIntent(received);

        // The keys NfcReceiver's Payload and RequestShareDialog read.
        assertEquals("pc@example.com/companion", payload.getString(NfcUtils.NfcKeys.JID.getName()));
        assertEquals("a.txt", payload.getString(NfcUtils.NfcKeys.FILE_NAME.getName()));
        assertEquals("key-1", payload.getString(NfcUtils.NfcKeys.FILE_KEY.getName()));
        assertEquals("/docs/a.txt", payload.getString(NfcUtils.NfcKeys.FULL_PATH.getName()));
        assertEquals(11L, payload.getLong(NfcUtils.NfcKeys.FILE_SIZE.getName()));
    }

    @Test
    public void intentWithoutMessageGivesEmptyPayload() {
        // NfcReceiver calls toString() on the result straight away.
        JSONObject payload = NfcUtils.processNdefIntent(new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED));

        assertFalse(payload.keys().hasNext());
    }
}
