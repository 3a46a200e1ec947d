package com.welletro.pocketcloudfree.nfc;

import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Parcelable;

import com.welletro.pocketcloudfree.helper.LogWrapper;

import java.nio.charset.Charset;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The NFC file share message: one NDEF MIME record ("application/" + package name) whose payload
 * is a JSON object keyed by the {@link NfcKeys} names.
 */
public class NfcUtils {

    /**
     * How a key's value is carried in the broadcaster's intent extras.
     */
    public enum NfcType {
        /** A string that must be present. */
        PRIMATIVE_STRING,
        /** A string that may be missing. */
        STRING,
        INT,
        LONG,
        FLOAT
    }

    public enum NfcKeys {
        JID("jid", NfcType.PRIMATIVE_STRING),
        EMAIL("email", NfcType.PRIMATIVE_STRING),
        FULL_PATH("fullPath", NfcType.PRIMATIVE_STRING),
        FILE_NAME("fileName", NfcType.PRIMATIVE_STRING),
        FILE_SIZE("fileSize", NfcType.LONG),
        MAC_ADDRESS("mac", NfcType.PRIMATIVE_STRING),
        /** Filled in from the companion's reply, so absent from the intent. */
        FILE_KEY("fileKey", NfcType.STRING),
        /** Status code of the companion's reply. */
        STATUS("status", NfcType.INT);

        private final String name;
        private final NfcType type;

        NfcKeys(String name, NfcType type) {
            this.name = name;
            this.type = type;
        }

        public String getName() {
            return name;
        }

        public NfcType getType() {
            return type;
        }
    }

    private static final Charset UTF8 = Charset.forName("UTF-8");

    /**
     * Reads the JSON payload of the first record of the first NDEF message in the intent. A
     * missing or malformed message gives an empty object.
     */
    public static JSONObject processNdefIntent(Intent intent) {
        try {
            Parcelable[] messages = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
            NdefRecord record = ((NdefMessage) messages[0]).getRecords()[0];
            return new JSONObject(new String(record.getPayload(), UTF8));
        } catch (JSONException e) {
            LogWrapper.e("Malformed NFC payload.", e);
        } catch (RuntimeException e) {
            LogWrapper.e("No NDEF message in the intent.", e);
        }
        return new JSONObject();
    }

    public static NdefMessage createTransferMessage(String packageName, JSONObject json) {
        String mimeType = "application/" + packageName.toLowerCase();
        NdefRecord record = new NdefRecord(NdefRecord.TNF_MIME_MEDIA,
                mimeType.getBytes(Charset.forName("US-ASCII")), new byte[0],
                json.toString().getBytes(UTF8));
        return new NdefMessage(new NdefRecord[] { record });
    }
}
