/*
 * Presents a form for creating or editing one saved RDP computer and writes the result back
 * through ConnectionManager. onCreate loads the RDPSessionInfo from the launching Intent, inflates
 * phone or tablet layouts and places them in a ViewFlipper. The flipper's first child is the main
 * settings page, and its second slot is swapped between the gateway page and the resolution page
 * as each is opened. populateFields copies the stored connection into the widgets, and the
 * listeners keep the resolution summary, the width/height fields and the gateway toggles
 * consistent. onSave reads every widget into a new RDPSessionInfo.Builder. Free, unsubscribed
 * accounts get a reduced option set and an upgrade dialog when they touch paid features.
 */
package com.welletro.pocketcloudfree;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;
import android.widget.ViewFlipper;

import com.welletro.pocketcloudfree.accounts.AccountInfo;
import com.welletro.pocketcloudfree.connection.ConnectionManager;
import com.welletro.pocketcloudfree.connection.ConnectionUtils;
import com.welletro.pocketcloudfree.connection.SessionInfo;
import com.welletro.pocketcloudfree.connection.fields.SessionFields;
import com.welletro.pocketcloudfree.connection.types.RDPSessionInfo;
import com.welletro.pocketcloudfree.dialogs.UpgradeAppDialog;
import com.welletro.pocketcloudfree.helper.AnimationHelper;
import com.welletro.pocketcloudfree.helper.LogWrapper;
import com.welletro.pocketcloudfree.helper.ViewUtilities;
import com.welletro.pocketcloudfree.keyboard.KeyboardLayout;
import com.welletro.pocketcloudfree.licensing.AuthorizedActivity;
import com.welletro.pocketcloudfree.secure.Crypto;
import com.welletro.pocketcloudfree.utils.AppUtils;
import com.welletro.pocketcloudfree.utils.DeviceUtils;
import com.welletro.pocketcloudfree.utils.StringUtils;

/**
 * For viewing an individual saved RDP computer
 */
public class RdpEditActivity extends AuthorizedActivity
{

    private static final String TAG = "RdpEditActivity";

    /**
     * Color depth array that correlates to the color depth spinner
     */
    private static final int[] colorDepths = new int[]
    {
            16, 24, 32
    };

    /**
     * "Please upgrade" dialog
     */
    private static final int UPSELL_DIALOG = 0;

    /**
     * Default color depth in the spinner (index)
     */
    private static final int DEFAULT_DESKTOP_COLOR_DEPTH_ITEM = 0;

    /**
     * The four native methods are implemented outside Java and together describe the available
     * keyboard layouts. populateLocaleFields walks indices 0 to getLanguageCount()-1 through
     * getLanguageName and getLanguageCode. populateFields maps a stored locale back to a spinner
     * position with getLanguageIndex.
     */
    public native int getLanguageCount();

    public native String getLanguageName(int index);

    public native int getLanguageCode(int index);

    public native int getLanguageIndex(int locale);

    /**
     * Filled by populateLocaleFields and indexed in step with the keyboard spinner, so the spinner
     * position read in onSave maps directly to languages[position].getCode(). It must be built
     * before getLocaleAdapter wraps it.
     */
    private KeyboardLayout[] languages;

    /**
     * These two views are used only by onResume, which moves the initial focus from the
     * autocomplete field to the layout.
     */
    private AutoCompleteTextView mAutoCompleteTextView;
    private LinearLayout mLinearLayout;
    /**
     * Lives on the resolution page. Its enabled state doubles as the mode flag that itemListener
     * reads: enabled means a preset is chosen, while disabled means custom mode or a locked
     * (ccmanaged) entry.
     */
    private Spinner resolutionSelector;
    private Spinner keyboard;
    private EditText rdpHost;
    private EditText rdpPort;
    private EditText rdpUsername;
    private EditText rdpPassword;
    private EditText rdpDomain;
    private EditText rdpLoadBalancing;
    private ToggleButton console;
    private ToggleButton nla;
    private ToggleButton fileRedirection;
    private ToggleButton enableRDGateway;
    private EditText rdgwHost;
    private EditText rdgwUsername;
    private EditText rdgwPassword;
    private EditText rdgwDomain;
    /**
     * A non-focusable copy of the gateway host shown on the main page. It is refreshed from
     * rdgwHost when the user leaves the gateway page, and tapping it opens that page.
     */
    private EditText rdgwHostPreview;
    private TextView gwAddressLabel;
    private TextView gwUsernameLabel;
    private TextView gwPasswordLabel;
    private TextView rdgwDomainLabel;
    private EditText rdpLabel;
    /**
     * Summary of the chosen resolution on the main page, such as "1280 x 800" or the auto_res
     * text. Touching it opens the resolution page through resTouchListener.
     */
    private EditText resolutionField;
    private Button saveBtn;
    private Button backBtn;
    private View root;
    private View resolutionSettings;
    private View rdpSettings;
    private View rdgwSettings;
    /**
     * Width and height hold the values onSave actually stores, and every resolution path writes
     * both of them. A pair of "0" and "0" is displayed as automatic.
     */
    private EditText resolutionWidth;
    private EditText resolutionHeight;
    private ToggleButton enableCustomResolution;
    private TextView enableCustomResolutionLabel;
    private TextView customResolutionWidthLabel;
    private TextView customResolutionHeightLabel;
    private ToggleButton useRdpCredentials;
    private TextView useRdpCredentialsLabel;
    private TextView resolutionLabel;
    private Spinner desktopColorDepth;

    /**
     * Connection being edited
     */
    private RDPSessionInfo connection;
    /**
     * Child 0 is always rdpSettings. Child 1 is either rdgwSettings or resolutionSettings, swapped
     * in by the two touch listeners before flipping forward, so checking getChildAt(1) tells which
     * sub-page is currently loaded.
     */
    private ViewFlipper flipper;
    /**
     * Keeps resolutionField and the width/height fields in step with the resolution spinner. Where
     * the numbers come from depends on the mode: a preset, the typed custom values, or the stored
     * connection.
     */
    private AdapterView.OnItemSelectedListener itemListener = new AdapterView.OnItemSelectedListener()
    {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position,
                long id)
        {
            int[] res;
            String rField;
            int w, h;

            // An enabled spinner means the user picked a preset, so the position is converted with
            // ViewUtilities.getResolution.
            if (parent.isEnabled())
            {
                res = ViewUtilities.getResolution(position);
                w = res[0];
                h = res[1];
            }
            else if (enableCustomResolution.isChecked()) // Parse selected
            // resolution
            {
                // Custom mode with text that does not parse, for example width "1280" and an empty
                // height, throws NumberFormatException. The user gets invalid_res and the fields
                // fall back to preset 1.
                try
                {
                    w = Integer.parseInt(resolutionWidth.getText().toString()
                            .trim());
                    h = Integer.parseInt(resolutionHeight.getText().toString()
                            .trim());
                }
                catch (NumberFormatException e)
                {
                    showToast(R.string.invalid_res);
                    res = ViewUtilities.getResolution(1);
                    w = res[0];
                    h = res[1];
                }
            }
            else
            // Using previously defined res, leave it alone!!!
            {
                // The spinner is disabled but custom mode is off, as after enableComponents(false)
                // for a ccmanaged entry. The stored resolution is echoed back unchanged.
                w = connection.resolution().width();
                h = connection.resolution().height();
            }

            // A zero in either dimension makes the product 0, so 0 x 768 is normalized to 0 x 0
            // and shown as the auto_res text. Otherwise the summary reads like "1024 x 768".
            if (w * h == 0)
            {
                w = 0;
                h = 0;
                rField = getString(R.string.auto_res);
            }
            else
            {
                rField = w + " x " + h;
            }

            resolutionField.setText(rField);
            resolutionHeight.setText("" + h);
            resolutionWidth.setText("" + w);
        }

        // Falls back to spinner entry 0. A zero width from getResolution(0) is shown as auto with
        // "0"/"0" fields; otherwise its numbers are written.
        @Override
        public void onNothingSelected(AdapterView<?> parent)
        {
            int[] res = ViewUtilities.getResolution(0);
            LogWrapper.d("(ns) Setting resolution field to " + res[0] + "x"
                    + res[1]);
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
     * One click handler for several toggles, dispatched on the view id. A ToggleButton has already
     * flipped its checked state when onClick runs, so isChecked() reports the new value.
     */
    private View.OnClickListener toggleListener = new View.OnClickListener()
    {
        public void onClick(View v)
        {
            AccountInfo userInfo = AccountInfo.retrieve();
            ToggleButton tb = ((ToggleButton) v);
            switch (v.getId())
            {
            // Turning the gateway on shows the host and credential toggle; turning it off hides
            // them and, through setGatewayVisibility, also hides the credentials and forces
            // useRdpCredentials on.
            case R.id.enable_rdgw:
                if (tb.isChecked())
                {
                    LogWrapper.d("Showing gateway fields.");
                    setGatewayVisibility(View.VISIBLE);
                }
                else
                {
                    LogWrapper.d("Hiding gateway fields.");
                    setGatewayVisibility(View.GONE);
                }
                break;
            // Checking "use RDP credentials" hides the separate gateway username, password and
            // domain; unchecking shows them again.
            case R.id.rdgw_default_credentials:
                if (tb.isChecked())
                {
                    setRDGWCredentialsVisibility(View.GONE);
                }
                else
                {
                    setRDGWCredentialsVisibility(View.VISIBLE);
                }
                break;
            case R.id.file_redirection_switch_mode_toggle:
                // Free, unsubscribed users cannot enable file redirection. The upgrade dialog is
                // shown, and tb.toggle() reverts the state the click just changed.
                if (AppUtils.isFree() && !userInfo.subscribed)
                {
                    LogWrapper.i("FRD not supported for free.");
                    upsell();
                    tb.toggle();
                }
                break;
            }
        }
    };

    /**
     * Builds a fresh RDPSessionInfo from the widgets instead of mutating connection. It carries
     * over the hostId, the automatic flag and the sort id, plus jid and status for automatic
     * entries. The object is built before validation, but nothing is stored unless every check in
     * the final if-chain passes, and finish() runs only after a save.
     */
    private View.OnClickListener onSave = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // New connection object
            RDPSessionInfo.Builder builder = new RDPSessionInfo.Builder();

            // GATHER INFO FROM VIEW
            String nickname = rdpLabel.getText().toString().trim();
            // All whitespace is stripped, not only at the ends, so " my host " becomes "myhost".
            String address = rdpHost.getText().toString().trim()
                            .replaceAll("\\s", "");

            String portStr = rdpPort.getText().toString().trim();
            // Stays -1 when the port text is not a number. validPort below rejects that case
            // before anything is saved.
            int port = -1;

            try
            {
                port = Integer.valueOf(portStr);
            }
            catch (NumberFormatException e)
            {
                // Nothing to do.
            }

            String domain = rdpDomain.getText().toString().trim();
            String loadbalancing = rdpLoadBalancing.getText().toString()
                    .trim();

            String uname = rdpUsername.getText().toString().trim();
            String upass = rdpPassword.getText().toString();

            int indx = keyboard.getSelectedItemPosition();
            // Spinner positions match the languages array built by populateLocaleFields, so the
            // position selects the locale code directly.
            int locale = languages[indx].getCode();

            int w = 0;
            int h = 0;

            // Defaults before parsing: non-ccmanaged connections start from spinner entry 0's
            // resolution, and ccmanaged ones from 0 x 0. If the width parses but the height then
            // fails, the new width is kept alongside the default height.
            if (!connection.ccmanaged())
            {
                int[] res = ViewUtilities.getResolution(0);
                w = res[0];
                h = res[1];
            }

            try
            {
                w = Integer.parseInt(resolutionWidth.getText().toString()
                        .trim());
                h = Integer.parseInt(resolutionHeight.getText().toString()
                        .trim());
            }
            catch (NumberFormatException e)
            {
                // Invalid resolution entered, keep the default
            }

            builder.hostId(connection.hostId());
            builder.automatic(connection.automatic());

            // Automatic connections are looked up in ConnectionManager by hostId so that the
            // fullJID and status of the discovered entry are copied onto the builder. If the
            // lookup returns null, neither value is set.
            if (connection.automatic()) // Persist status and jid
            {
                String hostId = connection.hostId();
                SessionInfo old = ConnectionManager.getInstance(
                        RdpEditActivity.this).get(hostId, true, 200);
                if (old != null)
                {
                    LogWrapper.d("Persisting status and jid from discovered map.");
                    builder.fullJID(old.fullJID());
                    builder.status(old.status());
                }
            }

            if (TextUtils.isEmpty(nickname))
            {
                if (TextUtils.isEmpty(uname))
                {
                    // Generate computer name if none was given
                    nickname = address;
                }
                else
                {
                    nickname = uname + "@" + address;
                }
            }

            // Set fields.
            builder.name(nickname);
            builder.address(address);
            builder.username(uname).password(upass);
            builder.domain(domain);
            builder.loadBalanceInfo(loadbalancing);
            builder.port(port);
            builder.keyboardLocale(locale);
            builder.resolution(w, h);

            SessionInfo rdp = builder.build();
            // The sort id is set on the built object so the saved entry keeps the same sort id as
            // the connection being edited.
            rdp.setSortID(connection.getSortID()); // Don't forget sortid!!
            rdp.put(SessionFields.consoleEnabled, console.isChecked());
            rdp.put(SessionFields.nlaEnabled, nla.isChecked());
            rdp.put(SessionFields.flashMemoryRedirectionEnabled,
                    fileRedirection.isChecked());
            // The spinner position indexes colorDepths, so positions 0, 1 and 2 store 16, 24 and
            // 32. populateFields performs the reverse mapping.
            rdp.put(SessionFields.desktopColorDepth,
                    colorDepths[desktopColorDepth
                            .getSelectedItemPosition()]);

            // Gateway settings are stored only while the gateway toggle is on. The separate
            // gateway username, password and domain are stored only when RDP credentials are not
            // reused, and the gateway password passes through Crypto.encrypt first.
            if (enableRDGateway.isChecked())
            {
                String gwHost = rdgwHost.getText().toString().trim();
                String gwUname = rdgwUsername.getText().toString().trim();
                String gwUpass = rdgwPassword.getText().toString();
                String gwDomain = rdgwDomain.getText().toString().trim();
                rdp.put(SessionFields.gatewayServer, gwHost);
                rdp.put(SessionFields.gatewayUseRDPCredentials,
                        useRdpCredentials.isChecked());
                if (!useRdpCredentials.isChecked())
                {
                    rdp.put(SessionFields.gatewayUsername, gwUname);
                    rdp.put(SessionFields.gatewayPassword,
                            Crypto.encrypt(gwUpass));
                    rdp.put(SessionFields.gatewayDomain, gwDomain);
                }
            }

            // Validation order: the address and then the port are required only for non-automatic
            // entries. Next, the port must parse within 0..65535. Finally, the address must be
            // non-empty in every case, automatic entries included.
            if (!connection.automatic()
                    && TextUtils.isEmpty(rdpHost.getText()))
            {
                showToast(R.string.address_required);
            }
            else if (!connection.automatic()
                    && TextUtils.isEmpty(rdpPort.getText()))
            {
                showToast(R.string.port_required);
            }
            else if (!validPort())
            {
                showToast(R.string.invalid_port);
            }
            else
            {
                if (TextUtils.isEmpty(rdpHost.getText()))
                {
                    showToast(R.string.address_required);
                }
                else
                {
                    // Saving and then finishing returns to the caller. On any failed check the
                    // activity stays open and shows a toast.
                    ConnectionManager.getInstance(RdpEditActivity.this).save(
                            rdp);
                    finish();
                }
            }
        }
    };

    /**
     * Opens the gateway page when the preview field is tapped. Only ACTION_UP acts; other actions
     * return true so the gesture stays with this view. If slot 1 holds the resolution page, it is
     * replaced by rdgwSettings first. The flip happens only from page 0 while no automatic
     * flipping runs, and prepareRDGatewayView sets field visibility before the page is shown.
     */
    private View.OnTouchListener rdgwSettingsListener = new View.OnTouchListener()
    {
        @Override
        public boolean onTouch(View v, MotionEvent event)
        {
            if (event.getAction() == MotionEvent.ACTION_UP)
            {
                v.clearFocus();
                if (flipper.getChildAt(1) == resolutionSettings)
                {
                    try
                    {
                        // Any failure from removeViewAt is swallowed so the addView below still
                        // runs.
                        flipper.removeViewAt(1);
                    }
                    catch (Exception e)
                    {

                    }
                    flipper.addView(rdgwSettings, 1);
                }
                if (flipper.getDisplayedChild() == 0
                        && !flipper.isFlipping())
                {
                    flipper.setInAnimation(AnimationHelper.InFromRight());
                    flipper.setOutAnimation(AnimationHelper.OutToLeft());
                    prepareRDGatewayView();
                    flipper.showNext();
                    return true;
                }
                return false;
            }
            return true;
        }
    };

    /**
     * Mirrors rdgwSettingsListener for the resolution summary. It swaps resolutionSettings into
     * slot 1 if the gateway page is there, and prepareResolutionsView refreshes the page before
     * flipping forward.
     */
    private View.OnTouchListener resTouchListener = new View.OnTouchListener()
    {
        @Override
        public boolean onTouch(View v, MotionEvent event)
        {
            if (event.getAction() == MotionEvent.ACTION_UP)
            {
                v.clearFocus();
                if (flipper.getChildAt(1) == rdgwSettings)
                {
                    try
                    {
                        flipper.removeViewAt(1);
                    }
                    catch (Exception e)
                    {

                    }
                    flipper.addView(resolutionSettings, 1);
                }
                if (flipper.getDisplayedChild() == 0
                        && !flipper.isFlipping())
                {
                    flipper.setInAnimation(AnimationHelper.InFromRight());
                    flipper.setOutAnimation(AnimationHelper.OutToLeft());
                    prepareResolutionsView();
                    flipper.showNext();
                    return true;
                }
                return false;
            }
            return true;
        }
    };

    /**
     * On page 0 this closes the activity. On a sub-page it validates before going back: the
     * resolution page must pass doneResolution, and an enabled gateway needs a host, which is then
     * copied to the main page's preview. The early returns keep the user on the sub-page with the
     * toast showing.
     */
    private View.OnClickListener onBack = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            if (flipper.getDisplayedChild() == 0)
            {
                finish();
            }
            else
            {
                if (flipper.getCurrentView() == resolutionSettings)
                {
                    if (!doneResolution())
                    {
                        return;
                    }
                }
                else
                {
                    if (enableRDGateway.isChecked())
                    {
                        if (TextUtils.isEmpty(rdgwHost.getText()))
                        {
                            showToast(R.string.address_required);
                            return;
                        }
                        else
                        {
                            rdgwHostPreview.setText(rdgwHost.getText());
                        }
                    }
                }

                // Save is shown again because prepareResolutionsView hides it on tablets while the
                // resolution page is open.
                saveBtn.setVisibility(View.VISIBLE);
                flipper.setInAnimation(AnimationHelper.InFromLeft());
                flipper.setOutAnimation(AnimationHelper.OutToRight());
                flipper.showPrevious();
            }
        }
    };

    /**
     * Handles the custom-resolution toggle. Free, unsubscribed users see the upgrade dialog and
     * the toggle is forced off. Otherwise, checking it reveals width/height and disables the
     * spinner, which is the mode flag itemListener reads. Unchecking does the reverse and reloads
     * the fields from the spinner.
     */
    private View.OnClickListener toggleRes = new View.OnClickListener()
    {

        @Override
        public void onClick(View v)
        {
            AccountInfo userInfo = AccountInfo.retrieve();
            if (AppUtils.isFree() && !userInfo.subscribed)
            {
                upsell();
                enableCustomResolution.setChecked(false);
            }
            else if (enableCustomResolution.isChecked())
            {
                showCustomResolution();
                resolutionSelector.setEnabled(false);
                AnimationHelper.Fade(resolutionSelector, false);
                AnimationHelper.Fade(resolutionLabel, false);
            }
            else
            {
                hideCustomResolution();
                resolutionSelector.setEnabled(true);
                AnimationHelper.Fade(resolutionSelector, true);
                AnimationHelper.Fade(resolutionLabel, true);

                int[] res;
                int index = resolutionSelector.getSelectedItemPosition();

                // A selected position other than 0 uses its preset. Position 0, or no selection
                // (-1), gives 0 x 1 for ccmanaged connections and entry 0's resolution for all
                // others.
                if (index > -1 && index != 0)
                {
                    res = ViewUtilities.getResolution(index);
                }
                else if (connection.ccmanaged())
                {
                    res = new int[]
                            {
                                    0, 1
                            };
                }
                else
                {
                    res = ViewUtilities.getResolution(0);
                }

                resolutionWidth.setText("" + res[0]);
                resolutionHeight.setText("" + res[1]);
            }
        }
    };

    /**
     * Turns every input, toggle and spinner, the save button and the container views on or off
     * together. onCreate passes !isCCManaged, so ccmanaged entries become read-only. backBtn is
     * not in the list, so going back still works.
     */
    private void enableComponents(boolean isEnable)
    {
        rdpPort.setEnabled(isEnable);
        rdpUsername.setEnabled(isEnable);
        rdpPassword.setEnabled(isEnable);
        rdpLabel.setEnabled(isEnable);
        rdpDomain.setEnabled(isEnable);
        rdpLoadBalancing.setEnabled(isEnable);
        rdpHost.setEnabled(isEnable);
        rdgwHost.setEnabled(isEnable);
        rdgwUsername.setEnabled(isEnable);
        rdgwPassword.setEnabled(isEnable);
        rdgwDomain.setEnabled(isEnable);
        saveBtn.setEnabled(isEnable);
        resolutionSelector.setEnabled(isEnable);
        resolutionField.setEnabled(isEnable);
        resolutionWidth.setEnabled(isEnable);
        resolutionHeight.setEnabled(isEnable);
        resolutionSettings.setEnabled(isEnable);

        rdpSettings.setEnabled(isEnable);
        rdgwSettings.setEnabled(isEnable);

        root.setEnabled(isEnable);
        flipper.setEnabled(isEnable);
        console.setEnabled(isEnable);
        nla.setEnabled(isEnable);
        fileRedirection.setEnabled(isEnable);
        useRdpCredentials.setEnabled(isEnable);
        enableRDGateway.setEnabled(isEnable);
        enableCustomResolution.setEnabled(isEnable);
        keyboard.setEnabled(isEnable);
        desktopColorDepth.setEnabled(isEnable);
    }

    /**
     * Order matters here. connection must be loaded before initializeGatewayFields reads its
     * gateway flag, and languages must exist before the keyboard adapter is built. The adapters
     * must be attached before populateFields selects positions. enableComponents runs after
     * showSettings or showLimitedSettings, so a ccmanaged entry stays disabled even where those
     * re-enable the label.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // The connection comes from the launching Intent through ConnectionUtils. It is never
        // modified here; onSave builds a new object from the widgets.
        connection = ConnectionUtils.getSessionInfo(getIntent())
                .getRDPSessionInfo();
        // The ccmanaged and discovered flags are Intent extras keyed by the SessionFields names,
        // and both default to false when absent.
        boolean isCCManaged = getIntent().getBooleanExtra(
                SessionFields.ccmanaged.name(), false);
        
        boolean isAutoDiscovery = getIntent().getBooleanExtra(
                SessionFields.discovered.name(), false);

        LayoutInflater li = getLayoutInflater();

        // Phones get full-screen layouts with a tiled background. Tablets get the tablet layouts
        // and the dialog theme.
        if (DeviceUtils.isPhone())
        {
            root = li.inflate(R.layout.rdp_settings_root, null);
            rdpSettings = li.inflate(R.layout.rdp_settings, null);
            rdgwSettings = li.inflate(R.layout.rdgw_settings, null);
            root.setBackgroundResource(R.drawable.backrepeat);
            resolutionSettings = li.inflate(R.layout.resolution_settings, null);
        }
        else
        {
            setTheme(android.R.style.Theme_Dialog);
            root = li.inflate(R.layout.rdp_settings_root_tablet, null);
            rdpSettings = li.inflate(R.layout.rdp_settings_tablet, null);
            rdgwSettings = li.inflate(R.layout.rdgw_settings_tablet, null);
            resolutionSettings = li
                    .inflate(R.layout.resolution_settings_tablet, null);
        }

        // A non-empty stored address means an existing computer, so the title switches to
        // edit_computer. Otherwise the layout's own title stays.
        if (!StringUtils.isEmpty(connection.address()))
        {
            ((TextView) root.findViewById(R.id.title))
                    .setText(R.string.edit_computer);
        }

        resolutionWidth = (EditText) resolutionSettings
                .findViewById(R.id.resolution_width_field);
        resolutionHeight = (EditText) resolutionSettings
                .findViewById(R.id.resolution_height_field);
        enableCustomResolution = (ToggleButton) resolutionSettings
                .findViewById(R.id.enable_custom_res);
        enableCustomResolutionLabel = (TextView) resolutionSettings
                .findViewById(R.id.enable_custom_res_label);
        customResolutionWidthLabel = (TextView) resolutionSettings
                .findViewById(R.id.custom_res_width_label);
        customResolutionHeightLabel = (TextView) resolutionSettings
                .findViewById(R.id.custom_res_height_label);
        resolutionLabel = (TextView) resolutionSettings
                .findViewById(R.id.res_spinner_label);
        resolutionSelector = (Spinner) resolutionSettings
                .findViewById(R.id.res_spinner);

        // The custom toggle is always visible, but the width/height fields start disabled until
        // the toggle or updateResolution turns custom mode on.
        enableCustomResolution.setVisibility(View.VISIBLE);
        enableCustomResolutionLabel.setVisibility(View.VISIBLE);
        enableCustomResolution.setOnClickListener(toggleRes);
        hideCustomResolution();

        // Set before the activity-level findViewById calls below, which search the views under
        // root.
        setContentView(root);

        mAutoCompleteTextView = (AutoCompleteTextView) rdpSettings
                .findViewById(R.id.autocomplete);
        mLinearLayout = (LinearLayout) rdpSettings
                .findViewById(R.id.linearLayout_focus);
        flipper = (ViewFlipper) findViewById(R.id.rdp_settings_flipper);

        // Only the main and gateway pages are added here. The resolution page enters slot 1 the
        // first time resTouchListener runs.
        flipper.addView(rdpSettings);
        flipper.addView(rdgwSettings);

        // On phones the buttons live inside the page layouts, with save on the main page and back
        // on the gateway page. On tablets they are looked up from the root layout.
        if (DeviceUtils.isPhone())
        {
            saveBtn = (Button) rdpSettings.findViewById(R.id.save);
            saveBtn.setOnClickListener(onSave);

            backBtn = (Button) rdgwSettings.findViewById(R.id.back);
            backBtn.setOnClickListener(onBack);
        }
        else
        {
            saveBtn = (Button) findViewById(R.id.save);
            saveBtn.setOnClickListener(onSave);

            backBtn = (Button) findViewById(R.id.back);
            backBtn.setOnClickListener(onBack);
        }

        // Initialize fields
        rdpLabel = (EditText) rdpSettings.findViewById(R.id.description);
        rdpHost = (EditText) rdpSettings.findViewById(R.id.rdp_host);
        rdpUsername = (EditText) rdpSettings.findViewById(R.id.rdp_username);
        rdpPassword = (EditText) rdpSettings.findViewById(R.id.rdp_password);
        rdpPort = (EditText) rdpSettings.findViewById(R.id.rdp_port);
        rdpDomain = (EditText) rdpSettings.findViewById(R.id.rdp_domain);
        rdpLoadBalancing = (EditText) rdpSettings
                .findViewById(R.id.rdp_loadbalanceinfo);
        resolutionField = (EditText) rdpSettings
                .findViewById(R.id.resolution_field);
        rdpLabel = (EditText) rdpSettings.findViewById(R.id.description);

        console = (ToggleButton) rdpSettings.findViewById(R.id.console_mode);
        keyboard = (Spinner) rdpSettings.findViewById(R.id.kb_spinner);
        rdgwHostPreview = (EditText) rdpSettings.findViewById(R.id.rdgw_host);
        // Not focusable, so a tap reaches rdgwSettingsListener and opens the gateway page instead
        // of editing the text.
        rdgwHostPreview.setFocusable(false);
        rdgwHostPreview.setOnTouchListener(rdgwSettingsListener);
        desktopColorDepth = (Spinner) rdpSettings
                .findViewById(R.id.color_depth_spinner);
        fileRedirection = (ToggleButton) findViewById(R.id.file_redirection_switch_mode_toggle);
        nla = (ToggleButton) rdpSettings.findViewById(R.id.nla_mode_toggle);

        initializeGatewayFields();
        resolutionSelector.setAdapter(resolutionAdapter());
        resolutionSelector.setOnItemSelectedListener(itemListener);
        resolutionField.setOnTouchListener(resTouchListener);

        populateLocaleFields();
        ArrayAdapter<KeyboardLayout> kbAdapter = getLocaleAdapter();
        kbAdapter
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        keyboard.setAdapter(kbAdapter);

        // Free, unsubscribed accounts get the reduced row set; all other accounts get the full
        // one.
        AccountInfo userInfo = AccountInfo.retrieve();
        if (AppUtils.isFree() && !userInfo.subscribed)
            showLimitedSettings();
        else
            showSettings();

        populateFields();
        // Lock everything down
        enableComponents(!isCCManaged);
        // Discovered entries keep their name fixed. This must follow enableComponents(true), which
        // would otherwise re-enable the label.
        if (isAutoDiscovery)
            rdpLabel.setEnabled(false);
    }

    /**
     * Consumes every touch that reaches the activity without being handled by a view.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        return true;
    }

    /**
     * Free, unsubscribed accounts get the resolutions_free list, and everyone else gets the full
     * resolutions list. Both use the standard spinner item and dropdown layouts.
     */
    private ArrayAdapter<CharSequence> resolutionAdapter()
    {
        ArrayAdapter<CharSequence> adapter;
        AccountInfo userInfo = AccountInfo.retrieve();
        if (AppUtils.isFree() && !userInfo.subscribed)
            adapter = ArrayAdapter.createFromResource(this,
                    R.array.resolutions_free,
                    android.R.layout.simple_spinner_item);
        else
            adapter = ArrayAdapter
                    .createFromResource(this, R.array.resolutions,
                            android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        return adapter;
    }

    private ArrayAdapter<KeyboardLayout> getLocaleAdapter()
    {
        return new ArrayAdapter<KeyboardLayout>(this,
                android.R.layout.simple_spinner_item, languages);
    }

    /**
     * Rebuilds languages from the native getters, one KeyboardLayout per index. A count of 0
     * yields an empty array.
     */
    private void populateLocaleFields()
    {
        int totalLanguageCount = getLanguageCount();

        languages = new KeyboardLayout[totalLanguageCount];

        for (int i = 0; i < totalLanguageCount; i++)
        {
            String name = getLanguageName(i);
            int code = getLanguageCode(i);
            KeyboardLayout layout = new KeyboardLayout(code, name);
            languages[i] = layout;
        }
    }

    /**
     * showDialog routes UPSELL_DIALOG to onCreateDialog, which creates the UpgradeAppDialog.
     */
    protected void upsell()
    {
        showDialog(UPSELL_DIALOG);
    }

    /**
     * Free layout: NLA is shown, file redirection is made INVISIBLE (keeping its space), and the
     * gateway preview is removed entirely. Automatic entries also lose the address, port and
     * console rows, and their name becomes read-only.
     */
    private void showLimitedSettings()
    {
        nlaVisibility(View.VISIBLE);
        frdVisibility(View.INVISIBLE);
        gatewayVisibility(View.GONE);

        if (connection.automatic())
        {
            rdpLabel.setEnabled(false);
            addressVisibility(View.GONE);
            portVisibility(View.GONE);
            consoleVisibility(View.GONE);
        }
        else
        {
            rdpLabel.setEnabled(true);
            addressVisibility(View.VISIBLE);
            portVisibility(View.VISIBLE);
            consoleVisibility(View.VISIBLE);
        }
    }

    /**
     * Full layout: file redirection is visible, and the gateway preview follows the same
     * automatic/manual split as the address, port and console rows.
     */
    private void showSettings()
    {
        nlaVisibility(View.VISIBLE);
        frdVisibility(View.VISIBLE);
        if (connection.automatic())
        {
            rdpLabel.setEnabled(false);
            addressVisibility(View.GONE);
            portVisibility(View.GONE);
            consoleVisibility(View.GONE);
            gatewayVisibility(View.GONE);
        }
        else
        {
            rdpLabel.setEnabled(true);
            addressVisibility(View.VISIBLE);
            portVisibility(View.VISIBLE);
            consoleVisibility(View.VISIBLE);
            gatewayVisibility(View.VISIBLE);
        }
    }

    /**
     * For free, unsubscribed accounts this picks a spinner index from screen density: 1.5 gives 3,
     * 0.75 gives 1, and exactly 1.0 gives 2. It then writes that preset into the fields and the
     * summary, showing auto_res when the width is 0. Other accounts only select position 0.
     */
    private void setResolution()
    {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        AccountInfo userInfo = AccountInfo.retrieve();
        if (AppUtils.isFree() && !userInfo.subscribed)
        {
            // Pick a spinner index based on screen density
            int indx = 2;
            if (metrics.density > 1)
                indx = 3;
            else if (metrics.density < 1)
                indx = 1;
            resolutionSelector.setSelection(indx);
            int[] res = ViewUtilities.getResolution(indx);
            resolutionWidth.setText(res[0] + "");
            resolutionHeight.setText(res[1] + "");

            if (res[0] == 0)
            {
                resolutionField.setText(R.string.auto_res);
            }
            else
            {
                resolutionField.setText(res[0] + " x " + res[1]);
            }
            LogWrapper.d("(sr) Setting resolution field to " + res[0] + "x"
                    + res[1]);
        }
        else
        {
            LogWrapper.d("(sr) Setting resolution field to auto");
            resolutionSelector.setSelection(0);
        }
    }

    /**
     * Validates the width/height fields when leaving the resolution page, and returns false to
     * keep the user there. Both fields must parse, and 0 x 0 means automatic. A single zero such
     * as 0 x 768 is rejected. Otherwise checkMemoryForBitmap must accept the size and both sides
     * must be at least 400, so 1024 x 300 fails. On success the soft keyboard is hidden.
     */
    private boolean doneResolution()
    {
        // Check if numbers are entered
        int w, h;
        try
        {
            w = Integer.parseInt(resolutionWidth.getText().toString().trim());
            h = Integer.parseInt(resolutionHeight.getText().toString().trim());
        }
        catch (NumberFormatException e)
        {
            showToast(R.string.invalid_res);
            return false; // Don't move away from current screen
        }

        LogWrapper.d("(dr) Setting resolution field to " + w + " x " + h);

        // Check if values make sense
        if (h == 0 || w == 0)
        {
            if ((w == 0 && h != 0) || (h == 0 && w != 0))
            {
                showToast(R.string.invalid_res);
                return false;
            }

            resolutionField.setText(R.string.auto_res);
            // Both values are zero while custom mode is on, so the user is told that automatic
            // resolution is being used.
            if (enableCustomResolution.isChecked())
            {
                showToast(R.string.enabling_auto_resolution);
            }
        }
        else if (!checkMemoryForBitmap(w, h))
        {
            showToast(R.string.invalid_res_too_big); // Not enough memory for the bitmap
            return false;
        }
        else if (w < 400 || h < 400)
        {
            showToast(R.string.invalid_res);
            return false;
        }
        else
        {
            // Rewrites the fields with the parsed numbers, so text like " 1280 " becomes "1280".
            resolutionField.setText(w + " x " + h);
            resolutionWidth.setText(w + "");
            resolutionHeight.setText(h + "");
        }

        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(resolutionWidth.getWindowToken(), 0);

        return true;
    }

    /**
     * The back key mirrors onBack with slightly different rules. On the resolution page,
     * doneResolution runs only in custom mode; otherwise the fields are reset from the spinner's
     * current preset. Which sub-page is open is judged by child 1. Other keys go to the
     * superclass. A failed custom check returns false, while a missing gateway host returns true.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        boolean result = true;
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            if (flipper.getDisplayedChild() == 0)
            {
                finish();
            }
            else
            {
                // Check for valid entries and reset to defaults if needed
                if (flipper.getChildAt(1) == rdgwSettings)
                {
                    if (enableRDGateway.isChecked())
                    {
                        if (TextUtils.isEmpty(rdgwHost.getText()))
                        {
                            showToast(R.string.address_required);
                            return result;
                        }
                        else
                        {
                            rdgwHostPreview.setText(rdgwHost.getText());
                        }
                    }
                }
                else if (flipper.getChildAt(1) == resolutionSettings)
                {
                    if (enableCustomResolution.isChecked())
                    {
                        if (!doneResolution())
                        {
                            return false; // User will be notified that res is
                            // invalid
                        }
                    }
                    else
                    {
                        int[] res = ViewUtilities
                                .getResolution(resolutionSelector
                                        .getSelectedItemPosition());

                        resolutionWidth.setText(res[0] + "");
                        resolutionHeight.setText(res[1] + "");
                        if (res[0] == 0)
                        {
                            resolutionField.setText(R.string.auto_res);
                        }
                        else
                        {
                            resolutionField.setText(res[0] + " x " + res[1]);
                        }
                    }
                }

                saveBtn.setVisibility(View.VISIBLE);
                flipper.setInAnimation(AnimationHelper.InFromLeft());
                flipper.setOutAnimation(AnimationHelper.OutToRight());

                flipper.showPrevious();
            }
        }
        else
        {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Moves focus off the autocomplete field and onto the layout each time the screen resumes,
        // so no text field holds focus at first.
        mAutoCompleteTextView.clearFocus();
        mLinearLayout.requestFocus();
    }

    /**
     * Copies the stored connection into the widgets. Gateway fields are filled only when a gateway
     * host exists, and the separate credentials only when RDP credentials are not reused and each
     * value is non-empty. It ends with updateResolution, which needs the resolution adapter
     * already attached.
     */
    private void populateFields()
    {
        rdpHost.setText(connection.address());
        rdpUsername.setText(connection.getUsername());
        rdpPassword.setText(connection.getPassword());
        rdpPort.setText(String.valueOf(connection.port()));

        rdpLabel.setText(connection.name());

        rdpDomain.setText(connection.getDomain());
        rdpLoadBalancing.setText(connection.getLoadBalanceInfo());

        console.setChecked(connection.consoleModeEnabled());

        rdgwHostPreview.setText(connection.gatewayHost());

        nla.setChecked(connection.nlaEnabled());
        fileRedirection.setChecked(connection.fileRedirectionEnabled());

        if (!StringUtils.isEmpty(connection.gatewayHost()))
        {
            rdgwHost.setText(connection.gatewayHost());
            enableRDGateway.setChecked(true);
            if (connection.useRDPCredentialsForGateway())
            {
                setRDGWCredentialsVisibility(View.GONE);
            }
            else
            {
                setRDGWCredentialsVisibility(View.VISIBLE);
                if (!StringUtils.isEmpty(connection.getGWUsername()))
                    rdgwUsername.setText(connection.getGWUsername());
                if (!StringUtils.isEmpty(connection.getGWPassword()))
                    rdgwPassword.setText(connection.getGWPassword());
                if (!StringUtils.isEmpty(connection.getGWDomain()))
                    rdgwDomain.setText(connection.getGWDomain());
            }
        }
        else
        {
            enableRDGateway.setChecked(false);
        }
        // The native lookup turns the stored locale code into the matching position in languages.
        keyboard.setSelection(getLanguageIndex(connection.keyboardLocale()));
        // Reverse of colorDepths. Any other depth selects DEFAULT_DESKTOP_COLOR_DEPTH_ITEM,
        // position 0, which onSave stores as 16.
        switch (connection.desktopColorDepth())
        {
        case 16:
            desktopColorDepth.setSelection(0);
            break;
        case 24:
            desktopColorDepth.setSelection(1);
            break;
        case 32:
            desktopColorDepth.setSelection(2);
            break;
        default:
            desktopColorDepth.setSelection(DEFAULT_DESKTOP_COLOR_DEPTH_ITEM);
            break;
        }
        updateResolution();
    }

    /**
     * Derives the resolution to display. It starts from the stored connection, but parsable
     * width/height text wins, so on later calls the page shows edits not yet saved. For example, a
     * stored 1280 x 800 with empty fields shows 1280 x 800. A zero area becomes entry 0's preset
     * for free, unsubscribed, non-ccmanaged connections, and 0 x 0 shown as "Automatic" otherwise.
     * Non-zero sizes are matched to a spinner position.
     */
    private void updateResolution()
    {
        AccountInfo userInfo = AccountInfo.retrieve();
        int w = connection.resolution().width();
        int h = connection.resolution().height();
        LogWrapper.d("updateResolution w:" + w + " h:" + h);

        // When the fields do not hold numbers, the exception is logged and the stored values are
        // kept.
        try
        {
            w = Integer.parseInt(resolutionWidth.getText().toString().trim());
            h = Integer.parseInt(resolutionHeight.getText().toString().trim());
        }
        catch (Exception e)
        {
            LogWrapper.e("Failed to parse resolution fields.");
        }

        if (w * h == 0)
        {
            if (AppUtils.isFree() && !userInfo.subscribed && !connection.ccmanaged())
            {
                int[] res = ViewUtilities.getResolution(0);
                w = res[0];
                h = res[1];
            }
            else
            {
                w = 0;
                h = 0;
            }
        }

        String res = w + " x " + h;
        LogWrapper.d("Setting resolution to " + res);

        // Checked again because the branch above may have replaced a zero area with a non-zero
        // preset, which then goes through the spinner matching below.
        if (w * h == 0)
        {
            if (AppUtils.isFree() && !userInfo.subscribed && !connection.ccmanaged())
            {
                int[] tempRes = ViewUtilities.getResolution(0);

                resolutionField.setText(tempRes[0] + " x " + tempRes[1]);
                resolutionWidth.setText(tempRes[0] + "");
                resolutionHeight.setText(tempRes[1] + "");
            }
            else
            {
                resolutionField.setText("Automatic");
                resolutionWidth.setText("0");
                resolutionHeight.setText("0");
            }
        }
        else
        {
            LogWrapper
                    .d("setting resolutionField resolutionWidth and Height.");
            resolutionField.setText(res);
            resolutionWidth.setText(w + "");
            resolutionHeight.setText(h + "");

            int indx = ViewUtilities.getSpinnerIndexForResolution(w, h);
            // Mirrors the checked branch of toggleRes, so the page opens in custom mode with the
            // spinner disabled.
            if (indx == 8) // Custom resolution is set!
            {
                LogWrapper.i("User has custom resolution enabled.");
                enableCustomResolution.setChecked(true);
                resolutionSelector.setEnabled(false);
                AnimationHelper.Fade(resolutionSelector, false);
                AnimationHelper.Fade(resolutionLabel, false);
                showCustomResolution();
            }
            else if (indx == 0)
            {
                if (AppUtils.isFree() && !userInfo.subscribed)
                {
                    int[] tempRes = ViewUtilities.getResolution(0);

                    resolutionField.setText(tempRes[0] + " x " + tempRes[1]);
                    resolutionWidth.setText(tempRes[0] + "");
                    resolutionHeight.setText(tempRes[1] + "");
                }
                else
                {
                    resolutionField.setText("Automatic");
                    resolutionWidth.setText("0");
                    resolutionHeight.setText("0");
                }
            }
            else
            {
                // Any other matched size selects its spinner position, which triggers itemListener
                // for the summary.
                resolutionSelector.setSelection(indx);
            }
        }
    }

    /**
     * Brings the gateway page in line with the toggles before it is shown. With the gateway off,
     * everything is hidden and useRdpCredentials is forced on. With the gateway on, the host and
     * toggle are shown, plus the credentials only when RDP credentials are not reused.
     */
    private void prepareRDGatewayView()
    {
        if (enableRDGateway.isChecked())
        {
            setGatewayVisibility(View.VISIBLE);
            if (useRdpCredentials.isChecked())
            {
                setRDGWCredentialsVisibility(View.GONE);
            }
            else
            {
                setRDGWCredentialsVisibility(View.VISIBLE);
            }
        }
        else
        {
            setGatewayVisibility(View.GONE);
        }
    }

    /**
     * Tablets hide the save button while the resolution page is open; onBack and onKeyDown show it
     * again. The page is then refreshed through showResolutions.
     */
    private void prepareResolutionsView()
    {
        if (DeviceUtils.isTablet())
        {
            saveBtn.setVisibility(View.INVISIBLE);
        }
        showResolutions();
    }

    /**
     * True only for a non-null field whose text StringUtils.isEmpty does not report as empty.
     */
    private boolean isFieldValid(EditText field)
    {
        return (field != null && field.getText() != null && !StringUtils
                .isEmpty(field.getText().toString()));
    }

    /**
     * Accepts integers 0 through 65535 (0xFFFF). Any text that does not parse throws and yields
     * false, including empty text. The text is not trimmed here, so " 3389" fails.
     */
    private boolean validPort()
    {
        try
        {
            int port = Integer.valueOf(rdpPort.getText().toString());
            if (port >= 0 && port <= 0xFFFF)
                return true;
        }
        catch (Exception e)
        {
        }
        return false;
    }

    /**
     * Each row helper below shows or hides one row of rdpSettings, found by its id.
     */
    private void consoleVisibility(int v)
    {
        rdpSettings.findViewById(R.id.consoleRow).setVisibility(v);
    }

    private void nlaVisibility(int v)
    {
        rdpSettings.findViewById(R.id.nlaRow).setVisibility(v);
    }

    private void frdVisibility(int v)
    {
        rdpSettings.findViewById(R.id.frdRow).setVisibility(v);
    }

    /**
     * Acts on the main page's gateway preview and its label. The gateway page itself is handled by
     * setGatewayVisibility.
     */
    private void gatewayVisibility(int v)
    {
        rdgwHostPreview.setVisibility(v);
        TextView rdgwSettingsLabel = (TextView) rdpSettings
                .findViewById(R.id.rdgw_settings_label);
        rdgwSettingsLabel.setVisibility(v);
    }

    /**
     * Shows or hides the host field and its label together.
     */
    private void addressVisibility(int v)
    {
        rdpHost.setVisibility(v);
        rdpSettings.findViewById(R.id.rdp_host_label).setVisibility(v);
    }

    private void portVisibility(int v)
    {
        rdpPort.setVisibility(v);
        TextView rdpPortLabel = (TextView) rdpSettings
                .findViewById(R.id.rdp_port_label);
        rdpPortLabel.setVisibility(v);

    }

    /**
     * Shows or hides the host field and its label.
     */
    private void hostVisibility(int v)
    {
        rdpHost.setVisibility(v);
        TextView rdpHostLabel = (TextView) rdpSettings
                .findViewById(R.id.rdp_host_label);
        rdpHostLabel.setVisibility(v);
    }

    /**
     * Binds the gateway page widgets and attaches toggleListener to both toggles.
     * useRdpCredentials starts from the connection's stored flag, which is why connection must be
     * loaded first.
     */
    private void initializeGatewayFields()
    {
        enableRDGateway = (ToggleButton) rdgwSettings
                .findViewById(R.id.enable_rdgw);
        useRdpCredentials = (ToggleButton) rdgwSettings
                .findViewById(R.id.rdgw_default_credentials);
        useRdpCredentialsLabel = (TextView) rdgwSettings
                .findViewById(R.id.rdgw_default_credentials_label);
        rdgwHost = (EditText) rdgwSettings.findViewById(R.id.rdgw_host);
        gwAddressLabel = (TextView) rdgwSettings
                .findViewById(R.id.rdgw_host_label);
        rdgwUsername = (EditText) rdgwSettings.findViewById(R.id.rdgw_username);
        gwUsernameLabel = (TextView) rdgwSettings
                .findViewById(R.id.rdgw_username_label);
        rdgwPassword = (EditText) rdgwSettings.findViewById(R.id.rdgw_password);
        gwPasswordLabel = (TextView) rdgwSettings
                .findViewById(R.id.rdgw_password_label);
        rdgwDomain = (EditText) rdgwSettings.findViewById(R.id.rdgw_domain);
        rdgwDomainLabel = (TextView) rdgwSettings
                .findViewById(R.id.rdgw_domain_label);

        enableRDGateway.setOnClickListener(toggleListener);
        useRdpCredentials.setOnClickListener(toggleListener);
        useRdpCredentials.setChecked(connection.useRDPCredentialsForGateway());
    }

    /**
     * Empties the gateway host, username, password and domain fields.
     */
    private void clearRDGatewayFields()
    {
        rdgwHost.setText("");
        rdgwUsername.setText("");
        rdgwPassword.setText("");
        rdgwDomain.setText("");
    }

    /**
     * Hiding also hides the credentials, which checks useRdpCredentials. Showing leaves the
     * credential fields as they are, so callers such as prepareRDGatewayView decide them
     * separately.
     */
    private void setGatewayVisibility(int v)
    {

        if (v == View.GONE)
        {
            setRDGWCredentialsVisibility(v);
        }

        rdgwHost.setVisibility(v);
        gwAddressLabel.setVisibility(v);
        useRdpCredentials.setVisibility(v);
        useRdpCredentialsLabel.setVisibility(v);
    }

    /**
     * Hiding forces useRdpCredentials checked, so hidden credential fields always go with reused
     * RDP credentials, and onSave then skips the separate gateway username, password and domain.
     * Showing does not uncheck the toggle.
     */
    private void setRDGWCredentialsVisibility(int v)
    {
        if (v == View.GONE)
        {
            useRdpCredentials.setChecked(true);
        }
        rdgwUsername.setVisibility(v);
        gwUsernameLabel.setVisibility(v);
        rdgwPassword.setVisibility(v);
        gwPasswordLabel.setVisibility(v);
        rdgwDomain.setVisibility(v);
        rdgwDomainLabel.setVisibility(v);

    }

    /**
     * Enables, shows and fades in the width/height fields and their labels. hideCustomResolution
     * fades and disables them but does not change their visibility.
     */
    private void showCustomResolution()
    {
        resolutionWidth.setEnabled(true);
        resolutionHeight.setEnabled(true);
        customResolutionWidthLabel.setEnabled(true);
        customResolutionHeightLabel.setEnabled(true);
        resolutionWidth.setVisibility(View.VISIBLE);
        resolutionHeight.setVisibility(View.VISIBLE);
        customResolutionWidthLabel.setVisibility(View.VISIBLE);
        customResolutionHeightLabel.setVisibility(View.VISIBLE);
        AnimationHelper.Fade(resolutionWidth, true);
        AnimationHelper.Fade(resolutionHeight, true);
        AnimationHelper.Fade(customResolutionWidthLabel, true);
        AnimationHelper.Fade(customResolutionHeightLabel, true);

    }

    private void hideCustomResolution()
    {
        AnimationHelper.Fade(resolutionWidth, false);
        AnimationHelper.Fade(resolutionHeight, false);
        AnimationHelper.Fade(customResolutionWidthLabel, false);
        AnimationHelper.Fade(customResolutionHeightLabel, false);
        resolutionWidth.setEnabled(false);
        resolutionHeight.setEnabled(false);
        customResolutionWidthLabel.setEnabled(false);
        customResolutionHeightLabel.setEnabled(false);
    }

    /**
     * Refreshes the fields through updateResolution before making the spinner visible.
     */
    private void showResolutions()
    {
        updateResolution();
        resolutionSelector.setVisibility(View.VISIBLE);

    }

    /**
     * Only UPSELL_DIALOG is built here, as an UpgradeAppDialog; any other id goes to the
     * superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        LogWrapper.v("RdpEditActivity.onCreateDialog" + " id=" + id);
        Dialog dialog;
        switch (id)
        {
        case UPSELL_DIALOG:
            dialog = new UpgradeAppDialog(this);
            break;
        default:
            dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

}
