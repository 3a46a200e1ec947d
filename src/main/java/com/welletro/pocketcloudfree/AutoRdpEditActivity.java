/*
 * Edits one remote desktop connection entry and saves it. onCreate picks a free or full layout for
 * phone or tablet, wires the widgets, and either creates a new connection or loads one by the id
 * passed in the intent. Resolution is held in three widgets at once: the summary field, the width
 * and height fields, and the preset dropdown. The dropdown listener, updateResolution and
 * doneResolution keep them in step. In the full layout the resolution controls sit on a second
 * flipper page that a touch on the summary field opens and the back key closes after validation,
 * and onSave writes every field back into the connection and closes the screen only if the save
 * succeeds.
 */
package com.welletro.pocketcloudfree;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;
import android.widget.ViewFlipper;

import com.welletro.pocketcloudfree.dialogs.UpgradeAppDialog;
import com.welletro.pocketcloudfree.helper.LogWrapper;
import com.welletro.pocketcloudfree.helper.ViewUtilities;
import com.welletro.pocketcloudfree.keyboard.KeyboardLayout;
import com.welletro.pocketcloudfree.rdp.RdpConnection;
import com.welletro.pocketcloudfree.rdp.data.RdpDaoFactory;
import com.welletro.pocketcloudfree.stats.Counters;
import com.welletro.pocketcloudfree.utils.AppUtils;
import com.welletro.pocketcloudfree.utils.DeviceUtils;
import com.welletro.pocketcloudfree.utils.StringUtils;

/**
 * Activity Class for editing and saving the automatic connection
 */
public class AutoRdpEditActivity extends ParentActivity {

    /**
     * Dialog id that upsell passes to showDialog and that onCreateDialog matches to build the
     * upgrade dialog.
     */
    private static final int UPSELL_DIALOG = 0;
    private EditText user;
    private EditText domain;
    private EditText pass;
    /**
     * Looked up only in the full layout. In the free layout this and fileRedirection stay null,
     * which is why loadCloud and onSave check AppUtils.isFree before touching them.
     */
    private ToggleButton nla;
    private ToggleButton fileRedirection;
    private TextView name;
    /**
     * Read-only summary showing either "W x H" or the auto resolution text. It is hidden in the
     * free layout; in the full layout a touch on it opens the resolution page.
     */
    private EditText resolutionField;
    private EditText resolutionWidth;
    private EditText resolutionHeight;
    private Spinner resolutionDropDown;
    private Spinner keyboard;
    private ToggleButton enableCustomResolution;
    /**
     * Inflated separately from the main layout. In the full version it becomes child 1 of the
     * flipper; in the free version it is never attached, so its width and height fields still
     * carry values for onSave but are not on screen.
     */
    private View resolutionSettings;
    /**
     * Null in the free layout, so onKeyDown checks it before flipping pages.
     */
    private ViewFlipper flipper;
    /**
     * The entry being edited; onSave writes every widget's value back into this same object before
     * saving it.
     */
    private RdpConnection connection;
    private TextView customResolutionWidthLabel;
    private TextView customResolutionHeightLabel;
    private Button saveBtn;
    private TextView fileRedirectionText;
    /**
     * Empty or null means a new connection is created; otherwise it is the id used to load the
     * existing one.
     */
    private String cloudId;
    private TextView resolutionLabel;
    private TextView enableCustomResolutionLabel;

    /* (non-Javadoc)
     * @see com.welletro.pocketcloudfree.ParentActivity#onCreate(android.os
     *        .Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A window feature must be requested before setContentView, so this call has to stay ahead
        // of the layout choice below.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        if (AppUtils.isFree()) {
            if (DeviceUtils.isPhone()) {
                setContentView(R.layout.auto_rdp_edit_free);
            } else {
                // Applied before setContentView so the tablet layout is built with the
                // dialog-style window theme.
                setTheme(android.R.style.Theme_Dialog);
                setContentView(R.layout.tablet_auto_rdp_edit_free);

            }
            // In the free layout the preset dropdown comes from the main layout, not from the
            // inflated settings view.
            resolutionDropDown = (Spinner) findViewById(R.id.res_spinner_auto);
            resolutionSettings = getLayoutInflater().inflate(R.layout.resolution_settings, null);
            resolutionHeight = (EditText) resolutionSettings.findViewById(R.id.resolution_height_field);
            resolutionWidth = (EditText) resolutionSettings.findViewById(R.id.resolution_width_field);
            resolutionLabel = (TextView) resolutionSettings.findViewById(R.id.res_spinner_label);
            resolutionField =(EditText) findViewById(R.id.resolution_field);
            resolutionField.setVisibility(View.GONE);
            enableCustomResolution = (ToggleButton) resolutionSettings.findViewById(R.id.enable_custom_res);
            customResolutionHeightLabel = (TextView) resolutionSettings.findViewById(R.id.custom_res_height_label);
            customResolutionWidthLabel = (TextView) resolutionSettings.findViewById(R.id.custom_res_width_label);
        } else {
            if (DeviceUtils.isPhone()){
                setContentView(R.layout.auto_rdp_edit_full);
                resolutionSettings = getLayoutInflater().inflate(R.layout.resolution_settings, null);
                resolutionSettings.setBackgroundResource(R.drawable.backrepeat);
            } else {
                setTheme(android.R.style.Theme_Dialog);
                setContentView(R.layout.tablet_auto_rdp_edit_full);
                resolutionSettings = getLayoutInflater().inflate(R.layout.resolution_settings_tablet, null);
            }
            resolutionField = (EditText) findViewById(R.id.resolution_field);
            // Touches on the summary field are routed to onResolutionFieldTouched, which flips to
            // the settings page instead of editing the text.
            resolutionField.setOnTouchListener(onResolutionFieldTouched);
            nla = (ToggleButton) findViewById(R.id.nla_mode_toggle_auto);
            fileRedirection = (ToggleButton) findViewById(R.id.file_redirection_switch_mode_toggle);
            fileRedirectionText = (TextView) findViewById(R.id.file_redirection_switch_mode_text);
            // Without an SD card the file redirection row is hidden, but the toggle still keeps
            // whatever state loadCloud gives it, and onSave saves that state.
            if (!DeviceUtils.isSDCardAvailable()){
                fileRedirection.setVisibility(View.GONE);
                fileRedirectionText.setVisibility(View.GONE);
            }
            resolutionDropDown = (Spinner) resolutionSettings.findViewById(R.id.res_spinner);
            enableCustomResolution = (ToggleButton) resolutionSettings.findViewById(R.id.enable_custom_res);
            enableCustomResolution.setVisibility(View.VISIBLE);
            // Picks between the upsell handler and the real custom-resolution handler by the free
            // flag.
            enableCustomResolution.setOnClickListener(AppUtils.isFree()? toggleCustomResolutionFree : toggleCustomResolution);
            enableCustomResolutionLabel = (TextView) resolutionSettings.findViewById(R.id.enable_custom_res_label);
            enableCustomResolutionLabel.setVisibility(View.VISIBLE);
            customResolutionHeightLabel = (TextView) resolutionSettings.findViewById(R.id.custom_res_height_label);
            customResolutionWidthLabel = (TextView) resolutionSettings.findViewById(R.id.custom_res_width_label);
            resolutionHeight = (EditText) resolutionSettings.findViewById(R.id.resolution_height_field);
            resolutionWidth = (EditText) resolutionSettings.findViewById(R.id.resolution_width_field);
            resolutionLabel = (TextView) resolutionSettings.findViewById(R.id.res_spinner_label);

            flipper = (ViewFlipper) findViewById(R.id.view_flipper);
            // Inserted at index 1 so the main form stays child 0. onResolutionFieldTouched and
            // onKeyDown both depend on this order.
            flipper.addView(resolutionSettings, 1);
        }
        // When the intent carries this extra, the title switches to the edit string; the extra's
        // value is not otherwise read.
        if(getIntent().getStringExtra("com.welletro.pocketcloudfree.cloud.edit") != null){
            ((TextView)findViewById(R.id.title)).setText(R.string.edit_computer);
        }
        user = (EditText) findViewById(R.id.user_auto);
        pass = (EditText) findViewById(R.id.password_auto);
        domain = (EditText) findViewById(R.id.domain_auto);
        name = (TextView) findViewById(R.id.description_auto);
        saveBtn = (Button) findViewById(R.id.save_auto);
        saveBtn.setOnClickListener(onSave);
        keyboard = (Spinner) findViewById(R.id.kb_spinner_auto);
        ArrayAdapter<CharSequence> adapter;
        // The free and full preset lists come from different arrays, so the same resolution sits
        // at different positions. That is why later preset indexes differ by version.
        if (AppUtils.isFree()){
            adapter = ArrayAdapter.createFromResource(this, R.array.resolutions_free,
                    android.R.layout.simple_spinner_item);
        } else {
            adapter = ArrayAdapter.createFromResource(this, R.array.resolutions,
                    android.R.layout.simple_spinner_item);

        }
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        resolutionDropDown.setAdapter(adapter);
        resolutionDropDown.setOnItemSelectedListener(resolutionDropDownSelected);

        // Keyboard layouts come from the native methods. The array order here must match the
        // dropdown order, because onSave looks up the code by dropdown position.
        int totalLanguageCount = getLanguageCount();
        languages = new KeyboardLayout[totalLanguageCount];
        for (int i = 0; i < totalLanguageCount; i++) {
            String name = getLanguageName(i);
            int code = getLanguageCode(i);
            KeyboardLayout layout = new KeyboardLayout(code, name);
            languages[i] = layout;
        }
        ArrayAdapter<KeyboardLayout> kbAdapter = new ArrayAdapter<KeyboardLayout>(this,
                android.R.layout.simple_spinner_item, languages);
        kbAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        keyboard.setAdapter(kbAdapter);
        cloudId = getIntent().getStringExtra("com.welletro.pocketcloudfree.cloud.id");
        try {
            if (StringUtils.isEmptyOrNull(cloudId)) {
                connection = RdpDaoFactory.getDefaultDao(getApplicationContext()).newImpl();
                DisplayMetrics metrics = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(metrics);
                // Preselects a preset by screen density. For example, density 1.5 selects index 5
                // in the full version and 3 in the free version, while density 0.75 selects 3 or
                // 1.
                if (metrics.density > 1) {
                    resolutionDropDown.setSelection(AppUtils.isFree() ? 3 : 5);
                } else if (metrics.density < 1) {
                    resolutionDropDown.setSelection(AppUtils.isFree() ? 1 : 3);
                } else {
                    resolutionDropDown.setSelection(AppUtils.isFree() ? 2 : 4);
                }
            } else {
                // If loading fails, the screen closes and connection stays null;
                // updateResolution checks for that.
                connection = RdpDaoFactory.getMemoryDao(this).getById(cloudId);
                loadCloud();
            }
        } catch (Exception e) {
            LogWrapper.e("Failed to edit automatic rdp connection.", e);
            finish();
        }
        // For a new connection the width and height fields are still empty here, so parsing fails
        // and updateResolution falls back to the connection's stored size. For a loaded connection
        // in the full version, loadCloud has already called it and this call re-applies the same
        // values.
        updateResolution();
    }

    /**
     * Copies the loaded connection into the widgets. The free version only maps the stored size to
     * a preset, while the full version goes through updateResolution, which may switch on custom
     * mode, and also sets the two toggles.
     */
    private void loadCloud() {
        user.setText(connection.getUser());
        pass.setText(connection.getPassword());
        if (AppUtils.isFree()){
            resolutionDropDown.setSelection(ViewUtilities.getSpinnerIndexForResolution(
                    connection.getResolution().width(), connection.getResolution().height()));
        } else {
            updateResolution();
            // A stored value of 1 means on; any other value leaves the toggle off.
            nla.setChecked(connection.getNla() == 1);
            if (fileRedirection != null ){
                fileRedirection.setChecked(connection.getFileRedirection() == 1);
            }
        }
        name.setText(connection.getName());
        // getLanguageIndex turns the stored layout code into the dropdown position.
        keyboard.setSelection(getLanguageIndex(connection.getKbLayout()));
        domain.setText(connection.getDomain());
    }

    protected void upsell() {
        showDialog(UPSELL_DIALOG);
    }

    /**
     * Click handler for the custom-resolution toggle in the free version: it shows the upgrade
     * dialog and unchecks the toggle again, so custom mode is never entered.
     */
    private View.OnClickListener toggleCustomResolutionFree = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            upsell();
            enableCustomResolution.setChecked(false);
        }

    };

    /**
     * Switches between custom and preset mode. Custom mode disables and fades the dropdown and
     * shows the width and height inputs. Preset mode reverses that and copies the selected preset
     * into the inputs, so onSave stores the preset and not leftover custom numbers.
     */
    private OnClickListener toggleCustomResolution = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (enableCustomResolution.isChecked()) {
                showCustomResolution();
                resolutionDropDown.setEnabled(false);
                fade(resolutionDropDown, false);
                fade(resolutionLabel, false);
            } else {
                hideCustomResolution();
                resolutionDropDown.setEnabled(true);
                fade(resolutionDropDown, true);
                fade(resolutionLabel, true);
                int index = resolutionDropDown.getSelectedItemPosition();
                // getSelectedItemPosition returns -1 when nothing is selected, in which case
                // preset 0 is used.
                int[] res = ViewUtilities.getResolution(index > -1 ? index : 0);
                resolutionWidth.setText("" + res[0]);
                resolutionHeight.setText("" + res[1]);
            }
        }
    };
    /**
     * Filled once in onCreate; onSave indexes it with the keyboard dropdown position.
     */
    KeyboardLayout[] languages;
    /**
     * Keeps the summary and the width and height fields in step with the dropdown. A preset width
     * of 0 means auto resolution, and both fields are then set to "0" so that doneResolution and
     * onSave treat it as auto.
     */
    private AdapterView.OnItemSelectedListener resolutionDropDownSelected = new AdapterView
            .OnItemSelectedListener() {
        public void onItemSelected(AdapterView<?> parent, View selected, int position, long id) {
            int[] res = ViewUtilities.getResolution(position);
            if (res[0] == 0 && resolutionDropDown.isEnabled()) {
                resolutionField.setText(R.string.auto_res);
                resolutionHeight.setText("0");
                resolutionWidth.setText("0");
            } else if (resolutionDropDown.isEnabled()) {
                resolutionField.setText(res[0] + " x " + res[1]);
                resolutionWidth.setText("" + res[0]);
                resolutionHeight.setText("" + res[1]);
            } else {
                int w = connection.getResolution().width();
                int h = connection.getResolution().height();
                resolutionField.setText(w + " x " + h);
                resolutionWidth.setText("" + w);
                resolutionHeight.setText("" + h);
            }
        }

        // Falls back to preset 0 with the same auto-or-size handling as a real selection.
        public void onNothingSelected(AdapterView<?> parent) {
            int[] res = ViewUtilities.getResolution(0);
            if (res[0] == 0) {
                resolutionField.setText(R.string.auto_res);
                resolutionHeight.setText("0");
                resolutionWidth.setText("0");
            } else {
                resolutionField.setText(res[0] + " x " + res[1]);
                resolutionWidth.setText("" + res[0]);
                resolutionHeight.setText("" + res[1]);
            }
        }
    };

    /**
     * Flips to the resolution page only from page 0 and only when no flip is running. Returning
     * true consumes the touch, so the text field's own touch handling does not run.
     */
    private View.OnTouchListener onResolutionFieldTouched = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (flipper.getDisplayedChild() == 0 && !flipper.isFlipping()) {
                flipper.setInAnimation(inFromRightAnimation());
                flipper.setOutAnimation(outToLeftAnimation());
                flipper.showNext();
            }
            return true;
        }
    };

    /**
     * Handling for the back key
     *
     * @param keyCode The keyCode that was pressed
     * @param event   The entire key event object
     * @return true if the event is consumed
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the back key is handled here; every other key goes to the parent.
        if (keyCode != KeyEvent.KEYCODE_BACK) {
            return super.onKeyDown(keyCode, event);
        } else {
            // On the settings page, back returns to the main form instead of closing the screen.
            if (flipper != null && flipper.getDisplayedChild() != 0) {
                if (flipper.getChildAt(1) == resolutionSettings) {
                    if (enableCustomResolution.isChecked()) {
                        // Invalid custom input returns false without flipping, so the user stays
                        // on the settings page after the toast.
                        if (doneResolution() == false) {
                            return false;
                        }
                    } else {
                        // In preset mode the inputs are reset from the selected preset. For
                        // example, a preset whose width is 0 shows the auto text with 0 and 0.
                        int[] res = ViewUtilities.getResolution(resolutionDropDown.getSelectedItemPosition());
                        resolutionWidth.setText("" + res[0]);
                        resolutionHeight.setText("" + res[1]);
                        if (res[0] == 0) {
                            resolutionField.setText(R.string.auto_res);
                        } else {
                            resolutionField.setText(res[0] + " x " + res[1]);
                        }
                    }
                }
                flipper.setInAnimation(inFromLeftAnimation());
                flipper.setOutAnimation(outToRightAnimation());
                flipper.showPrevious();
                return true;
            }
        }
        // Back on the main form closes the screen without saving.
        finish();
        return true;
    }

    /**
     * Enables, shows and fades in the custom width and height inputs and their labels;
     * hideCustomResolution fades them out and disables them.
     */
    private void showCustomResolution() {
        resolutionWidth.setEnabled(true);
        resolutionHeight.setEnabled(true);
        customResolutionWidthLabel.setEnabled(true);
        customResolutionHeightLabel.setEnabled(true);
        resolutionWidth.setVisibility(View.VISIBLE);
        resolutionHeight.setVisibility(View.VISIBLE);
        customResolutionWidthLabel.setVisibility(View.VISIBLE);
        customResolutionHeightLabel.setVisibility(View.VISIBLE);
        fade(resolutionWidth, true);
        fade(resolutionHeight, true);
        fade(customResolutionWidthLabel, true);
        fade(customResolutionHeightLabel, true);
    }

    private void hideCustomResolution() {
        fade(resolutionWidth, false);
        fade(resolutionHeight, false);
        fade(customResolutionWidthLabel, false);
        fade(customResolutionHeightLabel, false);
        resolutionWidth.setEnabled(false);
        resolutionHeight.setEnabled(false);
        customResolutionWidthLabel.setEnabled(false);
        customResolutionHeightLabel.setEnabled(false);
    }

    /**
     * Refreshes the resolution widgets from the current fields and makes the dropdown visible.
     */
    private void showResolutions() {
        updateResolution();
        resolutionDropDown.setVisibility(View.VISIBLE);
    }

    /**
     * Builds a rectangle from the width and height fields. If they are empty, invalid or give
     * width 0, it uses the connection's stored size instead. A final width of 0 shows auto
     * resolution. Otherwise it writes "W x H" and matches a preset. In the full version a non-zero
     * size with preset index 0 is treated as custom: the toggle is checked, the dropdown is
     * disabled and the inputs are shown.
     */
    private void updateResolution() {
        Rect r = new Rect();
        try {
            r.set(0, 0, Integer.parseInt(resolutionWidth.getText().toString().trim()), Integer
                    .parseInt(resolutionHeight.getText().toString().trim()));
        } catch (Exception e) {
            // no valid resolution entered, keep the empty rect
        }
        // The null check covers the case where loading an existing connection failed and the
        // screen is closing.
        if (connection != null && r.width() == 0) {
            r = connection.getResolution();
        }
        if (r.width() == 0) {
            resolutionField.setText(R.string.auto_res);
            resolutionWidth.setText("0");
            resolutionHeight.setText("0");
        } else {
            resolutionField.setText(r.width() + " x " + r.height());
            resolutionWidth.setText("" + r.width());
            resolutionHeight.setText("" + r.height());
            if (AppUtils.isFree()){
                resolutionDropDown.setSelection(ViewUtilities.getSpinnerIndexForResolution(
                        r.width(), r.height()));
            } else {
                int index = ViewUtilities.getSpinnerIndexForResolution(r.width(), r.height());
                if (index != 0) {
                    resolutionDropDown.setSelection(index);
                } else if (r.width() != 0) {
                    enableCustomResolution.setChecked(true);
                    resolutionDropDown.setEnabled(false);
                    fade(resolutionDropDown, false);
                    fade(resolutionLabel, false);
                    showCustomResolution();
                } else {
                    resolutionDropDown.setSelection(0);
                }
            }
        }
    }

    /**
     * Validates the custom width and height typed on the settings page, updates the summary, and
     * returns false after a toast when the input is rejected.
     */
    private boolean doneResolution() {
        int w;
        int h;
        try {
            w = Integer.parseInt(resolutionWidth.getText().toString().trim());
            h = Integer.parseInt(resolutionHeight.getText().toString().trim());
        } catch (NumberFormatException e) {
            showToast(R.string.invalid_res);
            return false;
        }
        // Zero in exactly one field is rejected. Zero in both means auto resolution, for example 0
        // x 0 gives the auto text, and a note is shown when custom mode was on.
        if (h == 0 || w == 0) {
            if (w == 0 && h != 0 || h == 0 && w != 0) {
                showToast(R.string.invalid_res);
                return false;
            }
            resolutionField.setText(R.string.auto_res);
            if (enableCustomResolution.isChecked()) {
                showToast(R.string.enabling_auto_resolution);
            }
        } else {
            // The parent's bitmap memory check runs before the minimum-size check. For example,
            // 800 x 300 passes the memory check but fails because the height is below 400, while
            // 1024 x 768 passes both if memory allows.
            if (!checkMemoryForBitmap(w, h)) {
                showToast(R.string.invalid_res_too_big);
                return false;
            }
            if (w < 400 || h < 400) {
                showToast(R.string.invalid_res);
                return false;
            }
            // setting the fields
            resolutionField.setText(w + " x " + h);
            resolutionWidth.setText("" + w);
            resolutionHeight.setText("" + h);
        }
        // The soft keyboard is hidden only on success, because failed input returns earlier.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(resolutionWidth.getWindowToken(), 0);
        return true;
    }

    /**
     * Copies every widget into the connection and saves it through the default DAO, even when the
     * entry was loaded from the memory DAO.
     */
    private View.OnClickListener onSave = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            connection.setUser(user.getText().toString().trim());
            connection.setPassword(pass.getText().toString());
            int w = 0;
            int h = 0;
            try {
                w = Integer.parseInt(resolutionWidth.getText().toString().trim());
                h = Integer.parseInt(resolutionHeight.getText().toString().trim());
            } catch (NumberFormatException e) {
                // invalid numbers, default is 0, 0
            }
            // Unparseable width or height is stored as 0 x 0, the same size the rest of the screen
            // shows as auto resolution.
            connection.setResolution(new Rect(0, 0, w, h));
            connection.setName(name.getText().toString().trim());
            // A blank name is stored as null rather than an empty string.
            if (connection.getName().equals("")) {
                connection.setName(null);
            }
            connection.setKbLayout(languages[keyboard.getSelectedItemPosition()].getCode());
            // The free version always stores 0 for both options, since its layout has no toggles
            // for them.
            if (AppUtils.isFree()) {
                connection.setNla(0);
                connection.setFileRedirection(0);
            } else {
                connection.setNla(nla.isChecked() ? 1 : 0);
                connection.setFileRedirection(fileRedirection.isChecked() ? 1 : 0);
            }
            connection.setDomain(domain.getText().toString().trim());
            try {
                // The counter name combines create or update with the connection type. For
                // example, id 5 on an automatic connection increments
                // "rdp.connections.update.nat", and a negative id on a direct one increments
                // "rdp.connections.create.direct".
                Counters.increment("rdp.connections." + (connection.getId() >= 0 ? "update" : "create") + (connection.isAutomatic() ? ".nat" : ".direct"));
                RdpDaoFactory.getDefaultDao(getApplicationContext()).save(connection);
            } catch (Exception e) {
                LogWrapper.e("saving automatic rdp connection failed:" + e.getMessage());
                // On a failed save the error is logged and the screen stays open with the user's
                // input intact.
                return;
            }
            finish();
        }
    };

    /**
     * Android's managed dialogs call this once per id and then reuse the dialog, so the upgrade
     * dialog is built only on the first upsell.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case UPSELL_DIALOG:
                dialog = new UpgradeAppDialog(this);
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Native methods that provide the keyboard layout table. Count, name and code are read by
     * position in onCreate, and getLanguageIndex maps a stored layout code back to a position.
     */
    public native int getLanguageCode(int position);

    public native int getLanguageCount();

    public native int getLanguageIndex(int keyboardLayout);

    public native String getLanguageName(int position);
}
