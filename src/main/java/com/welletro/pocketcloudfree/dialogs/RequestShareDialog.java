/*
 * Asks the user to accept or cancel a file share received as an NFC payload, with both buttons
 * routed to the caller's listener. The constructor starts with the corrupt-data message. prepare
 * replaces it with a request text formatted from the payload's email, file name and size. A
 * missing key, a wrong type, or an empty email or file name falls back to the corrupt-data
 * message, so only a fully parsed request is ever shown.
 */
package com.welletro.pocketcloudfree.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.welletro.pocketcloudfree.R;
import com.welletro.pocketcloudfree.helper.LogWrapper;
import com.welletro.pocketcloudfree.nfc.NfcUtils;
import com.welletro.pocketcloudfree.utils.AppUtils;
import com.welletro.pocketcloudfree.utils.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class RequestShareDialog extends AlertDialog
{
    public RequestShareDialog(Context context, DialogInterface.OnClickListener callback)
    {
        super(context);
        setIcon(AppUtils.getIcon());
        setTitle(R.string.share_file);

        String accept = getContext().getResources().getString(R.string.accept);
        String cancel = getContext().getResources().getString(R.string.cancel);
        setButton(DialogInterface.BUTTON_POSITIVE, accept, callback);
        setButton(DialogInterface.BUTTON_NEGATIVE, cancel, callback);

        String error = getContext().getResources().getString(R.string.nfc_corrupt);
        // This default text remains if prepare is never called or fails.
        setMessage(error);
    }

    public void prepare(JSONObject payload)
    {
        String message = "";

        try
        {
            String email = payload.getString(NfcUtils.NfcKeys.EMAIL.getName());
            String fileName = payload.getString(NfcUtils.NfcKeys.FILE_NAME.getName());
            long fileSize = payload.getLong(NfcUtils.NfcKeys.FILE_SIZE.getName());

            // Empty values are raised as a JSONException so they share the single error path
            // below.
            if (StringUtils.isEmpty(email, fileName)) throw new JSONException("Null or empty data passed.");

            message = getContext().getResources().getString(R.string.nfc_request_received);
            // The arguments go in the order email, file name, size, and the resource's
            // placeholders must accept them in that order, with the size passed as a long.
            message = String.format(message, email, fileName, fileSize);
        }
        catch (JSONException error)
        {
            LogWrapper.e("Invalid payload '" + payload + "'", error);
            message = getContext().getResources().getString(R.string.nfc_corrupt);
        }

        setMessage(message);
    }
}
