/*
 * Non-cancelable dialog that collects a license key and, when the license requires one, an email
 * address. prepare(intent) runs before each showing: it reads a .pcws intent, decides whether the
 * email row is visible, and pre-fills the fields. OK validates the key locally, saves key and
 * email, and posts doAuth on the handler; Exit posts onExit. The okToExit flag gates dismiss(), so
 * the framework's dismiss after a button click only goes through once a button handler has set the
 * flag. A rejected entry therefore leaves the dialog open for correction.
 */
package com.welletro.pocketcloudfree.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.welletro.pocketcloudfree.R;
import com.welletro.pocketcloudfree.helper.LogWrapper;
import com.welletro.pocketcloudfree.licensing.License;
import com.welletro.pocketcloudfree.licensing.LicenseUtils;
import com.welletro.pocketcloudfree.utils.AppUtils;

/**
 * The license dialog.
 *
 */
public class LicenseDialog extends NoSearchKeyDialog {

    /**
     * Set only by the button handlers and cleared by dismiss() and prepare(), so each allowed
     * dismissal needs a fresh approval.
     */
    private boolean okToExit = false;

    /** The handler (typically on the foreground thread). */
    private final Handler handler;

    /** Runnable to execute to continue authenticating.*/
    private final Runnable doAuth;

    /** Runnable to execute to exit the application.*/
    private final Runnable onExit;

    private EditText licenseField;
    private TextView emailLabel;
    private EditText emailField;

    /**
     * Constructor.
     *
     * @param context
     *        The context to create this dialog in.
     * @param handler
     *        The handler.
     * @param doAuth
     *        Runnable to continue authentication.
     * @param doExit
     *        Runnable to exit PocketCloud.
     */
    public LicenseDialog(final Context context,
                         final Handler handler,
                         final Runnable doAuth,
                         final Runnable doExit) {
        super(context);
        // Window features must be requested before the dialog's content is set up, so this comes
        // first in the constructor.
        requestWindowFeature(Window.FEATURE_LEFT_ICON);
        setTitle(R.string.pocketcloud_licensing);
        setIcon(AppUtils.getIcon());
        // With cancel disabled, the back key cannot close the dialog; the only ways out are the
        // two buttons.
        setCancelable(false);

        final LayoutInflater factory = LayoutInflater.from(context);
        final View content = factory.inflate(R.layout.license_dialog, null);

        setView(content);
        licenseField = (EditText) content.findViewById(R.id.license_field);
        emailLabel = (TextView) content.findViewById(R.id.email_label);
        emailField = (EditText) content.findViewById(R.id.email_field);

        this.handler = handler;
        this.doAuth = doAuth;
        this.onExit = doExit;

        // add the two buttons
        setButton(DialogInterface.BUTTON_POSITIVE,
                  context.getString(R.string.ok), listener);
        setButton(DialogInterface.BUTTON_NEGATIVE,
                  context.getString(R.string.exit), listener);

        // Keeps the soft keyboard up while the key is being typed.
        this.licenseField.setOnFocusChangeListener(focusListener);

    }

    /**
     * Prepares the license dialog.
     *
     * @param intent
     *            The intent received (.pcws URI).
     */
    public void prepare(final Intent intent) {
        boolean showEmail = false;
        // Stays empty, and the email row stays hidden, unless the parsed intent carries a license.
        String licenseKey = "";
        String email = LicenseUtils.getEmail(getContext());
        LicenseUtils.PCWSUri content = LicenseUtils.parseIntent(intent);
        if (content.containsLicense()) {
            License license = content.license();
            licenseKey = content.licenseKey();
            showEmail = license.featureEmail();
        }
        if (showEmail) {
            LogWrapper.d("Showing email field.");
            setEmailVisibility(View.VISIBLE);
        } else {
            LogWrapper.d("Hiding email field.");
            setEmailVisibility(View.GONE);
        }
        // A dismissal approved during an earlier showing must not carry over to this one.
        okToExit = false;
        String licInput = licenseField.getText().toString().trim();
        String emailInput = emailField.getText().toString().trim();
        if (licInput != "" && licenseKey != null) {
            licenseField.setText(licenseKey);
        }
        // isShown() reflects the visibility chosen just above, so the stored email is only offered
        // when this license needs it.
        if (emailField.isShown() && emailInput != "" && email != null) {
            emailField.setText(email);
        }
    }

    /**
     * Override the dismiss method.
     */
    @Override
    public void dismiss() {
        // Reset before dismissing so the next showing starts gated again.
        if (okToExit) {
            okToExit = false;
            super.dismiss();
        } else {
            LogWrapper.w("Ignoring dialog dismiss.");
        }
    }

    /**
     * The OnFocusChangeListener.  Sets the license field as the default focus
     * field.
     */
    private View.OnFocusChangeListener focusListener =
            new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(final View v, final boolean hasFocus) {
            // Only gaining focus matters; losing focus leaves the input mode as it is.
            if (hasFocus) {
                LicenseDialog.this.getWindow().setSoftInputMode(
                            WindowManager
                            .LayoutParams
                            .SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            }
        }
    };

    /**
     * The OnClickListener for this dialog.
     */
    private OnClickListener listener = new OnClickListener() {
        @Override
        public void onClick(final DialogInterface dialog, final int which) {
            switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                String licenseKey = licenseField.getText().toString();
                // Returning without setting okToExit makes the framework's dismiss after the click
                // a no-op, so the user can correct the key.
                if (licenseKey == null || licenseKey.trim().equals("")) {
                    showToast(R.string.key_invalid);
                    LogWrapper.w("License information required.");
                    return;
                }
                licenseKey = LicenseUtils.formatLicense(licenseKey);
                String email = emailField.getText().toString().trim();
                // Zero means the local check passed; any other code is mapped to a message string
                // for the toast.
                int status = LicenseUtils.validateLicense(licenseKey);
                LogWrapper.i("Local license check: " + status);

                if (status != 0) {
                    LogWrapper.w("Not a valid license! "
                                 + "Ignoring dismiss event.");
                    int res = LicenseUtils.KeyCodeToErrorMessage(status);
                    showToast(res);
                    return;
                }

                License lic = LicenseUtils.getLicense(licenseKey);
                // When the email row is hidden, the first failure only reveals it without a toast;
                // pressing OK again with a bad email then shows the toast.
                if (lic.featureEmail() && !AppUtils.isValidEmail(email)) {
                    LogWrapper.w("License requires a valid email!");
                    if (emailField.isShown()) {
                        showToast(R.string.invalid_email);
                    }
                    setEmailVisibility(View.VISIBLE);
                    return;
                }

                LogWrapper.i("License appears valid - authenticating.");
                LicenseUtils.saveLicenseKey(getContext(), licenseKey);
                LicenseUtils.saveEmail(getContext(), email);
                // Authentication runs later on the handler's thread. Setting okToExit lets the
                // dismiss that follows this click close the dialog.
                handler.post(doAuth);
                okToExit = true;
                break;
            case DialogInterface.BUTTON_NEGATIVE:
                // Exit is always allowed to close the dialog, whatever the fields hold.
                okToExit = true;
                handler.post(onExit);
                break;
            default:
                break;
            }

        }
    };


    /**
     * Show a toast.
     * @param res
     *          The resource, if zero then don't show anything.
     */
    private void showToast(final int res) {
        // A zero or negative id means there is no message to show, so nothing is displayed;
        // failures to show are only logged.
        if (res > 0) {
            try {
                Toast.makeText(getContext(), res,
                           Toast.LENGTH_LONG).show();
            } catch (Exception e) {
                LogWrapper.e("Unable to show toast.", e);
            }
        }
    }

    /**
     * Label and field always change together so the row never appears half shown.
     */
    private void setEmailVisibility(final int v) {
        emailLabel.setVisibility(v);
        emailField.setVisibility(v);
    }

}
