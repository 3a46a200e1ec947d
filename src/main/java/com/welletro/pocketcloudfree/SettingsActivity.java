/*
 * Settings screen that mirrors persisted preferences in its widgets and also signs the user in or
 * out of Gmail and CCM. onCreate binds the views once. Each onResume copies values from the
 * Settings singleton into the widgets through loadSettings. Each onPause writes the widget state
 * back through a Settings.Builder in saveSettings, so the widgets hold the only pending edits.
 * Clicks go through clickHandler, either to the sign-in/out handlers or to confirmation dialogs
 * whose OK buttons do the deleting.
 */
package com.welletro.pocketcloudfree;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.welletro.pocketcloudfree.ccm.CCMSession;
import com.welletro.pocketcloudfree.connection.ConnectionManager;
import com.welletro.pocketcloudfree.helper.LogWrapper;
import com.welletro.pocketcloudfree.jingle.JingleWrapper;
import com.welletro.pocketcloudfree.secure.SecureActivity;
import com.welletro.pocketcloudfree.services.AutoDiscovery;
import com.welletro.pocketcloudfree.settings.Settings;
import com.welletro.pocketcloudfree.utils.AppUtils;
import com.welletro.pocketcloudfree.utils.SoundUtils;
import com.welletro.pocketcloudfree.utils.StringUtils;
import com.welletro.pocketcloudfree.utils.WizardUtils;

public class SettingsActivity extends SecureActivity {

    private ToggleButton wallpaperTgl;
    private ToggleButton winDraggingTgl;
    private ToggleButton menuAnimationTgl;
    private ToggleButton themesTgl;
    private ToggleButton tapSoundTgl;
    private ToggleButton swapMouseButtonsTgl;
    private ToggleButton invertScrollingTgl;
    private ToggleButton hqFontsTgl;
    private ToggleButton compactTouchPointerTgl;
    private ToggleButton statusBarTgl;
    private ToggleButton acceptAllCertsTgl;
    private ToggleButton tpVisTgl;
    private TextView rdpAudioInfo;

    private SeekBar rdpAudioSldr;

    private Button eraseCertificatesBtn;
    private Button eraseCloudsBtn;
    private Button gmailBtn;
    private TextView gmailInfo;
    private Button ccmBtn;
    private TextView ccmInfo;

    /**
     * Ids for the managed dialogs built in onCreateDialog and refreshed in onPrepareDialog; each
     * must be distinct, or the two methods would treat different dialogs as one.
     */
    private final int DELETE_PROMPT = 1;
    private final int STATIC_MESSAGE_DIALOG = 2;
    private final int DELETE_CERTIFICATES = 3;
    private final int NETWORK_CHANGE_JINGLE_RELOGIN = 4;
    private final int JINGLE_CONNECTION_PROGRESS_DIALOG = 5;

    /**
     * onPrepareDialog reads these two resource ids each time STATIC_MESSAGE_DIALOG is shown, so
     * assigning them before showDialog changes its title and text; both start as the app name.
     */
    private int messageResource = R.string.app_name;
    private int messageTitleResource = R.string.app_name;
    private int touchPointerVisibility = 0;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        // requestWindowFeature must come before setContentView, because the platform throws once
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.settings_page);

        wallpaperTgl = (ToggleButton) findViewById(R.id.wallpaper_toggle);
        winDraggingTgl = (ToggleButton) findViewById(R.id.win_drag_toggle);
        menuAnimationTgl = (ToggleButton) findViewById(R.id.menu_anim_toggle);
        themesTgl = (ToggleButton) findViewById(R.id.themes_toggle);
        hqFontsTgl = (ToggleButton) findViewById(R.id.hq_fonts_toggle);
        tapSoundTgl = (ToggleButton) findViewById(R.id.tap_sound_toggle);
        compactTouchPointerTgl = (ToggleButton) findViewById(R.id.tp_compact_mode_toggle);
        statusBarTgl = (ToggleButton) findViewById(R.id.status_bar_toggle);
        invertScrollingTgl = (ToggleButton) findViewById(R.id.invert_toggle);
        swapMouseButtonsTgl = (ToggleButton) findViewById(R.id.swap_mouse_buttons_toggle);
        rdpAudioSldr = (SeekBar) findViewById(R.id.audioquality);
        // The listener is attached before onResume runs loadSettings, so the label also follows
        // progress set in code, not just user drags.
        rdpAudioSldr.setOnSeekBarChangeListener(onSliderChanged);
        rdpAudioInfo = (TextView) findViewById(R.id.audioSliderInfo);
        acceptAllCertsTgl = (ToggleButton) findViewById(R.id.accept_all_certs);

        eraseCertificatesBtn = (Button) findViewById(R.id.delete_all_certificates_btn);
        eraseCertificatesBtn.setOnClickListener(clickHandler);

        eraseCloudsBtn = (Button) findViewById(R.id.erase_connections_btn);
        eraseCloudsBtn.setOnClickListener(clickHandler);

        gmailBtn = (Button) findViewById(R.id.gmail_signinout_btn);
        gmailBtn.setOnClickListener(clickHandler);
        gmailInfo = (TextView) findViewById(R.id.gmail_signinout_label);

        ccmBtn = (Button) findViewById(R.id.ccm_signinout_btn);
        ccmBtn.setOnClickListener(clickHandler);
        ccmInfo = (TextView) findViewById(R.id.ccm_signinout_info);

        tpVisTgl = (ToggleButton) findViewById(R.id.tp_visibility_toggle);
        // This view's id has no case in clickHandler's switch, so the click does nothing; only its
        // checked state counts, when saveSettings reads it.
        tpVisTgl.setOnClickListener(clickHandler);
        tpVisTgl.setChecked(Settings.getInstance(this).touchPointerVisibility());

        // Free builds only hide the certificate section; acceptAllCertsTgl is still loaded and
        // saved with whatever value Settings holds.
        if (AppUtils.isFree()) {
            View certContainer = findViewById(R.id.ssl_certificate_container);
            certContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Dispatches by view id. The Gmail and CCM buttons toggle sign-in state at once, while the two
     * delete buttons open confirmation dialogs that do the deletion only on OK; any other id falls
     * through silently.
     */
    View.OnClickListener clickHandler = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();

            switch (id) {
            case R.id.gmail_signinout_btn:
                jingleLoginHandler();
                break;
            case R.id.ccm_signinout_btn:
                ccmLoginHandler();
                break;
            case R.id.delete_all_certificates_btn:
                showDialog(DELETE_CERTIFICATES);
                break;
            case R.id.erase_connections_btn:
                showDialog(DELETE_PROMPT);
                break;
            }
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        // Reloading on every resume lets results from the sign-in wizards launched here show up
        // when the user returns.
        loadSettings();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saving on every pause persists edits whether the user leaves the screen or a wizard
        // covers it.
        saveSettings();
    }

    private void loadSettings() {
        Settings mSettings = Settings.getInstance(this);
        wallpaperTgl.setChecked(mSettings.wallpaperEnabled());
        winDraggingTgl.setChecked(mSettings.windowDraggingEnabled());
        menuAnimationTgl.setChecked(mSettings.menuAnimationEnabled());
        themesTgl.setChecked(mSettings.themesEnabled());
        hqFontsTgl.setChecked(mSettings.hqFontsEnabled());
        tapSoundTgl.setChecked(mSettings.tapSoundEnabled());
        invertScrollingTgl.setChecked(mSettings.invertScrolling());
        swapMouseButtonsTgl.setChecked(mSettings.swapMouseButtons());
        tpVisTgl.setChecked(mSettings.touchPointerVisibility());
        compactTouchPointerTgl.setChecked(mSettings.compactTPEnabled());
        statusBarTgl.setChecked(mSettings.statusBarEnabled());

        // starting number on slider should be off by one so an item can
        // be selected
        int progress = Settings.getInstance(this).soundQuality() * 20 + 1;
        // Example: soundQuality 2 gives 2*20+1 = 41, which falls in onProgressChanged's 41–60 band
        // (high); quality 0 gives 1, the "no sound" band. Without the +1, 40 would land at the top
        // of the band below.
        rdpAudioSldr.setProgress(progress);

        acceptAllCertsTgl.setChecked(Settings
                .getInstance(this).acceptAllCertificates());

        // An empty stored email is treated as signed out. If setting the text throws, the error is
        // logged and the previous label and button text stay.
        String gmail = mSettings.getString(Settings.Key.GoogleEmail);
        if (StringUtils.isEmpty(gmail)) {
            gmailInfo.setText(R.string.jingle_google_login);
            gmailBtn.setText(R.string.sign_in);
        } else {
            try {
                gmailInfo.setText(gmail);
                gmailBtn.setText(R.string.sign_out);
            } catch (Exception e) {
                LogWrapper.e("failed to decrpyt username.", e);
            }
        }

        String cmail = mSettings.getString(Settings.Key.CCMEmail);
        if (StringUtils.isEmpty(cmail)) {
            ccmInfo.setText("Corporate Account (CCM)");
            ccmBtn.setText(R.string.sign_in);
        } else {
            try {
                ccmInfo.setText(cmail);
                ccmBtn.setText(R.string.sign_out);
            } catch (Exception e) {
                LogWrapper.e("failed to decrpyt username.", e);
            }
        }
    }

    /**
     * Collects every widget value into one builder and commits it once with save(); the Gmail and
     * CCM emails are not written here.
     */
    private void saveSettings() {
        Settings.Builder mSettings = new Settings.Builder(this);
        mSettings.enableWallpaper(wallpaperTgl.isChecked());
        mSettings.enableWindowDragging(winDraggingTgl.isChecked());
        mSettings.enableMenuAnimations(menuAnimationTgl.isChecked());
        mSettings.enableThemes(themesTgl.isChecked());
        mSettings.enableHQFonts(hqFontsTgl.isChecked());
        mSettings.enableTapSound(tapSoundTgl.isChecked());
        mSettings.invertScrolling(invertScrollingTgl.isChecked());
        mSettings.swapMouseButtons(swapMouseButtonsTgl.isChecked());
        mSettings.enableCompactTP(compactTouchPointerTgl.isChecked());
        mSettings.setTouchPointerVisibility(tpVisTgl.isChecked());
        mSettings.enableStatusBar(statusBarTgl.isChecked());
        mSettings.acceptAllCerts(acceptAllCertsTgl.isChecked());

        // SoundUtils.getAudioSelection has to map each 20-wide band back to the quality that
        // loadSettings turns into that band, or the stored quality would shift on every pause and
        // resume.
        int value = SoundUtils.getAudioSelection(rdpAudioSldr.getProgress());
        mSettings.setSoundQuality(value);
        mSettings.save();
    }

    /**
     * Only updates the label; the chosen value is stored later, when onPause calls saveSettings.
     */
    private SeekBar.OnSeekBarChangeListener onSliderChanged = new SeekBar.OnSeekBarChangeListener() {

        public void onProgressChanged(SeekBar seekBar, int progress,
                boolean fromUser) {

            // Bands of 20: 21–40 low, 41–60 high, 61–80 auto, 81–100 server; 0–20 and anything
            // above 100 show "no sound". Example: progress 55 shows high.
            if (progress > 20 && progress <= 40) {
                rdpAudioInfo.setText(R.string.sound_quality_low);
            } else if (progress > 40 && progress <= 60) {
                rdpAudioInfo.setText(R.string.sound_quality_high);
            } else if (progress > 60 && progress <= 80) {
                rdpAudioInfo.setText(R.string.sound_quality_auto);
            } else if (progress > 80 && progress <= 100) {
                rdpAudioInfo.setText(R.string.sound_quality_server);
            } else {
                rdpAudioInfo.setText(R.string.sound_quality_no);
            }

        }

        // Drag start and stop need no handling, because nothing is saved until the activity
        // pauses.
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    };

    /**
     * Removes every saved connection through ConnectionManager; it runs only from the OK button of
     * the DELETE_PROMPT dialog.
     */
    private void eraseClouds() {
        ConnectionManager.getInstance(this).deleteAll();
    }

    /**
     * With managed dialogs, Activity calls this once per id and reuses the dialog it returns, so
     * anything that must change between showings belongs in onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        AlertDialog.Builder dialogBuilder;
        Dialog result;

        switch (id) {
        case DELETE_PROMPT: {
            dialogBuilder = new AlertDialog.Builder(this);
            dialogBuilder.setMessage(getResources().getText(
                    R.string.delete_clouds_prompt));
            dialogBuilder.setPositiveButton(
                    getResources().getText(R.string.ok),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,
                                int whichButton) {
                            eraseClouds();
                        }
                    });
            dialogBuilder.setNegativeButton(
                    getResources().getText(R.string.cancel),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,
                                int whichButton) {
                            dialog.dismiss();
                        }
                    });
            result = dialogBuilder.create();
            break;
        }
        case NETWORK_CHANGE_JINGLE_RELOGIN: {
            dialogBuilder = new AlertDialog.Builder(this);
            // Not cancelable, so the user must choose a button. Sign in restarts the AutoDiscovery
            // service, while the button labelled sign out only dismisses.
            dialogBuilder.setMessage(R.string.network_change)
                    .setTitle(R.string.network_error).setCancelable(false);
            dialogBuilder.setPositiveButton(
                    getResources().getText(R.string.sign_in),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,
                                int whichButton) {
                            dialog.dismiss();
                            startService(new Intent(SettingsActivity.this,
                                    AutoDiscovery.class));
                        }
                    });
            dialogBuilder.setNegativeButton(
                    getResources().getText(R.string.sign_out),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,
                                int whichButton) {
                            dialog.dismiss();
                        }
                    });
            result = dialogBuilder.create();
            break;
        }
        case STATIC_MESSAGE_DIALOG: {
            dialogBuilder = new AlertDialog.Builder(this);
            // The empty message gives the dialog a message area at creation, which onPrepareDialog
            // fills with the real text before each showing.
            dialogBuilder.setMessage("").setTitle(R.string.app_name);
            dialogBuilder.setIcon(AppUtils.getIcon());
            dialogBuilder.setCancelable(false);
            dialogBuilder.setPositiveButton(
                    getResources().getText(R.string.ok),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,
                                int whichButton) {
                            dialog.dismiss();
                        }
                    });
            result = dialogBuilder.create();
            break;
        }
        case JINGLE_CONNECTION_PROGRESS_DIALOG: {
            ProgressDialog pd = new ProgressDialog(this);
            pd.setIndeterminate(true);
            pd.setCanceledOnTouchOutside(false);
            pd.setCancelable(false);
            pd.setMessage(getResources().getText(R.string.inprogress));
            // This later call is the one in effect: the back key cancels the dialog, touching
            // outside does not, and cancelling logs out of Jingle.
            pd.setCancelable(true);
            pd.setOnCancelListener(new DialogInterface.OnCancelListener() {

                public void onCancel(DialogInterface dialog) {
                    JingleWrapper jw = JingleWrapper.getInstance();
                    jw.logoutJingle(getApplicationContext());
                }

            });
            result = pd;
            break;
        }
        case DELETE_CERTIFICATES: {
            dialogBuilder = new AlertDialog.Builder(this);
            dialogBuilder.setMessage(getResources().getText(
                    R.string.delete_certificates_prompt));
            dialogBuilder.setPositiveButton(
                    getResources().getText(R.string.ok),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,
                                int whichButton) {
                            // OK deletes the certificate files, and Cancel only dismisses.
                            deleteCertificatesFiles();
                        }
                    });
            dialogBuilder.setNegativeButton(
                    getResources().getText(R.string.cancel),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,
                                int whichButton) {
                            dialog.dismiss();
                        }
                    });
            result = dialogBuilder.create();
            break;
        }
        default:
            // Any other id goes to the Activity default.
            result = super.onCreateDialog(id);
            break;
        }
        return result;
    }

    /**
     * Runs before every showing of a managed dialog; only STATIC_MESSAGE_DIALOG is refreshed, from
     * messageTitleResource and messageResource.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        switch (id) {
        case STATIC_MESSAGE_DIALOG:
            ((AlertDialog) dialog).setTitle(messageTitleResource);
            ((AlertDialog) dialog).setMessage(getResources().getText(
                    messageResource));
            break;
        default:
            break;
        }
    }

    /**
     * A stored Google email means signed in, so the first branch logs out of Jingle and resets the
     * label and button at once, because no resume follows. The second branch opens the wizard, and
     * its outcome appears through loadSettings when this activity resumes.
     */
    public void jingleLoginHandler() {
        Settings mSettings = Settings.getInstance(this);
        String uname = mSettings.getString(Settings.Key.GoogleEmail);
        if (!StringUtils.isEmpty(uname)) {
            JingleWrapper jw = JingleWrapper.getInstance();
            jw.logoutJingle(this);
            gmailInfo.setText(R.string.jingle_google_login);
            gmailBtn.setText(R.string.sign_in);
            showToast(R.string.signed_out_gmail);
        } else {
            WizardUtils.launchGmailWizard(this);
        }
    }

    /**
     * Same pattern as jingleLoginHandler: a non-empty CCM email means signed in, so it ends the
     * session, removes the stored credential and resets the UI directly. Otherwise it launches the
     * CCM wizard.
     */
    public void ccmLoginHandler() {
        Settings mSettings = Settings.getInstance(this);

        String uname = mSettings.getString(Settings.Key.CCMEmail);
        if (!StringUtils.isEmpty(uname)) {
            CCMSession.signout(this);
            CCMSession.removeCCMCredential(this);
            ccmInfo.setText(R.string.corporate_email_ccm);
            ccmBtn.setText(R.string.sign_in);

            showToast(R.string.signed_out_ccm);
        } else {
            WizardUtils.launchCCMWizard(this);
        }
    }

}
