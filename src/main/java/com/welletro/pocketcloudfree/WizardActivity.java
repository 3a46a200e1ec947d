/*
 * Runs a first-run setup wizard whose pages sit in one ViewFlipper: an intro page, a Google
 * sign-in page, a CCM sign-in page and an instructions page, with animated forward and backward
 * flips. Google sign-in calls JingleWrapper.login on a worker thread. On success,
 * onJingleLoginSuccess starts either an XAuth-token poll followed by AccountInfo registration or a
 * partner license lookup, while a second thread waits for AccountInfo.isFetched and then flips to
 * the next page. CCM sign-in passes the URL and credentials to DWAuth, and its
 * onAuthenticateResult callback either stores the credentials and finishes or resets the form.
 * onPause writes the page, checkbox, typed credentials and login flag into the launching Intent's
 * extras, and onResume reads them back through persistViewState, which also decides which links
 * between the two sign-in pages stay visible.
 */
package com.welletro.pocketcloudfree;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.welletro.halo.DWAuth;
import com.welletro.halo.DWAuthListener;
import com.welletro.halo.DWStatusCode;
import com.welletro.pocketcloudfree.accounts.AccountInfo;
import com.welletro.pocketcloudfree.accounts.DynamicHost;
import com.welletro.pocketcloudfree.accounts.HttpUtil;
import com.welletro.pocketcloudfree.accounts.WSErrorCodes;
import com.welletro.pocketcloudfree.accounts.XAuthHeader;
import com.welletro.pocketcloudfree.autodiscovery.AutoDiscoveryActivity;
import com.welletro.pocketcloudfree.dialogs.StaticMessageDialog;
import com.welletro.pocketcloudfree.helper.AnimationHelper;
import com.welletro.pocketcloudfree.helper.FilterableStringArrayAdapter;
import com.welletro.pocketcloudfree.helper.LogWrapper;
import com.welletro.pocketcloudfree.jingle.JingleWrapper;
import com.welletro.pocketcloudfree.licensing.AuthorizedActivity;
import com.welletro.pocketcloudfree.services.NetworkStatusController;
import com.welletro.pocketcloudfree.settings.Settings;
import com.welletro.pocketcloudfree.utils.AppUtils;
import com.welletro.pocketcloudfree.utils.DeviceUtils;
import com.welletro.pocketcloudfree.utils.StringUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own click, focus, checkbox, AccountInfo submission and DWAuth listener, so
 * each callback tells its sources apart by switching on view ids or states.
 */
public class WizardActivity
    extends AutoDiscoveryActivity
    implements View.OnClickListener, View.OnFocusChangeListener, AccountInfo.SubmissionCallback,
    DWAuthListener, CompoundButton.OnCheckedChangeListener
{
    /**
     * Keys of the Intent extras that storeViewState writes and persistViewState reads back; UNAME
     * and UPASS hold the trimmed text of the Google page's username and password fields.
     */
    public static final String EXTRA_STRING_UNAME = "com.welletro.pocketcloudfree.wizard.username";
    public static final String EXTRA_STRING_UPASS = "com.welletro.pocketcloudfree.wizard.password";
    public static final String EXTRA_INT_VIEW = "com.welletro.pocketcloudfree.wizard.displayed_child";
    public static final String EXTRA_BOOL_CCM_LOGGEDIN = "com.welletro.pocketcloudfree.wizard.ccm_loggedin";
    public static final String EXTRA_BOOL_GMAIL_LOGGEDIN = "com.welletro.pocketcloudfree.wizard.gmail_loggedin";
    public static final String EXTRA_BOOL_AGREE_USERAGREEMENT = "com.welletro.pocketcloudfree.wizard.user_agreement";
    
    /**
     * These two keys are only read here, by persistViewState, never written by storeViewState;
     * when true they make back on the matching sign-in page finish the activity and hide the link
     * to the other sign-in page.
     */
    public static final String EXTRA_BOOL_GMAIL_WIZARD = "com.welletro.pocketcloudfree.wizard.gmail_wizard";
    public static final String EXTRA_BOOL_CCM_WIZARD = "com.welletro.pocketcloudfree.wizard.ccm_wizard";

    /**
     * Ids of the flipper's children; every page decision switches on
     * viewController.getCurrentView().getId() against these, so the children's order decides what
     * showNext and showPrevious reach.
     */
    public static final int VIEW_INTRO = R.id.intro;
    public static final int VIEW_LOGIN_GMAIL = R.id.login;
    public static final int VIEW_LOGIN_CCM = R.id.login_ccm;
    public static final int VIEW_INSTRUCTIONS = R.id.instructions;

    /**
     * Dialog id shown before DWAuth authentication starts and closed by onAuthenticateResult or
     * resetLoginView; onCreateDialog builds a cancelable ProgressDialog for it.
     */
    private static final int CCM_LOGIN_PROGRESS = 1999;
    private static final String TAG = "WizardActivity";
    private static final String SENDMAIL_URL = "/companion/sendmail";
    private static final String THIRD_PTY_USER_INFO_URL = "/api/1/3rd/user/";

    /**
     * Dialog ids built in onCreateDialog; any other id shown here, such as 2000 or 2012, falls
     * through to the superclass's onCreateDialog.
     */
    private final int WHAT_CCM_MEANS = 4998;
    private final int WHAT_GOOGLE_MEANS = 4999;
    private final int WHY_WE_USE_GOOGLE = 5000;
    private final int DOWNLOAD_ASSISTANCE = 5001;
    private final int SOFTBANK_LICENSE_EXPIRED = 1818;
    private final int SOFTBANK_GRACE_PERIOD = 1819;


    // Views
    private ViewFlipper viewController;
    private View loginView;
    private View ccmLoginView;
    private View introView;
    private View instructionsView;

    // UI members
    private CheckBox cb_SignIn;

    // Registration form.
    private AccountInfo registrationForm;
    
    /**
     * Filled from the extras in persistViewState; they are read by onBackPressed and
     * persistViewState and are never set to true elsewhere in this class.
     */
    private boolean reqCCMWizard = false;
    private boolean reqGmailWizard = false;

    @Override
    public void onCreate(Bundle savedInstance)
    {
        super.onCreate(savedInstance);
        LogWrapper.v("WizardActivity.onCreate: in");
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Lock phones to portrait orientation.
        if (DeviceUtils.isPhone())
        {
            setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        // Content is set before initViews because initViews finds the flippers through the
        // activity's own findViewById.
        View mainView = getLayoutInflater().inflate(R.layout.wizard, null);
        setContentView(mainView);
        initViews();
        
        ccmLoginView.findViewById(R.id.wizard_login_ccm_btn).setOnClickListener(this);
        instructionsView.findViewById(R.id.wizard_completed).setOnClickListener(this);

        // The skip button and the links between the two sign-in pages only get a click listener in
        // the PocketCloud product; in others, tapping them does nothing.
        if (AppUtils.isPocketCloudProduct())
        {
            introView.findViewById(R.id.skip_wizard).setOnClickListener(this);
            loginView.findViewById(R.id.wizard_setup_ccm).setOnClickListener(this);
            ccmLoginView.findViewById(R.id.wizard_setup_gmail).setOnClickListener(this);
        }

        // Both fields report focus changes to onFocusChange, which rewrites the Google username
        // through getValidEmail while the Google page is showing.
        loginView.findViewById(R.id.wizard_username).setOnFocusChangeListener(this);
        loginView.findViewById(R.id.wizard_password).setOnFocusChangeListener(this);
        
        
        // Initialize suggestions
        urlField  = (AutoCompleteTextView) ccmLoginView.findViewById(R.id.stratus_url);
        FilterableStringArrayAdapter adapter = new FilterableStringArrayAdapter(this, 
                android.R.layout.simple_dropdown_item_1line);
        urlField.setAdapter(adapter);
        urlField.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void afterTextChanged(Editable s) {}
        });

        // Fixed suggestion entries; the first one is also what onResume writes into the field when
        // it is empty.
        adapter.add("https://us1.ccm.example/ccm-web/");
        adapter.add("https://sb2.ccm.example/ccm-web/");
        adapter.add("http://10.148.211.203:8080/ccm-web/");
        adapter.add("http://10.17.13.44:8080/ccm-web/");
    }
    
    /**
     * Rebuilds the wizard from the Bundle that onPause put into the Intent extras; with a null
     * Bundle it only logs, so the flipper stays on its current child. It restores the page, the
     * checkbox, the two request flags and the Google page's fields, signs out an account whose
     * sign-in page is being shown again, and then sets the cross-links between the sign-in pages.
     */
    private void persistViewState(Bundle savedInstance)
    {
        if (savedInstance != null)
        {
            boolean ccmLoggedIn = false;
            boolean gmailLoggedIn = false;
            // getInt returns 0 when the key is absent; no child should carry id 0, so the loop
            // below then leaves the displayed child unchanged.
            int viewId = savedInstance.getInt(EXTRA_INT_VIEW);
            // The page is found by id rather than by a stored index because showNext removes the
            // CCM page, which shifts indices; for example, after that removal the instructions
            // page moves from index 3 to index 2.
            for(int i=0; i < viewController.getChildCount(); i++)
            {
                int id = viewController.getChildAt(i).getId();
                if (id == viewId)
                {
                    viewController.setDisplayedChild(i);
                    break;
                }
            }
            cb_SignIn.setChecked(savedInstance.getBoolean(EXTRA_BOOL_AGREE_USERAGREEMENT));
            reqCCMWizard = savedInstance.getBoolean(EXTRA_BOOL_CCM_WIZARD);
            reqGmailWizard  = savedInstance.getBoolean(EXTRA_BOOL_GMAIL_WIZARD);

            String uname = savedInstance.getString(EXTRA_STRING_UNAME);
            String upass = savedInstance.getString(EXTRA_STRING_UPASS);
            
            
            if (!StringUtils.isEmpty(uname))
            {
                ((TextView)loginView.findViewById(R.id.wizard_username)).setText(uname);
            }
            if (!StringUtils.isEmpty(upass))
            {
                ((TextView)loginView.findViewById(R.id.wizard_password)).setText(upass);
            }
            //Log out if we need to requested for adding a new account.
            gmailLoggedIn = savedInstance.getBoolean(EXTRA_BOOL_GMAIL_LOGGEDIN, false);
            ccmLoggedIn = savedInstance.getBoolean(EXTRA_BOOL_CCM_LOGGEDIN, false);
            if (!gmailLoggedIn)
            {
                LogWrapper.d("WizardActivity.persistViewState() loggedIn:" + gmailLoggedIn);
                gmailLoggedIn = JingleWrapper.getInstance().isLoggedIn();
            }

            // The sign-out happens only when the saved page is the matching sign-in page; a Google
            // session with the intro page saved is left alone.
            if (gmailLoggedIn && viewId == R.id.login)
            {
                JingleWrapper.getInstance().logoutJingle(this);
                closeDialog(2000);
            }
            else if (ccmLoggedIn && viewId == R.id.login_ccm)
            {
                Settings mSettings = Settings.getInstance(this);
                mSettings.clearCredentials();
                DWAuth ccManager = DWAuth.getInstance(this);
                ccManager.deauthenticateUser();
                closeDialog(2000);
            }

            // The visibility flags come from the stored emails and the Google login flag. Google
            // email set, CCM email empty, not logged in: hideGmailLogin is true. Both emails set,
            // not logged in: hideGmailLogin is false and hideCCMLogin is true. Neither email set:
            // both are false, and the else branch shows both links.
            Settings settings = Settings.getInstance(this);
            String gmail = settings.getString(Settings.Key.GoogleEmail);
            String cmail = settings.getString(Settings.Key.CCMEmail);
            boolean hasGmail = StringUtils.isEmpty(gmail)? false : true;
            boolean hasCmail = StringUtils.isEmpty(cmail)? false : true;
            boolean hideGmailLogin = (hasGmail && !hasCmail)||gmailLoggedIn ? true : false;
            boolean hideCCMLogin = (hasCmail && !gmailLoggedIn)&&hasGmail ? true : false;
            
            // This branch is checked first, so when both request flags are set only the CCM-only
            // layout is applied.
            if (hideGmailLogin || reqCCMWizard)
            {
                 //If only gmail logged in, lets remove ccm login.
                if (ccmLoginView.findViewById(R.id.ccm_bottom_layout)!=null)
                    ccmLoginView.findViewById(R.id.ccm_bottom_layout).setVisibility(View.GONE);
                
                TextView tv = (TextView) ccmLoginView.findViewById(R.id.wizard_setup_gmail);
                if (tv!=null)
                {
                    // The link is blanked and disabled rather than removed; a disabled view
                    // receives no clicks, so onClick never sees wizard_setup_gmail from it.
                    tv.setText(" ");
                    tv.setEnabled(!true);
                }
            }
            else if(hideCCMLogin || reqGmailWizard)
            {
                //If only ccm login, lets remove gmail login.
                if (loginView.findViewById(R.id.gmail_bottom_layout)!=null)
                    loginView.findViewById(R.id.gmail_bottom_layout).setVisibility(View.GONE);
                
                TextView tv = (TextView) loginView.findViewById(R.id.wizard_setup_ccm);
                if (tv!=null)
                {
                    tv.setText(" ");
                    tv.setEnabled(!true);
                }
            }
            else
            {
                // The else branch restores both bottom layouts and link texts, which undoes a hide
                // applied on an earlier resume once the stored state changes.
                if (loginView.findViewById(R.id.gmail_bottom_layout)!=null)
                    loginView.findViewById(R.id.gmail_bottom_layout).setVisibility(View.VISIBLE);
                if (ccmLoginView.findViewById(R.id.ccm_bottom_layout)!=null)
                    ccmLoginView.findViewById(R.id.ccm_bottom_layout).setVisibility(View.VISIBLE);
                TextView tv = (TextView) ccmLoginView.findViewById(R.id.wizard_setup_gmail);
                
                if (tv!=null)
                {
                    Spanned howgmail = Html.fromHtml(getString(
                        R.string.connect_with_your_gmail_account));
                    tv.setText(howgmail);
                    tv.setEnabled(true);
                }
                
                tv = (TextView) loginView.findViewById(R.id.wizard_setup_ccm);
                if (tv!=null)
                {
                    Spanned howCcm = Html.fromHtml(getString(
                        R.string.connect_with_your_ccm_account));
                    tv.setText(howCcm);
                    tv.setEnabled(true);
                }
            }
        }
        else
        {
            LogWrapper.i("(wizard) No user information to persist, showing intro.");
        }
    }

    /**
     * Flips forward with a right-to-left animation. The monitor on the outgoing animation carries
     * enableAutoPanel, which re-enables the intro page's setup button that onClick disabled. It
     * locks the same viewController monitor as isFlipping. From intro it moves to the next child.
     * From the Google page it first removes the CCM page, so the next child reached is the
     * instructions page.
     */
    private void showNext()
    {
        synchronized (viewController)
        {
            Animation outToLeft = AnimationHelper.OutToLeft();
            outToLeft.setAnimationListener(new AnimationHelper.AnimationMonitor(
                enableAutoPanel,
                null,
                null));
    
            viewController.setInAnimation(AnimationHelper.InFromRight());
            viewController.setOutAnimation(outToLeft);
    
            int id = viewController.getCurrentView().getId();
            switch (id)
            {
                case R.id.intro:
                    LogWrapper.v("WizardActivity.showNext current=intro");
                    viewController.showNext();
                    break;
    
                case R.id.login:
                    LogWrapper.v("WizardActivity.showNext current=login");
                    // After this removal the CCM page is gone for the rest of this activity
                    // instance, so showCCMLogin can no longer reach it, and the Google page's
                    // cross-link flips onward instead.
                    View v = viewController.findViewById(R.id.login_ccm);
                    if (v != null)
                    {
                        LogWrapper.i("Removed CCM login view from wizard.");
                        viewController.removeView(v);
                    }
                    else
                    {
                        LogWrapper.w("Already remove CCM view.");
                    }
                    viewController.showNext();
                    break;
    
                case R.id.login_ccm:
                    LogWrapper.v("WizardActivity.showNext current=login_ccm");
                    viewController.showNext();
                    break;
    
                // The instructions page, or any unknown id, has no next step here.
                default:
                    LogWrapper.e("Invalid call to 'showNext()' in WizardActivity!");
                    break;
            }
        }
    }

    /**
     * Re-enables the intro page's wizard_setup button, which onClick disables so that a second tap
     * cannot start another flip.
     */
    private final Runnable enableAutoPanel = new Runnable()
    {
        @Override
        public void run()
        {
            View view = introView.findViewById(R.id.wizard_setup);
            if (view != null)
            {
                view.setEnabled(true);
            }
        }
    };

    /**
     * Picks which ViewFlipper in the layout drives the wizard: phones and the file-browser product
     * use the phone controller in PocketCloud and the explore controller otherwise, and all other
     * devices use the tablet controller. The four page views are looked up inside the chosen
     * flipper. Both sign-in pages reuse the ids wizard_username and wizard_password, so every
     * later lookup has to be scoped to the right page view.
     */
    private void initViews()
    {
        if (DeviceUtils.isPhone() || AppUtils.isFileBrowserProduct())
        {
            if (AppUtils.isPocketCloudProduct())  viewController = (ViewFlipper) this
                .findViewById(R.id.wizard_phone_controller);
            else 
            {
                LogWrapper.w("Doing explore controller");
                viewController = (ViewFlipper) this
                    .findViewById(R.id.wizard_explore_controller);
            }
        }
        else
        {
            viewController = (ViewFlipper) this
                .findViewById(R.id.wizard_tablet_controller);
        }

        // Only the chosen controller is made visible here; the other controllers in the layout are
        // not touched.
        viewController.setVisibility(View.VISIBLE);
        introView = viewController.findViewById(R.id.intro);
        loginView = viewController.findViewById(R.id.login);
        ccmLoginView = viewController.findViewById(R.id.login_ccm);
        instructionsView = viewController.findViewById(R.id.instructions);

        introView.setOnFocusChangeListener(this);
        introView.findViewById(R.id.wizard_setup).setOnClickListener(this);

        if (loginView == null)
        {
            LogWrapper.w("Longin view is null!");
        }
        else
        {
            btn_SignIn = (Button) loginView.findViewById(R.id.wizard_login_gmail_btn);
            if (btn_SignIn == null)
            {
                LogWrapper.e("Gmail btn is null!");
            }
            else
            {
                btn_SignIn.setOnClickListener(this);
            }
        }
        
        // Enter on either page's password field runs login(), which works out which page it is
        // from the current view.
        View password = loginView.findViewById(R.id.wizard_password);
        if (password != null)
        {
            password.setOnKeyListener(onPasswordEnterListener);
        }

        password = ccmLoginView.findViewById(R.id.wizard_password);
        if (password != null)
        {
            password.setOnKeyListener(onPasswordEnterListener);
        }

        // login() refuses a Google sign-in while this box is unchecked, and storeViewState saves
        // its state on every pause.
        cb_SignIn = (CheckBox) loginView.findViewById(R.id.check_agree);
        if (cb_SignIn != null)
        {
            cb_SignIn.setOnCheckedChangeListener(this);
        }

        
        // HTML from the string resource plus LinkMovementMethod makes the links inside the text
        // tappable.
        TextView tv = (TextView) loginView.findViewById(R.id.wizard_create_account);
        if (tv != null)
        {
            Spanned createAccount = Html.fromHtml(getString(R.string.need_a_google_account));
            tv.setText(createAccount);
            tv.setMovementMethod(LinkMovementMethod.getInstance());
        }
        TextView userAgreementText = (TextView) loginView.findViewById(R.id.user_agreement);
        if (userAgreementText != null)
        {
            userAgreementText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
            userAgreementText.setOnClickListener(this);
        }                

        // The terms-of-service and privacy texts are filled and linked but start hidden.
        TextView tosText = (TextView) loginView.findViewById(R.id.wizard_tos);
        if (tosText != null)
        {
            tosText.setVisibility(View.GONE);
            Spanned tos = Html.fromHtml(getString(R.string.terms_of_service));
            tosText.setText(tos);
            tosText.setMovementMethod(LinkMovementMethod.getInstance());
        }
        TextView privacyPolicyText = (TextView) loginView.findViewById(R.id.wizard_privacy_policy);
        if (privacyPolicyText != null)
        {
            privacyPolicyText.setVisibility(View.GONE);
            Spanned pp = Html.fromHtml(getString(R.string.privacy_policy));
            privacyPolicyText.setText(pp);
            privacyPolicyText.setMovementMethod(LinkMovementMethod.getInstance());
        }
        
        TextView googleAccountText = (TextView) loginView.findViewById(R.id.wizard_google_account);
        if (googleAccountText != null)
        {
            Spanned createAccount = Html.fromHtml(getString(R.string.need_a_google_account));
            googleAccountText.setText(createAccount);
            googleAccountText.setMovementMethod(LinkMovementMethod.getInstance());
        }

        TextView setupGmailText = (TextView) ccmLoginView.findViewById(R.id.wizard_setup_gmail);
        if (setupGmailText != null)
        {
            Spanned howgmail= Html.fromHtml(getString(R.string.connect_with_your_gmail_account));
            setupGmailText.setText(howgmail);
        }

        TextView setupCcmText = (TextView) loginView.findViewById(R.id.wizard_setup_ccm);
        if (setupCcmText != null)
        {
            Spanned howCcm= Html.fromHtml(getString(R.string.connect_with_your_ccm_account));
            setupCcmText.setText(howCcm);
        }

        // The info icons open the WHAT_GOOGLE_MEANS and WHAT_CCM_MEANS explanation dialogs through
        // onClick.
        ImageView whyG = (ImageView) loginView.findViewById(R.id.whygoogle);
        if (whyG != null)
        {
            whyG.setOnClickListener(this);
        }

        ImageView why = (ImageView) ccmLoginView.findViewById(R.id.whyccm);
        if (why != null)
        {
            why.setOnClickListener(this);
        }
    }

    /**
     * Assigned in initViews and used there only to attach the click listener.
     */
    private Button btn_SignIn;


    /**
     * Builds a managed dialog the first time showDialog gets its id; the platform keeps that
     * dialog and shows it again for later calls with the same id, so anything set here applies to
     * every later showing.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch (id)
        {

            case WHAT_CCM_MEANS:
                //create our message and return it
                dialog = new StaticMessageDialog(
                        this,
                        "", 
                        getString(R.string.ccm_login_exp));
                break;

            case WHAT_GOOGLE_MEANS:
                //create our message and return it
                dialog = new StaticMessageDialog(
                        this,
                        "", 
                        getString(R.string.jingle_google_login_exp));
                break;

            case WHY_WE_USE_GOOGLE:
                dialog = new Dialog(this);
                dialog.setCancelable(true);
                dialog.setCanceledOnTouchOutside(true);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.whyweusegoogle);
                break;

            case DOWNLOAD_ASSISTANCE:
                dialog = new Dialog(this);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.downloadassistance);
                dialog.setCancelable(true);
                break;
                
            case SOFTBANK_LICENSE_EXPIRED:
                dialog = new StaticMessageDialog(this, R.string.softbank_expired_t, R.string.softbank_expired);
                dialog.setCancelable(true);
                break;
                
            case SOFTBANK_GRACE_PERIOD:
                dialog = new StaticMessageDialog(this, R.string.softbank_grace_period_t, R.string.softbank_grace_period);
                dialog.setCancelable(true);
                break;
                
            // Back cancels this dialog and triggers onCCMLoginCanceled, which stops the DWAuth
            // attempt; a touch outside does not cancel it.
            case CCM_LOGIN_PROGRESS:
                ProgressDialog pd = new ProgressDialog(this);
                pd.setOnCancelListener(onCCMLoginCanceled);
                pd.setMessage(getString(R.string.inprogress));
                pd.setCancelable(true);
                pd.setCanceledOnTouchOutside(false);

                dialog = pd;
                break;
                
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        LogWrapper.v("WizardActivity.onResume: in");
        
        // urlField was assigned in onCreate, so it is non-null here; the default URL is written
        // only when the field is empty, so typed text survives a pause.
        if (urlField.getText().length() == 0)
        {
            urlField.setText("https://us1.ccm.example/ccm-web/");
        }
        
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The URL field becomes visible when this preference is true; nothing in this class hides
        // it again.
        boolean isManualUrl = prefs.getBoolean("manual_ccm_url_setting", false);
        if (isManualUrl)
            urlField.setVisibility(View.VISIBLE);
        
        // The extras include whatever the previous onPause added with putExtras, so returning to
        // the activity restores the page that was left.
        Bundle savedInstance = getIntent().getExtras();
        persistViewState(savedInstance);
        if (viewController.isFlipping())
        {
        }
        else
        {
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // State goes into the Intent extras, not the onSaveInstanceState Bundle, and onResume
        // reads it back from there.
        Bundle bundle = storeViewState();
        if(bundle == null)
        {
            LogWrapper.d("storeViewState returns null.");
        }
        else
        {
            int displayChild = bundle.getInt(EXTRA_INT_VIEW);
            String mUserName = bundle.getString(EXTRA_STRING_UNAME);
            LogWrapper.d("displayChild: " + displayChild + " username: " + mUserName);
            getIntent().putExtras(bundle);
        }
    }
    
    /**
     * Captures the current page id and checkbox state in a new Bundle. On either sign-in page it
     * also saves the trimmed username and password from loginView's fields, which persistViewState
     * writes back into the same fields. The Google login flag comes from JingleWrapper at the
     * moment of the pause.
     */
    private Bundle storeViewState()
    {
        String username = null;
        int viewId = viewController.getCurrentView().getId();

        LogWrapper.i("Persisting wizard view for child " + viewId);

        Bundle savedInstanceState = new Bundle();
        savedInstanceState.putInt(EXTRA_INT_VIEW, viewId);
        savedInstanceState.putBoolean(EXTRA_BOOL_AGREE_USERAGREEMENT, cb_SignIn.isChecked());
        
        if (viewId == VIEW_LOGIN_GMAIL || viewId == VIEW_LOGIN_CCM)
        {
            LogWrapper.i("Persisting login information for wizard.");
            TextView userfield = (TextView) loginView.findViewById(R.id.wizard_username);
            TextView passfield = (TextView) loginView.findViewById(R.id.wizard_password);
            username = userfield.getText().toString().trim();
            String password = passfield.getText().toString().trim();

            savedInstanceState.putString(EXTRA_STRING_UNAME, username);
            savedInstanceState.putString(EXTRA_STRING_UPASS, password);
        }
        
        boolean loggedIn = JingleWrapper.getInstance().isLoggedIn();
        savedInstanceState.putBoolean(EXTRA_BOOL_GMAIL_LOGGEDIN, loggedIn);
        LogWrapper.i("Persisting state [username=" + username + ", view=" + viewId + ", loggedIn=" + loggedIn);
        return savedInstanceState;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);  
    }
    
    @Override
    public void onBackPressed()
    {
        // Back is ignored during an animation. The Google page returns to intro unless
        // reqGmailWizard is set, and the CCM page returns to the Google page unless reqCCMWizard
        // is set; either flag makes back finish instead. The instructions page swallows back, and
        // any other page finishes with RESULT_CANCELED.
        if (viewController.isFlipping())
        {
            LogWrapper.i("Ignoring back key event because view is flipping.");
        }
        else
        {
            int id = viewController.getCurrentView().getId();
            switch (id)
            {
                case VIEW_LOGIN_GMAIL:
                    if (reqGmailWizard)
                    {
                        finish();
                    }
                    else
                    {
                        showPreviousView();
                    }
                    break;
                case VIEW_LOGIN_CCM:
                    if (reqCCMWizard)
                    {
                        finish();
                    }
                    else
                    {
                        showGmailLogin();
                    }
                    break;
    
                case VIEW_INSTRUCTIONS:
                    LogWrapper.w("Dropping back-key event.");
                    break;
    
                default:
                    setResult(RESULT_CANCELED);
                    finish();
                    break;
            }
        }
    }

    /**
     * Reverse of showNext's animation pair; unlike showNext, it removes no page.
     */
    private void showPreviousView()
    {
        Animation outToLeft = AnimationHelper.OutToRight();

        viewController.setInAnimation(AnimationHelper.InFromLeft());
        viewController.setOutAnimation(outToLeft);
        viewController.showPrevious();
    }

    @Override
    public void onDismiss(DialogInterface dialog)
    {}

    /** {@inheritDoc} */
    @Override
    public void onClick(View v)
    {
        // Clicks that arrive during a flip animation are dropped, so no click can start a second
        // transition before the first one ends.
        if (isFlipping())
        {
            LogWrapper.w("Ignoring action while animating transition of views.");
        }
        else
        {
            switch (v.getId())
            {
                case R.id.wizard_completed:
                    // The completed and skip buttons both finish with result code 1, the same code
                    // onAuthenticateResult sets after a CCM sign-in.
                    setResult(1);
                    finish();
                    break;
                
                case R.id.skip_wizard:
                    setResult(1);
                    finish();
                    break;

                case R.id.wizard_setup:
                    // Disabled until enableAutoPanel runs at the end of the flip's outgoing
                    // animation.
                    v.setEnabled(false);
                    showNext();
                    break;

                case R.id.wizard_login_ccm_btn:
                // Both sign-in buttons share login(), which chooses the fields from the page
                // currently showing.
                case R.id.wizard_login_gmail_btn:
                    login();
                    break;
                    
                case R.id.wizard_why_google:
                    showDialog(WHY_WE_USE_GOOGLE);
                    break;

                case R.id.whyccm:
                    showDialog(WHAT_CCM_MEANS);
                    break;
                    
                case R.id.wizard_setup_gmail:
                    showGmailLogin();
                    break;
                    
                case R.id.whygoogle:
                    showDialog(WHAT_GOOGLE_MEANS);
                    break;
                    
                case R.id.wizard_setup_ccm:
                    showCCMLogin();
                    break;
                    
                case R.id.user_agreement:
                    startActivity(new Intent(this, UserAgreementContentActivity.class));
                    break;

                default:
                    LogWrapper.w("Unhandled view id (" + v.getId() + ")");
                    break;
            }
        }
    }
    /**
     * Validates and submits the credentials of whichever sign-in page is showing. The Google page
     * first requires the agreement checkbox. Then the username must be non-empty and contain '@',
     * and the password must be non-empty; for example, "alice" shows invalid_email and nothing is
     * sent. Valid input disables both fields, hides the keyboard and starts the network work on a
     * new thread.
     */
    private void login()
    {
        final TextView fEmail;
        final TextView fPass;
        final String uname;
        final String upass;
        final int id = viewController.getCurrentView().getId();

        // Both pages use the same child ids, so only the current page id decides which page's
        // fields are read.
        boolean isCCMLoginView = (id == R.id.login_ccm) ? true : false;

        fEmail = isCCMLoginView ?(TextView) ccmLoginView.findViewById(R.id.wizard_username):(TextView) loginView
            .findViewById(R.id.wizard_username);

        fPass = isCCMLoginView ? (TextView) ccmLoginView.findViewById(R.id.wizard_password) :(TextView) loginView
            .findViewById(R.id.wizard_password);

        if (!isCCMLoginView)
        {
            if (!cb_SignIn.isChecked())
            {
                showToast(R.string.you_must_agree_on_the_useragreement_before_you_signin);
                return;
            }
        }

        uname = fEmail.getText().toString().trim();
        upass = fPass.getText().toString().trim();

        if (StringUtils.isEmpty(uname))
        {
            showToast(R.string.username_required);
        }
        else if (!uname.contains("@"))
        {
            showToast(R.string.invalid_email);
        }
        else if (StringUtils.isEmpty(upass))
        {
            showToast(R.string.password_required);
        }
        else
        {
            fEmail.setEnabled(false);
            fPass.setEnabled(false);
            hideKeyboard(fEmail, fPass);
            fEmail.setEnabled(false);
            fPass.setEnabled(false);
            switch (id)
            {
                case R.id.login:
                    LogWrapper.d("Signing into gmail account.");
                    // Dialog 2000 stays up until onJingleLoginSuccess's wait thread,
                    // onSubmitProcessed, resetLoginView or the offline branch closes it.
                    showDialog(2000);
                    new Thread(){   
                        public void run(){
                            if(NetworkStatusController.isConnected(getApplicationContext()))
                            {
                                // Clearing the fetched flag keeps a value left over from an
                                // earlier attempt from ending the wait loop in
                                // onJingleLoginSuccess too early.
                                AccountInfo.setFetched(false);
                                JingleWrapper.getInstance().login(WizardActivity.this, uname, upass);
                            }
                            else
                            {
                                closeDialog(2000);
                                runDialog(2012);
                            }
                        }
                    }.start();
                    break;
    
                case R.id.login_ccm:
                    LogWrapper.d("Signing into CCM account.");
                    LogWrapper.d("Authenticate with uname: " + uname);
                    showDialog(CCM_LOGIN_PROGRESS);

                    // The URL is committed to Settings before authentication starts, so it is
                    // stored even when the attempt fails.
                    ccManager = DWAuth.getInstance(this);
                    final String url = urlField.getText().toString().trim();

                    Settings settings = Settings.getInstance(this);
                    settings.getEditor().putString(Settings.Key.CCMUrl, url).commit();
                    
                    new Thread(){
                        public void run(){
                            LogWrapper.d("Login() NetworkStatusController.isConnected:" + NetworkStatusController.isConnected(getApplicationContext()));
                            if(NetworkStatusController.isConnected(getApplicationContext())){
                                int result = ccManager.authenticate(url, uname, upass, WizardActivity.this);                                     
                                // authenticate is expected to return INPROGRESS, with the outcome
                                // arriving later through onAuthenticateResult; any other code
                                // shows an error toast and finishes the activity.
                                if(result!=DWStatusCode.DWStatus_INPROGRESS.code)
                                {
                                    LogWrapper.e("Something is really wrong - " + result);
                                    showToast(R.string.error);
                                    WizardActivity.this.finish();
                                }
                            } else {
                                closeDialog(CCM_LOGIN_PROGRESS);
                                runDialog(2012);
                            }
                        }
                    }.start();
                    break;
    
                default:
                    LogWrapper.e("Invalid view request for reestLoginView");
                    break;
            }
        }
    }
    
    /**
     * Forward flip with a vertical animation; the CCM page follows the Google page in the flipper,
     * so this reaches it from the Google page only while showNext has not yet removed it.
     */
    private void showCCMLogin()
    {
        Animation outToTop = AnimationHelper.OutToTop();
        viewController.setInAnimation(AnimationHelper.InFromBottom());
        viewController.setOutAnimation(outToTop);
        viewController.showNext();
    }
    
    /**
     * Backward flip with a vertical animation, from the CCM page to the Google page before it.
     */
    private void showGmailLogin()
    {
        Animation inFromTop = AnimationHelper.InFromTop();
        viewController.setInAnimation(inFromTop);
        viewController.setOutAnimation(AnimationHelper.OutToBottom());
        viewController.showPrevious();
    }
    
    /**
     * Cancelling the CCM progress dialog deauthenticates the DWAuth instance that login() stored
     * in ccManager and re-enables the form.
     */
    private DialogInterface.OnCancelListener onCCMLoginCanceled = new DialogInterface.OnCancelListener()
    {   
        public void onCancel(DialogInterface dialog)
        {
            ccManager.deauthenticateUser();  
            resetLoginView();
        }
    };

    private void hideKeyboard(TextView view1, TextView view2)
    {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // Each field's window token is passed in turn, so the keyboard is hidden whichever of the
        // two fields held it.
        imm.hideSoftInputFromWindow(view1.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(view2.getWindowToken(), 0);
    }

    
    private void showKeyboard(TextView view1)
    {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // SHOW_FORCED opens the keyboard even when no hardware key opened it; resetLoginView uses
        // this after focusing a password field.
        imm.showSoftInput(view1, InputMethodManager.SHOW_FORCED);
    }

    /**
     * Creates the AccountInfo registration from the Google page's username, used as both email and
     * display name, together with the fixed strings and the XAuth header. submitForAccountInfo
     * then reports back through onSubmitProcessed, which reads registrationForm. It is reached
     * from doXAuth on the DoXAuthAndRegister thread.
     */
    private void doRegistrationForm(final XAuthHeader mXAuthHeader)
    {
        LogWrapper.v("WizardActivity.doRegistrationForm: in");
        String email = ((TextView) loginView.findViewById(R.id.wizard_username)).getText().toString().trim();
        String displayName = email;
        
        registrationForm = new AccountInfo(
            this,
            email,
            displayName,
            "google",
            "Xacto",
            mXAuthHeader);

        registrationForm.submitForAccountInfo(this);
    }
    private void doXAuth()
    {
        LogWrapper.v("WizardActivity.doXAuth: in");
        // Poll for the XAuth token, giving up after ten attempts.
        int abort = 0;
        XAuthHeader xAuthHeader = new XAuthHeader(this);
        // Each pass calls freshen and then sleeps one second. For example, if the token shows up
        // after the third freshen, the loop exits with abort at 3; if it never does, the loop
        // stops after about ten seconds and no registration is submitted.
        while (xAuthHeader.getValueFor("XAuthToken") == null && abort < 10)
        {
            xAuthHeader.freshen();
            try
            {
                Thread.sleep(1000);
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
            }
            abort++;
            LogWrapper.e("attempt " + abort);
        }
        if (xAuthHeader.params.size() > 0
            && xAuthHeader.getValueFor("XAuthToken") != null)
        {
            doRegistrationForm(xAuthHeader);
        }
    }
    
    private View.OnKeyListener onPasswordEnterListener = new View.OnKeyListener()
    {
        // Both the down and up events of Enter or D-pad center are consumed, so the field never
        // receives the key itself; login runs only on ACTION_UP, so one press signs in once.
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event)
        {
            boolean handled = false;
            if (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_DPAD_CENTER)
            {
                handled = true;
                if (event.getAction() == KeyEvent.ACTION_UP)
                {
                    LogWrapper.d("onPasswordEnterListener ENTER Pressed.");
                    login();
                }
            }
            return handled;
        }
    };

    @Override
    public void onJingleLoginSuccess(Intent intent)
    {
        LogWrapper.v("WizardActivity.onJingleLoginSuccess: in");
        // A finishing activity starts none of the follow-up threads.
        if (isFinishing())
        {
            // Don't do anything if we are shutting down.
        }
        else
        {
            // Partner builds of the file-browser product check the license with doPartner; every
            // other case fetches an XAuth token and registers through doXAuth.
            if(AppUtils.isFileBrowserProduct())
            {
                if(!AppUtils.isPartner())
                {
                    Thread mThread = new Thread("DoXAuthAndRegister")
                    {
                        public void run()
                        {
                            doXAuth();
                        }
                    };
                    mThread.start();
                }
                else
                {
                    Thread mThread = new Thread("DoPartner")
                    {
                        public void run()
                        {
                            doPartner();
                        }
                    };
                    mThread.start(); 
                }
            }
            else
            {
                Thread mThread = new Thread("DoXAuthAndRegister")
                {
                    public void run()
                    {
                        doXAuth();
                    }
                };
                mThread.start();
            }
            
            // The wait thread runs next to the work above and polls AccountInfo.isFetched every
            // 200 ms, for at most 30000 ms (150 polls). Either way, it then posts a close of
            // dialog 2000 and showNext to the UI handler, so the wizard advances even if the fetch
            // never finishes.
            Thread t = new Thread(new Runnable(){
                public void run()
                {
                    long timeout = 0L;
                    while (!AccountInfo.isFetched() && timeout < 30000L)
                    {
                        try
                        {
                            Thread.sleep(200L);
                            timeout += 200L;
                        }
                        catch (Exception e)
                        {
                            // Ignore.
                        }
                    }
                    
                    Runnable runOnUi = new Runnable(){
                        public void run()
                        {
                            closeDialog(2000);
                            showNext();
                        }
                    };
                    
                    // showNext and closeDialog touch views, so they are posted to the handler
                    // instead of being run on this worker thread.
                    getHandler().post(runOnUi);
                }
            }, "WaitForBackEnd");
            
            t.start();
        }
    }
    
    /**
     * Looks up the signed-in user's partner license. The URL is the base URL, the 3rd-party user
     * path, the partner type's friendly name, "/" and the Google page's email. The GET response is
     * parsed as JSON. On IOException or JSONException the error is only logged and nothing is
     * posted, so dialog 2000 is then closed only by the wait thread in onJingleLoginSuccess.
     */
    private void doPartner()
    {
        String getUserUrl = DynamicHost.baseUrl() + THIRD_PTY_USER_INFO_URL;
        if (getUserUrl != null)
        {
            String email = ((TextView) loginView.findViewById(R.id.wizard_username)).getText().toString().trim();
            getUserUrl += AppUtils.getPartnerType().getFriendlyName() + "/" + email;
            HttpUtil http = new HttpUtil(getUserUrl);
            try
            {
                String info = http.get();
                JSONObject jso = new JSONObject(info);
                // A missing "expired" key counts as expired, and a missing "gracePeriod" key
                // counts as false. For example, {"expired":false,"gracePeriod":true} leads to
                // doGracePeriod, {"expired":false} to doActiveUser, and {} to doExpiredLicense.
                boolean active = !jso.optBoolean("expired", true);
                boolean gracePeriod = jso.optBoolean("gracePeriod", false);

                closeDialog(2000);
                final boolean fActive = active;
                final boolean fGracePeriod = gracePeriod;
                // The outcome is handled on the UI thread, because doExpiredLicense shows a dialog
                // and flips the view.
                handler.post((new Runnable(){

                    @Override
                    public void run()
                    {
                        if(fGracePeriod && fActive)
                        {
                            doGracePeriod();
                        }
                        else if(fActive)
                        {
                            doActiveUser();
                        }
                        else
                        {
                            doExpiredLicense();
                        }
                        
                    }
                    
                    
                }));
            }
            catch (IOException e)
            {
                LogWrapper.exception(e);
            }
            catch (JSONException e)
            {
                LogWrapper.exception(e);
            }
        }
    }
    
    /**
     * Signs the Google account out, shows the expired-license dialog, clears and re-enables the
     * password fields, and flips one page back.
     */
    private void doExpiredLicense()
    {
        LogWrapper.w("License expired");
        JingleWrapper.getInstance().logoutJingle(this);
        showDialog(SOFTBANK_LICENSE_EXPIRED);
        resetLoginView();
        viewController.showPrevious();
    }
    

    /**
     * Only logs; for a licensed user, the page advance comes from the wait thread in
     * onJingleLoginSuccess.
     */
    private void doGracePeriod()
    {
        LogWrapper.i("Grace period granted");
    }
    
    private void doActiveUser()
    {
        LogWrapper.i("Active user");
    }
    
    @Override
    public void onSubmitProcessed(WSErrorCodes error)
    {
        // registrationForm is assigned in doRegistrationForm before submission, so it is set when
        // this callback arrives.
        LogWrapper.i("onSubmitProcessed " + error.name());
        LogWrapper.d(registrationForm.toString());

        // A new registration and an already-registered user both persist the form and advance the
        // wizard; any other code does nothing here, which leaves the advance to the wait thread in
        // onJingleLoginSuccess.
        if (error == WSErrorCodes.OK || error == WSErrorCodes.USER_ALREADY_REGISTERED)
        {
            registrationForm.persist();
            getHandler().post(new Runnable(){

                @Override
                public void run()
                {
                    closeDialog(2000);
                    showNext();
                }
                
            });
            // The welcome email goes to new registrations only, except in test builds, where
            // USER_ALREADY_REGISTERED also triggers it.
            if (error == WSErrorCodes.OK || AppUtils.isTest())
            {
                Thread emailer = new Thread(new Runnable()
                {
                    public void run()
                    {
                        sendEmail(registrationForm.email);
                    }
                }, "WizEmailer");
                emailer.start();
            }
        }
    }

    /**
     * Posts "to" and "localization" to the base URL plus the sendmail path; the file-browser
     * product also sends the stored XAuth header parameters. It runs on the WizEmailer thread, and
     * every exception is logged and swallowed, so a failed email does not affect the wizard.
     */
    protected void sendEmail(String addr)
    {
        try
        {
            String sendmailUrl = DynamicHost.baseUrl() + SENDMAIL_URL;
            HttpUtil send = new HttpUtil(sendmailUrl);
            if(AppUtils.isFileBrowserProduct())
            {
                XAuthHeader header = XAuthHeader.retrieve();
                send.setHeader(header.params);
            }
            ArrayList<Pair<String, String>> params = new ArrayList<Pair<String, String>>();
            params.add(new Pair<String, String>("to", addr));
            // The default locale's language code is used, with "en" substituted when it is empty.
            String locale = Locale.getDefault().getLanguage();
            if (StringUtils.isEmpty(locale))
            {
                locale = "en";
            }
            params.add(new Pair<String, String>("localization", locale));
            send.post(params, null);
        }
        catch (Exception e)
        {
            LogWrapper.e("uh-oh, couldn't send email to " + addr);
            LogWrapper.exception(e);
        }
    }
    
    @Override
	public void notifyStateChange() {
        // Only the Google page reacts: once JingleWrapper reports neither logged in nor logging
        // in, for example after a failed sign-in, the form is re-enabled and its dialog closed.
        int currentViewId = viewController.getCurrentView().getId();
        switch (currentViewId)
        {
            case VIEW_LOGIN_GMAIL:
            {
                boolean loggedIn = JingleWrapper.getInstance().isLoggedInOrIsLoggingIn();
                if (!loggedIn)
                {
                    resetLoginView();
                }
                break;
            }
            default:
                break;               
        }
	}

    @Override
    public void notifyDiscoveredConnection(Intent intent)
    {
        // Discovered connections are only logged; the wizard does not act on them.
        if (intent != null)
        {
            LogWrapper.i("notifyDiscoveredConnection: found connection(s)");
        }
    }
    
    private void resetLoginView()
    {
        // Posts to the UI thread, so worker threads and dialog callbacks can call it. It
        // re-enables both pages' fields and clears both passwords while keeping the usernames,
        // then closes the current page's progress dialog and puts focus and the keyboard on its
        // password field.
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                TextView gname = (TextView) loginView.findViewById(R.id.wizard_username);
                TextView gpass = (TextView) loginView.findViewById(R.id.wizard_password);
                TextView cname = (TextView) ccmLoginView.findViewById(R.id.wizard_username);
                TextView cpass = (TextView) ccmLoginView.findViewById(R.id.wizard_password);

                gname.setEnabled(true);
                gpass.setEnabled(true);
                cname.setEnabled(true);
                cpass.setEnabled(true);

                gpass.setText("");
                cpass.setText("");

                int id = viewController.getCurrentView().getId();
                switch (id)
                {
                    case R.id.login:
                        closeDialog(2000);
                        gpass.requestFocus();
                        showKeyboard(gpass);
                        break;

                    case R.id.login_ccm:
                        closeDialog(CCM_LOGIN_PROGRESS);
                        cpass.requestFocus();
                        showKeyboard(cpass);
                        break;

                    default:
                        LogWrapper.e("Invalid view request for reestLoginView");
                        break;
                }
            }
        });
    }
    
    @Override
    public void onFocusChange(View v, boolean hasFocus)
    {
        // On the Google page any focus change, gained or lost, on either field rewrites the
        // username through getValidEmail; other pages ignore focus changes.
        int id = viewController.getCurrentView().getId();
        switch (id)
        {
            case R.id.login:
                TextView gField = (TextView) loginView.findViewById(R.id.wizard_username);
                
                String gmail = gField.getText().toString();
                gmail = getValidEmail(gmail);
                gField.setText(gmail);
                break;
            default:
                break;
        }
    }
    
    private boolean isFlipping()
    {
        boolean isFlipping;
        // Uses the same lock as showNext, so a check made while showNext is setting up a flip
        // waits for that setup to finish.
        synchronized (viewController)
        {
            isFlipping = viewController.isFlipping();
        }
        return isFlipping;
    }

    /**
     * DWAuth reports the result of the authentication started in login(); the progress dialog is
     * closed first in every case. Success stores the CCM page's field text as CCM credentials in
     * Settings and finishes with result 1. Invalid credentials and any other state show a toast
     * and re-enable the form so the user can try again.
     */
    @Override
    public void onAuthenticateResult(DWStatusCode state, String msg)
    {
        closeDialog(CCM_LOGIN_PROGRESS);
        switch (state)
        {
            case DWStatus_SUCCESS:
                showToast(R.string.login_success);
                LogWrapper.i("Successful login!");
                TextView eField = (TextView) ccmLoginView.findViewById(R.id.wizard_username);
                TextView pField = (TextView) ccmLoginView.findViewById(R.id.wizard_password);
                String uname = eField.getText().toString();
                String upass = pField.getText().toString();
                Settings.getInstance(this).getEditor().putCCMCredentials(uname, upass);
                setResult(1);
                finish();
                break;

            case DWStatus_AUTH_INVALID:
                LogWrapper.e("Invalid login.");
                LogWrapper.d("Server response: " + msg);
                showToast(R.string.invalid_credentials);
                resetLoginView();
                break;

            default:
                showToast(R.string.err_unknown);
                resetLoginView();
                LogWrapper.e("Failed to login, state = " + state);
                LogWrapper.e("Failed to login, msg   = " + msg);
                break;
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
    {
        if (buttonView == cb_SignIn)
        {
        }
    }
    
    /**
     * Set in onCreate; onResume and login() both read it, so it must be assigned before the first
     * resume.
     */
    private AutoCompleteTextView urlField = null;
}
