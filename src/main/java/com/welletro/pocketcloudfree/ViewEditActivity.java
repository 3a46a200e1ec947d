/*
 * Lets the user create or edit a remote desktop connection record (server, port, SSL, credentials,
 * domain, desktop, keyboard locale, color depth and screen resolution) and saves it through
 * ConnectionManager. The domain and desktop spinners are filled on demand. A touch validates the
 * input, then a worker thread calls a native lookup and stores its status in returnValue. A
 * Runnable posted to the UI handler reads that status, dismisses the progress dialog and picks an
 * error dialog, while the lists themselves arrive through fill_domains and fill_desktops, which
 * post new adapters to the spinners. Error text reaches the managed dialogs through dialogMessage
 * and ErrorMessage, read in onPrepareDialog, and a ViewFlipper holds the main form as child 0 and
 * the resolution page as child 1.
 */
package com.welletro.pocketcloudfree;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;
import android.widget.ViewFlipper;

import com.welletro.pocketcloudfree.accounts.AccountInfo;
import com.welletro.pocketcloudfree.connection.ConnectionManager;
import com.welletro.pocketcloudfree.connection.ConnectionUtils;
import com.welletro.pocketcloudfree.connection.fields.SessionFields;
import com.welletro.pocketcloudfree.connection.SessionInfo;
import com.welletro.pocketcloudfree.connection.types.ViewSessionInfo;
import com.welletro.pocketcloudfree.dialogs.CredentialsDialog;
import com.welletro.pocketcloudfree.dialogs.DialogInputInterface;
import com.welletro.pocketcloudfree.dialogs.SSLCertificateDialog;
import com.welletro.pocketcloudfree.helper.AnimationHelper;
import com.welletro.pocketcloudfree.helper.LogWrapper;
import com.welletro.pocketcloudfree.helper.ViewUtilities;
import com.welletro.pocketcloudfree.keyboard.KeyboardLayout;
import com.welletro.pocketcloudfree.secure.SecureActivity;
import com.welletro.pocketcloudfree.services.NetworkStatusController;
import com.welletro.pocketcloudfree.settings.Settings;
import com.welletro.pocketcloudfree.utils.AppUtils;
import com.welletro.pocketcloudfree.utils.DeviceUtils;
import com.welletro.pocketcloudfree.utils.StringUtils;
import com.welletro.pocketcloudfree.view.ViewLogoutTask;
import com.welletro.pocketcloudfree.view.ViewSessionListener;

import java.io.File;

import org.json.JSONObject;

public class ViewEditActivity extends SecureActivity implements ViewSessionListener, DialogInputInterface {
   /**
    * Each constant is both a check level passed to inputMissing and a state given to
    * ConfirmDisconnect; the worker threads post ConfirmDisconnect(10) and ConfirmDisconnect(20),
    * which equal GET_DOMAINS and GET_DESKTOPS.
    */
   private final int GET_DOMAINS = 10;
   private final int GET_DESKTOPS = 20;
   /**
    * Used only as an inputMissing level, which then checks just the address and port.
    */
   private final int SAVE_CONNECTION = 30;

   /**
    * Spinner position used when the stored color depth is not 16, 24 or 32; position 0 maps to 16
    * bits through colorDepths.
    */
   private static final int DEFAULT_DESKTOP_COLOR_DEPTH_ITEM = 0;
   /**
    * Indexed by the color depth spinner position on save, so the entry order must match the
    * spinner items and the switch in populateFields.
    */
   private static final int[] colorDepths = new int[] { 16, 24, 32};

   /**
    * Declared native, so these run in a loaded native library; the lookup and login calls return
    * int status codes, are called from worker threads, and have their results read by the
    * Runnables those threads post.
    */
   public native int getDomains(String fullUrl);

   public native int getDesktops(String uname, String upass, String domain);

   public native int cacheView();

   public native void freeViewRefs();

   public native void viewLogout();

   public native int stopConnection();

   /**
    * Called on the worker threads started by rsaSubmitPasscode and rsaSubmitNextToken; rsaReturn
    * and rsaNextTokenReturn judge the returned code.
    */
   public native int rsaLogin(String username, String passcode);

   public native int nextTokenLogin(String passcode);

   /**
    * Keyboard locale table, read by initializeLocale to build languages and by populateFields to
    * turn a stored locale code into a spinner position.
    */
   public native String getLanguageName(int index);

   public native int getLanguageCode(int index);

   public native int getLanguageCount();

   public native int getLanguageIndex(int locale);

   // Data Members
   private String otherError;
   private String otherDNSError;
   private String noDesktopsFoundErr;
   /**
    * Status of the latest native lookup or login; a worker thread writes it before posting the
    * Runnable that reads it on the UI thread.
    */
   private int returnValue = 0;
   // Value of the object based on out-of-activity logic.
   private ViewSessionInfo connection;

   // Input Elements
   private Spinner vmdomain;
   private Spinner vmdesktop;
   private EditText vmServer;
   private EditText vmPort;
   private EditText vmUsername;
   private EditText vmPassword;
   private Spinner keyboard;
   private EditText nickname;
   /**
    * Trimmed passcode copied out of rsaPasscodeBox by rsaPasscodeEntered before the box is
    * cleared; the submit threads read it.
    */
   private String rsaPasscode;
   /**
    * Points at the box of whichever RSA dialog was created last, since both prompt layouts
    * reassign it in onCreateDialog.
    */
   private EditText rsaPasscodeBox;
   private Spinner desktopColorDepth;

   // Task Handlers
   private final int DISCONNECTING = -1;
   /**
    * Managed dialog ids passed to showDialog; DOMAIN_PROGRESS_DIALOG is 0, the id that
    * showMessageBox and the SSL dialog preparation dismiss.
    */
   private final int DOMAIN_PROGRESS_DIALOG = 0;
   private final int DESKTOP_PROGRESS_DIALOG = 1;
   private final int DOMAIN_ERROR_DIALOG = 2;
   private final int DESKTOP_ERROR_DIALOG = 3;

   // Custom Dialog
   private int dialogMessage;
   /**
    * One-shot override text: onPrepareDialog shows it instead of the code-based message and then
    * resets it to null.
    */
   private String ErrorMessage = null;

   // Custom Resolution
   private TextView resolutionLabel;
   private Spinner resolutionDropDown;
   private ToggleButton enableCustomResolution;
   private TextView enableCustomResolutionLabel;
   private TextView customResolutionHeightLabel;
   private TextView customResolutionWidthLabel;
   private EditText resolutionHeight;
   private EditText resolutionWidth;
   private EditText resolutionField;
   private View resolutionSettings;
   private ViewFlipper flipper;

   private ToggleButton ssl;

   /**
    * Set when the user accepts the certificate dialog; from then on both lookup threads turn
    * certificate checking off, even if the setting leaves it on.
    */
   private boolean acceptAllCerts = false;

   /**
    * Posted by stopProgress so the disconnecting dialog is shown from the UI thread.
    */
   private Runnable showDisconnectingDialog = new Runnable() {
      public void run() {
         showDialog(DISCONNECTING);
      }
   };

   /**
    * Cancels a lookup and unwinds the choices that depend on it. GET_DOMAINS has no break, so it
    * clears the domains and falls into the GET_DESKTOPS branch. Both states then disable the
    * domain spinner and start a logout task whose enableDomain callback turns the spinner back on.
    */
   private class ConfirmDisconnect implements Runnable {
      private final int state;
      public ConfirmDisconnect(int state) {
         this.state = state;
      }
      public void run() {
         // Runs before the state switch, so an unknown state still stops the connection and only
         // logs.
         stopConnection();
         switch (state) {
            case GET_DOMAINS:
               clearDomains();
            case GET_DESKTOPS:
               clearDesktops(false);
               LogWrapper.w("User canceled operation, exiting view session.");
               vmdomain.setEnabled(false);
               new ViewLogoutTask(ViewEditActivity.this, enableDomain).start();
               break;
            default:
               LogWrapper.e("Unknown state.");
               break;
         }
      }
   };
   /**
    * Filled by initializeLocale; the keyboard spinner position indexes it directly on save.
    */
   KeyboardLayout[] languages;

   /**
    * Setup order matters here. Both native caches must succeed before any view work.
    * initializeLocale must fill languages before localeAdapter wraps it, and setAdapters runs
    * before populateFields selects items. updateResolution runs last, reading the still-empty
    * width and height fields, so an existing record falls back to its stored resolution.
    */
   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      // Window features must be requested before setContentView, which both branches below call.
      requestWindowFeature(Window.FEATURE_NO_TITLE);
      getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

      // Obtain an instance of LayoutInflator.
      LayoutInflater li = getLayoutInflater();
      // Phones get the full-screen layout and a tiled background on the resolution page; other
      // devices use the tablet layouts under the dialog theme.
      if (DeviceUtils.isPhone()) {
         setContentView(R.layout.view_edit);
         resolutionSettings = li.inflate(R.layout.resolution_settings, null);
         resolutionSettings.setBackgroundResource(R.drawable.backrepeat);
      } else {
         setTheme(android.R.style.Theme_Dialog);
         setContentView(R.layout.view_edit_tablet);
         resolutionSettings = li.inflate(R.layout.resolution_settings_tablet, null);
      }

      Intent intent = getIntent();
      connection = ConnectionUtils.getSessionInfo(intent).getViewSessionInfo();

      // 0 turns certificate checking off when the setting accepts all certificates; 1 keeps it on.
      int doCertCheck = Settings.getInstance(this).acceptAllCertificates() ? 0 : 1;

      // A negative result from either native cache finishes the activity before any field is set,
      // which is why onDestroy checks the spinners for null.
      if (cacheMocana(doCertCheck) < 0) {
         LogWrapper.e("Failed to cache mocana!");
         finish();
      } else if (cacheView() < 0) {
         LogWrapper.e("Failed to cache view object.");
         finish();
      } else {
         // A non-empty address marks an existing record, so the title switches to the edit
         // wording.
         if (!StringUtils.isEmpty(connection.address())) {
            ((TextView) findViewById(R.id.title)).setText(R.string.edit_computer);
         }

         // **************************************
         // Initialize Custom Resolution section
         // **************************************
         enableCustomResolution = (ToggleButton) resolutionSettings.findViewById(R.id.enable_custom_res);
         enableCustomResolution.setVisibility(View.VISIBLE);
         enableCustomResolution.setOnClickListener(toggleCustomResolution);

         enableCustomResolutionLabel = (TextView) resolutionSettings.findViewById(R.id.enable_custom_res_label);
         enableCustomResolutionLabel.setVisibility(View.VISIBLE);

         customResolutionHeightLabel = (TextView) resolutionSettings.findViewById(R.id.custom_res_height_label);
         customResolutionWidthLabel = (TextView) resolutionSettings.findViewById(R.id.custom_res_width_label);

         resolutionHeight = (EditText) resolutionSettings.findViewById(R.id.resolution_height_field);
         resolutionWidth = (EditText) resolutionSettings.findViewById(R.id.resolution_width_field);

         flipper = (ViewFlipper) findViewById(R.id.view_flipper);
         // Inserted as child 1, after the main form at child 0; onKeyDown and
         // onResolutionFieldTouched rely on these positions, and activity-level findViewById calls
         // after this point can also reach views inside the resolution page.
         flipper.addView(resolutionSettings, 1);

         // ***********************************
         // Get references to existing elements
         // ***********************************
         vmServer = (EditText) findViewById(R.id.address);
         vmPort = (EditText) findViewById(R.id.port);
         vmUsername = (EditText) findViewById(R.id.user);
         vmPassword = (EditText) findViewById(R.id.password);
         nickname = (EditText) findViewById(R.id.description);
         resolutionLabel = (TextView) resolutionSettings.findViewById(R.id.res_spinner_label);
         resolutionField = (EditText) findViewById(R.id.resolution_field);
         resolutionDropDown = (Spinner) findViewById(R.id.res_spinner);
         ssl = (ToggleButton) findViewById(R.id.ssl_connection);
         desktopColorDepth = (Spinner)findViewById(R.id.color_depth_spinner);
         vmdomain = (Spinner) findViewById(R.id.viewdomain_spinner);
         vmdesktop = (Spinner) findViewById(R.id.viewdesktop_spinner);
         keyboard = (Spinner) findViewById(R.id.kb_spinner);

         // ***********************************************
         // Initialize callbacks for various UI events
         // ***********************************************
         findViewById(R.id.save).setOnClickListener(onSave);
         // These touch listeners replace the default taps: the resolution field flips to the
         // resolution page and the two spinners start network lookups.
         resolutionField.setOnTouchListener(onResolutionFieldTouched);
         vmdomain.setOnTouchListener(onDomainSpinnerTouch);
         vmdomain.setClickable(true);
         vmdesktop.setOnTouchListener(onDesktopSpinnerTouch);
         vmdesktop.setClickable(true);
         // The desktop spinner stays disabled until a domain list arrives, since fetching desktops
         // needs a selected domain.
         vmdesktop.setEnabled(false);
         ssl.setOnCheckedChangeListener(onSslCheckChange);

         setAdapters();
         initializeLocale();
         ArrayAdapter<KeyboardLayout> arrayAdapter = localeAdapter();
         keyboard.setAdapter(arrayAdapter);
         populateFields();
         updateResolution();
         ErrorMessage = null;
         otherError = getString(R.string.other_err);
         otherDNSError = getString(R.string.other_dns_err);
         noDesktopsFoundErr = getString(R.string.no_desktops_found_err);
      }
   }

   /**
    * Consumes every touch that no child view handled.
    */
   public boolean onTouchEvent(MotionEvent event) {
       return true;
   }

   /**
    * Requires initializeLocale to have filled languages first; the spinner shows each
    * KeyboardLayout through its toString.
    */
   private ArrayAdapter<KeyboardLayout> localeAdapter() {
      ArrayAdapter<KeyboardLayout> adapter = new ArrayAdapter<KeyboardLayout>(
            this, android.R.layout.simple_spinner_item, languages);
      adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
      return adapter;
   }

   /**
    * Copies the native locale table into languages, pairing the name and code at each index, so
    * spinner position i maps to entry i on save.
    */
   private void initializeLocale() {
      int totalLanguageCount = getLanguageCount();
      languages = new KeyboardLayout[totalLanguageCount];
      for (int i = 0; i < totalLanguageCount; i ++) {
         String name = getLanguageName(i);
         int code = getLanguageCode(i);
         KeyboardLayout layout = new KeyboardLayout(code, name);
         languages[i] = layout;
      }
   }

   /**
    * The domain and desktop spinners start with at most the stored value, so an edited record
    * shows its saved choice without a network lookup.
    */
   private void setAdapters() {
      ArrayAdapter<CharSequence> resolutionsAdapter =
            ArrayAdapter.createFromResource(this, R.array.resolutions, android.R.layout.simple_spinner_item);
      resolutionsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

      resolutionDropDown.setAdapter(resolutionsAdapter);
      resolutionDropDown.setOnItemSelectedListener(resolutionDropDownSelected);

      ArrayAdapter<String> domain = newSimpleAdapter();
      ArrayAdapter<String> desktop = newSimpleAdapter();

      if (!StringUtils.isEmpty(connection.getDomain())) {
         domain.add(connection.getDomain());
      }

      if (!StringUtils.isEmpty(connection.getDesktop())) {
         desktop.add(connection.getDesktop());
      }

      vmdomain.setAdapter(domain);
      vmdesktop.setAdapter(desktop);
   }

   /**
    * Empty adapter using the platform spinner layouts; clearing a spinner means installing a fresh
    * one of these.
    */
   private ArrayAdapter<String> newSimpleAdapter() {
      ArrayAdapter<String> tmp = new ArrayAdapter<String>(this,
              android.R.layout.simple_spinner_item);
      tmp.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
      return tmp;
   }

   /**
    * The SSL toggle is set before the port text because its listener rewrites the port to 80 or
    * 443; writing the stored port afterwards keeps it.
    */
   private void populateFields() {
      ssl.setChecked(connection.sslEnabled());

      // Maps the bit depth to a spinner position that matches colorDepths, e.g. 24 selects
      // position 1; any other value falls back to position 0, which is 16 bits.
      switch (connection.desktopColorDepth()) {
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

      vmServer.setText(connection.address());
      vmUsername.setText(connection.getUsername());
      vmPassword.setText(connection.getPassword());
      vmPort.setText(String.valueOf(connection.port()));
      nickname.setText(connection.name());

      // The native lookup turns the stored locale code into a spinner position.
      keyboard.setSelection(getLanguageIndex(connection.keyboardLocale()));
   }

   /**
    * Clears any cached domains, shows the disconnecting dialog through the handler, then stops the
    * native connection.
    */
   private void stopProgress() {
      clearDomains();// Clear any domains that were already cached on the spinner.
      getHandler().post(showDisconnectingDialog);
      stopConnection();
   }

   /**
    * Stops any running lookup and frees the native references, then decides whether to log out. A
    * logout task starts only when a domain is selected but no desktop is. The null checks cover
    * the case where onCreate finished early, before the spinners were found.
    */
   public void onDestroy() {
      // Kill the current connection if still running in background.
      stopConnection();
      clearSessionCertificate();

      freeViewRefs();
      freeMocanaRefs();

      String domain = vmdomain == null ? null : (String) vmdomain.getSelectedItem();
      String desktop = vmdesktop == null ? null : (String) vmdesktop.getSelectedItem();

      boolean hasDomain = !StringUtils.isEmpty(domain);
      boolean hasDesktop = !StringUtils.isEmpty(desktop);

      if (hasDomain && !hasDesktop) {
         LogWrapper.w("User has domain but no desktop, must logout.");
         new ViewLogoutTask(this).start();
      }
      super.onDestroy();
   }

   /**
    * Back on the main form closes the activity. On the resolution page it first commits the
    * resolution. Custom values go through doneResolution, and a false result keeps the user on the
    * page. Otherwise the width and height are reset from the dropdown, with a 0 width shown as the
    * automatic label. It then animates back to the form.
    */
   public boolean onKeyDown(int keyCode, KeyEvent event) {
      boolean result = true;

      if (keyCode == KeyEvent.KEYCODE_BACK) {
         if (flipper.getDisplayedChild() == 0) {
            finish();
         } else {
            if (enableCustomResolution.isChecked()) {
               if (!doneResolution()) {
                  return false;
               }
            } else {
               // ViewUtilities.getResolution returns {width, height} for a dropdown position.
               int[] res = ViewUtilities.getResolution(resolutionDropDown.getSelectedItemPosition());
               resolutionWidth.setText("" + res[0]);
               resolutionHeight.setText("" + res[1]);
               if (res[0] == 0) {
                  resolutionField.setText(R.string.auto_res);
               } else {
                  resolutionField.setText(res[0] + " x " + res[1]);
               }
            }
            flipper.setInAnimation(AnimationHelper.InFromLeft());
            flipper.setOutAnimation(AnimationHelper.OutToRight());
            flipper.showPrevious();
         }
      } else {
         result = super.onKeyDown(keyCode, event);
      }
      return result;
   }

   /**
    * Validates the custom width and height, writes the summary field, and returns true only when
    * the values are accepted. When both are non-zero they must pass checkMemoryForBitmap and each
    * be at least 400, so 1024 x 768 passes and 1024 x 300 is refused. Both zero means automatic,
    * while exactly one zero, such as 0 x 600, is refused. Non-numeric text gets the invalid toast.
    */
   private boolean doneResolution() {
      boolean result = false;
      int w = 0;
      int h = 0;
      try {
         w = Integer.parseInt(resolutionWidth.getText().toString().trim());
         h = Integer.parseInt(resolutionHeight.getText().toString().trim());
      } catch (NumberFormatException e) {
         showToast(R.string.invalid_res);
         return result;
      }

      if (h != 0 && w != 0) {
         if (checkMemoryForBitmap(w, h)) {
            if (w >= 400 && h >= 400) {
               resolutionField.setText(w + " x " + h);
               resolutionWidth.setText("" + w);
               resolutionHeight.setText("" + h);
            } else {
               showToast(R.string.invalid_res);
               return result;
            }
         } else {
            showToast(R.string.invalid_res_too_big);
            return result;
         }
      } else {
         // Exactly one of the two dimensions is zero.
         if (w == 0 && h != 0 || h == 0 && w != 0) {
            showToast(R.string.invalid_res);
            return result;
         }

         resolutionField.setText(R.string.auto_res);

         // Both values are zero here, which is taken as automatic; the toast tells the user so
         // when custom mode is on.
         if (enableCustomResolution.isChecked()) {
            showToast(R.string.enabling_auto_resolution);
         }
      }

      // Hides the soft keyboard left open by the width or height field.
      InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
      imm.hideSoftInputFromWindow(resolutionWidth.getWindowToken(), 0);
      return true;
   }

   private String getUrl() {
      String address = vmServer.getText().toString().trim();
      String port = vmPort.getText().toString().trim();
      boolean sslEnabled = ssl.isChecked();
      StringBuilder url = new StringBuilder();
      if (sslEnabled) {
         url.append("https://");
      } else {
         url.append("http://");
      }
      url.append(address);
      url.append(":");
      url.append(port);
      return url.toString();
   }

   /**
    * Runs on the UI thread after getDomains returns. Codes -7517, 1 and 2 only dismiss the
    * progress dialog; -7517 and 2 also log a note. Any other code is stored in dialogMessage and
    * shown in the domain error dialog, where onPrepareDialog turns 0 and 16 into specific
    * messages.
    */
   private Runnable domainReturn = new Runnable() {
      public void run() {
         // Skips all UI work once the activity is finishing, since the worker thread can return
         // after the user has left.
         if (!isFinishing()) {
            dismissDialogSafely(DOMAIN_PROGRESS_DIALOG);
            switch (returnValue) {
               case -7517:
                  LogWrapper.i("User must accept certificate before requesting domains.");
                  break;
               case 1:
                  break;
               case 2:
                  LogWrapper.i("Requires secure id check.");
                  break;
               default:
                  dialogMessage = returnValue;
                  showDialog(DOMAIN_ERROR_DIALOG);
                  break;
            }
         }
      }
   };

   /**
    * Clears the old domain list, then either shows the no-network error or runs getDomains on a
    * worker thread under a progress dialog. Before the call the worker saves the pending
    * certificate to a new file and clears the session certificate. It then sets certificate
    * checking, turning it off when the user accepted a certificate here or the setting accepts
    * all.
    */
   private void doDomainConnect() {
      clearDomains();
      if (!NetworkStatusController.isConnected(ViewEditActivity.this)) {
         dialogMessage = NO_NETWORK;
         showDialog(OTHER_ERROR_DIALOG);
      } else {
         showDialog(DOMAIN_PROGRESS_DIALOG);
         Thread thread = new Thread("ViewDomainRetrieverTask") {
            public void run() {
               saveCertificate(getNextFileName());
               clearSessionCertificate();
               String fullurl = getUrl();
               LogWrapper.i("Full URL " + fullurl);
               if (acceptAllCerts || Settings.getInstance(ViewEditActivity.this).acceptAllCertificates()) {
                  setCertificateCheckingEnabled(0);
               } else {
                  setCertificateCheckingEnabled(1);
               }

               returnValue = getDomains(fullurl);
               // -5901 is logged as a user cancel and routed to ConfirmDisconnect(10), the
               // GET_DOMAINS state; any other result goes to domainReturn.
               if (returnValue == -5901) {
                  LogWrapper.w("User canceled retrieve domain operation.");
                  getHandler().post(new ConfirmDisconnect(10));
               } else {
                  getHandler().post(domainReturn);
               }
            }
         };
         thread.start();
      }
   }

   /**
    * Desktop counterpart of doDomainConnect: it clears and re-enables the desktop list, then calls
    * getDesktops on a worker thread. The call passes the username and password, with stored values
    * standing in for empty fields, and the selected domain.
    */
   private void doDesktopConnect() {
      clearDesktops(true);
      if (!NetworkStatusController.isConnected(ViewEditActivity.this)) {
         dialogMessage = NO_NETWORK;
         showDialog(OTHER_ERROR_DIALOG);
      } else {
         showDialog(DESKTOP_PROGRESS_DIALOG);
         LogWrapper.i("Retrieving desktops.");
         showDialog(DESKTOP_PROGRESS_DIALOG);
         Thread thread = new Thread("ViewDesktoSpinnerHandler") {
            public void run() {
               if (acceptAllCerts || Settings.getInstance(ViewEditActivity.this).acceptAllCertificates()) {
                  LogWrapper.i("Ignoring certificates.");
                  setCertificateCheckingEnabled(0);
               } else {
                  setCertificateCheckingEnabled(1);
               }
               String uname = username();
               String upass = password();
               String domain = (String) vmdomain.getSelectedItem();
               returnValue = getDesktops(uname, upass, domain);
               // -5901 takes the cancel path as state 20, GET_DESKTOPS, which clears only the
               // desktops before logging out.
               if (returnValue== -5901) {
                  LogWrapper.w("User canceled retrieve desktop operationg.");
                  getHandler().post(new ConfirmDisconnect(20));
               } else {
                  getHandler().post(desktopReturn);
               }
            }
         };
         thread.start();
      }
   }

   /**
    * Enables and fades in the custom width and height inputs and their labels;
    * hideCustomResolution reverses this, fading before disabling.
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
      AnimationHelper.Fade(resolutionWidth, true);
      AnimationHelper.Fade(resolutionHeight, true);
      AnimationHelper.Fade(customResolutionWidthLabel, true);
      AnimationHelper.Fade(customResolutionHeightLabel, true);
   }

   private void hideCustomResolution() {
      AnimationHelper.Fade(resolutionWidth, false);
      AnimationHelper.Fade(resolutionHeight, false);
      AnimationHelper.Fade(customResolutionWidthLabel, false);
      AnimationHelper.Fade(customResolutionHeightLabel, false);
      resolutionWidth.setEnabled(false);
      resolutionHeight.setEnabled(false);
      customResolutionWidthLabel.setEnabled(false);
      customResolutionHeightLabel.setEnabled(false);
   }

   private void showResolutions() {
      updateResolution();
      resolutionDropDown.setVisibility(View.VISIBLE);
   }

   /**
    * Fills the summary, width and height fields from the width and height text, or from the stored
    * record. The stored size is used when editing a record whose parsed width is zero, or when the
    * free build has no subscription. A zero area shows Automatic with 0 and 0. Otherwise the
    * spinner index decides: 8 turns on custom mode and hides the dropdown, 0 forces Automatic, and
    * any other index, such as 3, is selected in the dropdown.
    */
   private void updateResolution() {
      Rect r = new Rect();
      try {
         int w = Integer.parseInt(resolutionWidth.getText().toString().trim());
         int h = Integer.parseInt(resolutionHeight.getText().toString().trim());
         r.set(0, 0, w, h);
      } catch (Exception e) {
         /* ignore */
      }
      // If this activity was launched with a serialized connection (for editing),
      // get the resolution value from it.
      AccountInfo userInfo = AccountInfo.retrieve();
      if (!StringUtils.isEmpty(connection.address()) &&
            ( (AppUtils.isFree() && !userInfo.subscribed) || r.width() == 0)) {
         int w = connection.optInt(SessionFields.resolutionWidth.name(), 0);
         int h = connection.optInt(SessionFields.resolutionHeight.name(), 0);
         r = new Rect(0, 0, w, h);
      }

      if (r.width() * r.height() == 0) {
         resolutionField.setText("Automatic");
         resolutionWidth.setText("0");
         resolutionHeight.setText("0");
      } else {
         resolutionField.setText(r.width() + " x " + r.height());
         resolutionWidth.setText("" + r.width());
         resolutionHeight.setText("" + r.height());

         int index = ViewUtilities.getSpinnerIndexForResolution(r.width(), r.height());
         if (index == 8) {
            LogWrapper.i("User has custom resolution enabled.");
            enableCustomResolution.setChecked(true);
            resolutionDropDown.setEnabled(false);
            AnimationHelper.Fade(resolutionDropDown, false);
            AnimationHelper.Fade(resolutionLabel, false);
            showCustomResolution();
         } else if (index == 0) {
            resolutionField.setText("Automatic");
            resolutionWidth.setText("0");
            resolutionHeight.setText("0");
         } else {
            resolutionDropDown.setSelection(index);
         }
      }
   }

   /**
    * Runs after getDesktops returns. A 0 result disables the desktop spinner. Any other code runs
    * the GET_DESKTOPS unwind synchronously on the UI thread, then shows the desktop error dialog,
    * whose message onPrepareDialog picks from the code.
    */
   private Runnable desktopReturn = new Runnable() {
      public void run() {
         if (!isFinishing()) {
            dismissDialogSafely(DESKTOP_PROGRESS_DIALOG);
            if (returnValue == 0) {
               vmdesktop.setEnabled(false);
            } else {
               new ConfirmDisconnect(GET_DESKTOPS).run();
               dialogMessage = returnValue;
               showDialog(DESKTOP_ERROR_DIALOG);
            }
         }
      }
   };

   private void prepareResolutionsView() {
      showResolutions();
   }

   /**
    * Shows the RSA progress dialog, then a worker thread sends the trimmed username and the saved
    * passcode; rsaReturn reads the result.
    */
   private void rsaSubmitPasscode() {
      showDialog(RSA_PROGRESS_DIALOG);
      new Thread("ViewRSAPasscodeSubmitter") {
         public void run() {
            String user = vmUsername.getText().toString().trim();
            LogWrapper.d("Submitting username: " + user);
            LogWrapper.d("Submitting passcode.");
            returnValue = rsaLogin(user, rsaPasscode);
            getHandler().post(rsaReturn);
         }
      }.start();
   }

   /**
    * Sends only the saved passcode as the next token; rsaNextTokenReturn accepts just 1.
    */
   private void rsaSubmitNextToken() {
      showDialog(RSA_PROGRESS_DIALOG);
      new Thread("ViewRSANextTokenSubmitter") {
         public void run() {
            returnValue = nextTokenLogin(rsaPasscode);
            getHandler().post(rsaNextTokenReturn);
         }
      }.start();
   }

   // *************************
   // Helper functions
   // *************************
   private boolean inputMissing(int checkLevel) {
      // Returns true when input is missing, after the user has already been told. Every level
      // requires an address and a port within 0..SessionInfo.MAX_PORT, and a port that does not
      // parse stays -1 and fails. GET_DOMAINS also checks the username and password, with their
      // stored fallbacks, and opens the credentials dialog instead of showing a toast.
      // GET_DESKTOPS also needs a selected domain, clearing the desktop list when there is none.
      // SAVE_CONNECTION stops after the address and port.
      boolean result = true;

      String address = vmServer.getText().toString();
      String portStr = vmPort.getText().toString();
      String uname = username();
      String upass = password();
      int port = -1;
      try {
          port = Integer.valueOf(portStr);
      } catch (Exception e) {
        /* Not our job to care */
      }

      if (StringUtils.isEmpty(address)) {
         showToast(R.string.connection_server_required);
      } else if (port < 0 || port > SessionInfo.MAX_PORT) {
         showToast(R.string.port_required);
      } else if (checkLevel == GET_DOMAINS &&  StringUtils.isEmpty(uname, upass)) {
         showDialog(MISSING_CREDENTIALS);
      } else {
         if (checkLevel == GET_DESKTOPS) {
            String domain  = (String) vmdomain.getSelectedItem();
            if (StringUtils.isEmpty(domain)) {
                LogWrapper.w("Domain is missing!");
                clearDesktops(false);
                return result;
            }
         }
         result = false;
      }
      return result;
   }

   /**
    * Moves the trimmed text out of the passcode box into rsaPasscode and clears the box in every
    * case; returns false with a toast when the passcode is empty.
    */
   private boolean rsaPasscodeEntered() {
      boolean result = false;
      rsaPasscode = rsaPasscodeBox.getText().toString().trim();
      rsaPasscodeBox.setText("");
      if (StringUtils.isEmpty(rsaPasscode)) {
         showToast(R.string.rsa_pass_required);
      } else {
         result = true;
      }
      return result;
   }

   private String username() {
      // Fall back to the stored username when the field is empty.
      String uname = vmUsername.getText().toString();
      if (StringUtils.isEmpty(uname)) {
         uname = connection.getUsername();
      }
      return uname;
   }

   /**
    * Same fallback as username(): an empty field means the stored password, which
    * onDomainSpinnerTouch clears and setUserInput refills.
    */
   private String password() {
      String upass = vmPassword.getText().toString();
      if (StringUtils.isEmpty(upass)) {
         upass = connection.getPassword();
      }
      return upass;
   }

   private int sslEnabled() {
      return ssl.isChecked() ? 1 : 0;
   }

   // *************************
   // Callbacks
   // *************************
   private Runnable rsaReturn = new Runnable() {
      public void run() {
         if (!isFinishing()) {
            dismissDialogSafely(RSA_PROGRESS_DIALOG);
            if (returnValue != 1 && returnValue != 2) {
               dialogMessage = returnValue;
               showDialog(RSA_ERROR_DIALOG);
            }
         }
      }
   };

   private Runnable rsaNextTokenReturn = new Runnable() {
      public void run() {
         if (!isFinishing()) {
            dismissDialogSafely(RSA_PROGRESS_DIALOG);
            if (returnValue != 1) {
               dialogMessage = returnValue;
               showDialog(RSA_ERROR_DIALOG);
            }
         }
      }
   };

   /**
    * Posted to show the passcode prompt again; the prompt's OK handler reposts it when the
    * passcode was empty, because the alert closes on any button press.
    */
   private Runnable rsaLoginPrompt = new Runnable() {
      public void run() {
         if (!isFinishing()) {
            showDialog(RSA_PROMPT_DIALOG);
         }
      }
   };

   private Runnable rsaNextTokenPrompt = new Runnable() {
      public void run() {
         if (!isFinishing()) {
            showDialog(RSA_NEXTTOKEN_DIALOG);
         }
      }
   };

   /**
    * Only code -10 is handled: it dismisses dialog id 0, the domain progress dialog, and opens the
    * certificate dialog.
    */
   private Runnable showMessageBox = new Runnable() {
      public void run() {
         if (!isFinishing()) {
            switch (dialogMessage) {
               case -10:
                  dismissDialogSafely(0);
                  showDialog(SSL_CERT_DIALOG);
                  break;
               default:
                  break;
            }
         }
      }
   };

   /**
    * Buttons -1 and -2 are DialogInterface.BUTTON_POSITIVE and BUTTON_NEGATIVE. Accepting sets
    * acceptAllCerts and repeats the domain lookup with checking off; declining only drops the
    * session certificate.
    */
   private DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int whichButton) {
         dialog.dismiss();
         switch (whichButton) {
            case -1:
               LogWrapper.i("User accepted certificate.");
               acceptAllCerts = true;
               doDomainConnect();
               break;
            case -2:
               LogWrapper.w("User declined certificate.");
               clearSessionCertificate();
               break;
            default:
               LogWrapper.w("Failed to handle dialog button : " + whichButton);
               break;
         }
      }
   };

   /**
    * Shared by the certificate and credentials dialogs: backing out drops the session certificate.
    */
   private DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
      public void onCancel(DialogInterface dialog) {
         dialog.dismiss();
         clearSessionCertificate();
      }
   };

   /**
    * Cancel and OK on the error and RSA dialogs lead to one outcome, the full GET_DOMAINS unwind,
    * which clears both lists and logs out.
    */
   private DialogInterface.OnCancelListener errAlertCanceler = new DialogInterface.OnCancelListener() {
      public void onCancel(DialogInterface dialog) {
         new ConfirmDisconnect(GET_DOMAINS).run();
      }
   };

   private DialogInterface.OnClickListener errAlertListener = new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
         new ConfirmDisconnect(GET_DOMAINS).run();
      }
   };

   /**
    * Builds each managed dialog once per id. Android reuses the dialog on later showDialog calls
    * and runs onPrepareDialog each time, so the alert messages are left empty here and filled in
    * there.
    */
   protected Dialog onCreateDialog(int id) {
      Dialog dialog;
      AlertDialog.Builder builder;
      ProgressDialog progressDialog;
      switch (id) {
         case DISCONNECTING :
            progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.disconnecting_please_wait));
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(true);
            break;
         case DOMAIN_PROGRESS_DIALOG:
            progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.view_loading_domains));
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(true);
            // Cancelling the domain progress dialog runs the unwind directly on the UI thread.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
               public void onCancel(DialogInterface arg0) {
                  new ConfirmDisconnect(GET_DOMAINS).run();
               }
            });
            break;
         case DESKTOP_PROGRESS_DIALOG:
            progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.view_loading_desktops));
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(true);
            progressDialog.setOnCancelListener(errAlertCanceler);
            break;
         case DOMAIN_ERROR_DIALOG:
            builder = new AlertDialog.Builder(this);
            builder.setMessage("").setCancelable(false);
            builder.setPositiveButton(getString(R.string.ok), errAlertListener);
            dialog = builder.create();
            break;
         case DESKTOP_ERROR_DIALOG:
            builder = new AlertDialog.Builder(this);
            builder.setMessage("").setCancelable(false);
            builder.setPositiveButton(getString(R.string.ok), errAlertListener);
            dialog = builder.create();
            break;
         case OTHER_ERROR_DIALOG:
            builder = new AlertDialog.Builder(this);
            builder.setMessage("").setCancelable(false);
            builder.setPositiveButton(getString(R.string.ok), errAlertListener);
            dialog = builder.create();
            break;
         case SSL_CERT_DIALOG:
            SSLCertificateDialog certDialog = new SSLCertificateDialog(this, clickListener);
            certDialog.setOnCancelListener(cancelListener);
            dialog = certDialog;
            break;
         case MISSING_CREDENTIALS:
            // Prefills the credentials dialog with the current field text; this activity receives
            // the result through setUserInput and onDialogButtonClicked.
            CredentialsDialog cd = new CredentialsDialog(this, R.string.missing_credentials,
                  vmUsername.getText().toString(), vmPassword.getText().toString(),
                  ConnectionType.VIEW, this);
            cd.setOnCancelListener(cancelListener);
            dialog = cd;
            break;
         // OK retries the desktop lookup. Cancel drops the certificate, disables the domain
         // spinner and logs out, and enableDomain turns the spinner back on afterwards.
         case RESTART_VIEW_LOGIN:
            builder = new AlertDialog.Builder(this);
            builder.setMessage("").setCancelable(false);
            builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
               public void onClick(DialogInterface dialog, int whichButton) {
                  doDesktopConnect(); // retry login
               }
            });
            builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
               public void onClick(DialogInterface dialog, int whichButton) {
                  clearSessionCertificate();
                  LogWrapper.w("User refused to restart login, exiting view session.");
                  vmdomain.setEnabled(false);
                  new ViewLogoutTask(ViewEditActivity.this, enableDomain).start();
               }
            });
            dialog = builder.create();
            break;
         case RSA_PROMPT_DIALOG:
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                  ViewGroup.LayoutParams.WRAP_CONTENT,
                  ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.gravity = Gravity.CENTER_HORIZONTAL;
            View rsaLogin = LayoutInflater.from(this).inflate(R.layout.rsa_prompt,
                  null);
            FrameLayout rsaPromptLayout = new FrameLayout(this);
            rsaPromptLayout.addView(rsaLogin, new FrameLayout.LayoutParams(
                  ViewGroup.LayoutParams.FILL_PARENT,
                  ViewGroup.LayoutParams.WRAP_CONTENT));
            // Reassigned on each RSA dialog build, so the field tracks the most recently created
            // prompt.
            rsaPasscodeBox = (EditText) rsaLogin.findViewById(R.id.rsa_passcode_box);
            builder = new AlertDialog.Builder(this);
            builder.setView(rsaPromptLayout);
            builder.setCancelable(false);

            builder.setPositiveButton(getString(R.string.ok),
                  new DialogInterface.OnClickListener() {
                     public void onClick(DialogInterface dialog, int whichButton) {
                        // An empty passcode shows a toast and reposts the prompt, since the alert
                        // has already closed on this click.
                        if (rsaPasscodeEntered()) {
                           rsaSubmitPasscode();
                        } else {
                           getHandler().post(rsaLoginPrompt);
                        }
                     }
                  });
            // Cancelling the passcode prompt unwinds the whole lookup through errAlertListener.
            builder.setNegativeButton(R.string.cancel, errAlertListener);
            dialog = builder.create();
            break;
         case RSA_PROGRESS_DIALOG:
            progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.rsa_authenticating));
            progressDialog.setIndeterminate(true);
            break;
         case RSA_ERROR_DIALOG:
            builder = new AlertDialog.Builder(this);
            builder.setMessage("").setCancelable(false);
            builder.setPositiveButton(getString(R.string.ok), errAlertListener);
            dialog = builder.create();
            break;
         case RSA_NEXTTOKEN_DIALOG:
            lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                  ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.gravity = Gravity.CENTER_HORIZONTAL;
            rsaLogin = LayoutInflater.from(this).inflate(R.layout.rsa_nexttoken, null);
            rsaPromptLayout = new FrameLayout(this);
            rsaPromptLayout.addView(rsaLogin, new FrameLayout.LayoutParams(
                  ViewGroup.LayoutParams.FILL_PARENT,
                  ViewGroup.LayoutParams.WRAP_CONTENT));
            rsaPasscodeBox = (EditText) rsaLogin.findViewById(R.id.rsa_passcode_box);
            rsaPasscodeBox.setText("");
            builder = new AlertDialog.Builder(this);
            builder.setView(rsaPromptLayout);
            builder.setCancelable(false);

            builder.setPositiveButton(getString(R.string.ok),
                  new DialogInterface.OnClickListener() {
                     public void onClick(DialogInterface dialog, int whichButton) {
                        if (rsaPasscodeEntered()) {
                           rsaSubmitNextToken();
                        } else {
                           getHandler().post(rsaNextTokenPrompt);
                        }
                     }
                  });
            // Cancelling the next-token prompt only closes it; no unwind runs.
            builder.setNegativeButton(R.string.cancel,
                  new DialogInterface.OnClickListener() {
                     public void onClick(DialogInterface d, int which) {
                        // Nothing
                     }
                  });
            dialog = builder.create();
            break;
         default:
            dialog = super.onCreateDialog(id);
            break;
      }
      return dialog;
   }

   // ***************************************
   // Custom Dialog Handling
   // ***************************************
   protected void onPrepareDialog(int id, Dialog dialog) {
      // Fills each reused dialog before it shows. For the three error dialogs and the restart
      // prompt, a pending ErrorMessage wins and is consumed. Otherwise dialogMessage picks a
      // string, e.g. 16 on the domain dialog gives the license-expired text and 3 on the desktop
      // dialog gives the restart text. Unlisted codes get that dialog's generic text, except on
      // the other-error dialog, which keeps its previous message.
      switch (id) {
         case DOMAIN_ERROR_DIALOG:
            if (ErrorMessage != null) {
               ((AlertDialog) dialog).setMessage(ErrorMessage);
               ErrorMessage = null;
            } else {
               switch (dialogMessage) {
                  case 0:
                     ((AlertDialog) dialog).setMessage(getString(R.string.view_auth_failed));
                     break;
                  case 16:
                     ((AlertDialog) dialog).setMessage(getString(R.string.view_license_expired));
                     break;
                  default:
                     ((AlertDialog) dialog).setMessage(getString(R.string.view_err_get_domains));
                     break;
               }
            }
            break;
         case DESKTOP_ERROR_DIALOG:
            if (ErrorMessage != null) {
               ((AlertDialog) dialog).setMessage(ErrorMessage);
               ErrorMessage = null;
            } else {
               switch (dialogMessage) {
                  case 1:
                     ((AlertDialog) dialog).setMessage(getString(R.string.view_login_failed));
                     break;
                  case 2:
                     ((AlertDialog) dialog).setMessage(getString(R.string.view_pass_expired));
                     break;
                  case 3:
                     ((AlertDialog) dialog).setMessage(getString(R.string.view_restart));
                     break;
                  // For 70 and 73 only the passcode box is cleared; the dialog keeps its previous
                  // message.
                  case 70:
                     rsaPasscodeBox.setText("");
                     break;
                  case 73:
                     rsaPasscodeBox.setText("");
                     break;
                  default:
                     ((AlertDialog) dialog).setMessage(getString(R.string.view_err_get_desktop));
                     break;
               }
            }
            break;
         case OTHER_ERROR_DIALOG:
            if (ErrorMessage != null) {
               ((AlertDialog) dialog).setMessage(ErrorMessage);
               ErrorMessage = null;
            } else {
               switch (dialogMessage) {
                  case NO_NETWORK:
                     ((AlertDialog) dialog).setMessage(getString(R.string.no_network));
                     break;
                  default:
                     break;
               }
            }
            break;
         case RESTART_VIEW_LOGIN:
            if (ErrorMessage != null) {
               ((AlertDialog) dialog).setMessage(ErrorMessage);
               ErrorMessage = null;
            }
            break;
         case SSL_CERT_DIALOG:
            // Dismisses dialog id 0, the domain progress dialog, and loads the current session
            // certificate into the certificate dialog.
            dismissDialogSafely(0);
            ((SSLCertificateDialog) dialog).prepare(getCertificate());
            break;
         case RSA_ERROR_DIALOG:
            ((AlertDialog) dialog).setMessage(getString(R.string.rsa_access_denied));
            break;
         case MISSING_CREDENTIALS:
            CredentialsDialog cd = (CredentialsDialog) dialog;
            cd.refresh(vmUsername.getText().toString(), vmPassword.getText().toString());
            break;
         default:
            break;
      }
   }

   /**
    * dismissDialog throws when the id was never shown, so here the failure is logged rather than
    * escaping the calling callback.
    */
   private void dismissDialogSafely(int id) {
      try {
         dismissDialog(id);
      }  catch (Exception e) {
         LogWrapper.e(getClass().getName() + " failed to dismiss dialog (" + id + ")");
      }
   }

   /**
    * Stores override text for the next prepared error dialog; it is ignored once the activity is
    * finishing.
    */
   private void setMessage(String message) {
      if (!isFinishing()) {
         ErrorMessage = message;
      }
   }

   /**
    * Returns the absolute path of the app-private certs directory, which getDir creates if it is
    * absent, or null when the path is not a directory or access is refused.
    */
   public String getAbsoluteCertificatePath() {
      try {
         File certDirectory = getDir("certs", Context.MODE_PRIVATE);
         if (certDirectory.isDirectory()) {
            return certDirectory.getAbsolutePath();
         } else {
            LogWrapper.e("Cert directory is not a valid directory!");
         }
      } catch (SecurityException e) {
         LogWrapper.e("Application denied read access.");
      }
      return null;
   }

   /**
    * Splits a semicolon-separated list, e.g. "A;B" into two entries, and hands it to populateList;
    * an empty string only logs. Neither list callback does anything once the activity is
    * finishing.
    */
   public void fill_domains(String domainStr) {
      if (!isFinishing()) {
         if (StringUtils.isEmpty(domainStr)) {
            LogWrapper.e("No domains returned!");
         } else {
            String[] items = domainStr.split(";");
            populateList(items, GET_DOMAINS);
         }
      }
   }

   public void fill_desktops(String desktopStr) {
      if (!isFinishing()) {
         if (StringUtils.isEmpty(desktopStr)) {
            LogWrapper.e("No domains returned!");
         } else {
            String[] items = desktopStr.split(";");
            populateList(items, GET_DESKTOPS);
         }
      }
   }

   /**
    * Runs on the UI thread through the handler. For desktops it replaces the desktop adapter and
    * starts a logout task with no completion action. For domains it first clears and re-enables
    * the desktop list. In both cases performClick opens the new list right away.
    */
   private void populateList(final String[] items, final int group) {
      getHandler().post(new Runnable() {
         public void run() {
            ArrayAdapter<String> adapter = newSimpleAdapter();
            for (String item : items) {
               LogWrapper.d("Adding " + item);
               adapter.add(item);
            }
            Spinner v;
            if (group == GET_DESKTOPS) {
               LogWrapper.i("Displaying desktop chooser.");
               v = vmdesktop;
               LogWrapper.i("Exiting view session.");
               new ViewLogoutTask(ViewEditActivity.this).start();
            } else {
               LogWrapper.i("Displaying domain chooser.");
               v = vmdomain;
               clearDesktops(true);
            }
            v.setAdapter(adapter);
            v.performClick();
         }
      });
   }

   /**
    * Shows the passcode prompt from the UI thread unless the activity is finishing.
    */
   public void rsa_prompt() {
      if (!isFinishing()) {
         getHandler().post(rsaLoginPrompt);
      }
   }

   public void rsa_nexttoken() {
      if (!isFinishing()) {
         getHandler().post(rsaNextTokenPrompt);
      }
   }

   /**
    * Rewrites the summary, width and height fields for the chosen dropdown position.
    */
   private AdapterView.OnItemSelectedListener resolutionDropDownSelected = new AdapterView.OnItemSelectedListener() {
      public void onItemSelected(AdapterView<?> parent, View selected, int index,
            long rowId) {
         int[] res = ViewUtilities.getResolution(index);
         LogWrapper.d("Setting resolution field to " + res[0] + "x" + res[1]);

         String rField = new String();

         // The stored record's resolution takes priority: if it maps to the custom index 8, the
         // fields keep that stored size whatever position was picked.
         int w = connection.resolution().width();
         int h = connection.resolution().height();

         // Existing custom resolution
         if (ViewUtilities.getSpinnerIndexForResolution(w, h) == 8) {
            rField = w + " x " + h;
         } else { // Non-existing custom resolution
            // We will clobber the request if we have an automatic resolution at
            // the moment
            String resolution = null;
            AccountInfo userInfo = AccountInfo.retrieve();
            // The automatic wording is used only when the dropdown is enabled, the chosen size has
            // zero area, and the build is paid or subscribed; width and height then stay 0.
            if (resolutionDropDown.isEnabled() && (res[0] * res[1] == 0)
                  && ( (!AppUtils.isFree() || userInfo.subscribed) )) {
               resolution = getString(R.string.auto_res);
            }

            w = 0;
            h = 0;

            // Otherwise the chosen size is shown, e.g. {1280, 800} gives "1280 x 800" with
            // matching width and height fields.
            if (resolution == null) {
               resolution = res[0] + " x " + res[1];
               w = res[0];
               h = res[1];
            }

            rField = resolution;
         }

         resolutionField.setText(rField);
         resolutionWidth.setText("" + w);
         resolutionHeight.setText("" + h);
      }

      // With nothing selected, position 0's size is used; a zero width there shows the automatic
      // label.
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
    * Clears the record's domain, empties the domain list, then empties and disables the desktop
    * list.
    */
   private void clearDomains() {
      connection.setDomain("");
      vmdomain.setAdapter(newSimpleAdapter());
      clearDesktops(false);
   }

   /**
    * The flag sets whether the emptied desktop spinner stays usable: true after a new domain list
    * or lookup start, false when unwinding.
    */
   private void clearDesktops(boolean enabled) {
      connection.setDesktop("");
      vmdesktop.setAdapter(newSimpleAdapter());
      vmdesktop.setEnabled(enabled);
   }

   /**
    * Handed to ViewLogoutTask; onViewLogoutComplete posts it to re-enable the domain spinner after
    * logout.
    */
   private Runnable enableDomain = new Runnable() {
      public void run() {
         vmdomain.setEnabled(true);
      }
   };

   // ******************************************
   // Listeners
   // ******************************************
   private View.OnClickListener toggleCustomResolution = new View.OnClickListener() {
      // Turning custom on shows the width and height inputs and hides the dropdown. Turning it off
      // reverses that and resets width and height from the dropdown position, using position 0
      // when nothing is selected (-1).
      public void onClick(View v) {
         if (enableCustomResolution.isChecked()) {
            showCustomResolution();
            resolutionDropDown.setEnabled(false);
            AnimationHelper.Fade(resolutionDropDown, false);
            AnimationHelper.Fade(resolutionLabel, false);
         } else {
            hideCustomResolution();
            resolutionDropDown.setEnabled(true);
            AnimationHelper.Fade(resolutionDropDown, true);
            AnimationHelper.Fade(resolutionLabel, true);
            int i = resolutionDropDown.getSelectedItemPosition();
            if (i <= -1) {
               i = 0;
            }
            int[] res = ViewUtilities.getResolution(i);
            resolutionWidth.setText("" + res[0]);
            resolutionHeight.setText("" + res[1]);
         }
      }
   };

   /**
    * Clears the domain list, which also clears the desktops.
    */
   protected void doCleanup() {
      clearDomains();
   }

   /**
    * Acts only on ACTION_UP. The stored credentials are cleared first, so the lookup uses only
    * what the fields hold. Returning true consumes the touch, so the spinner does not open its old
    * list. When input is missing it returns false and leaves the event to the spinner.
    */
   private View.OnTouchListener onDomainSpinnerTouch = new View.OnTouchListener() {
      public boolean onTouch(View v, MotionEvent event) {
         boolean result = true;
         if (event.getAction() == MotionEvent.ACTION_UP) {
            if (connection != null){
               connection.setUsername(null);
               connection.setPassword(null);
            }
            if (inputMissing(GET_DOMAINS)) {
               result = false;
            } else {
               doDomainConnect();
            }
         }
         return result;
      }
   };

   /**
    * Switching SSL rewrites the port to 443 or 80; this is why populateFields writes the stored
    * port after setting the toggle.
    */
   private CompoundButton.OnCheckedChangeListener onSslCheckChange =
         new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
         vmPort.setText(isChecked ? "443" : "80");
      }
   };

   /**
    * Flips to the resolution page only from the main form and only when the flipper is not
    * auto-flipping, then refreshes the resolution fields; any other case returns false.
    */
   private View.OnTouchListener onResolutionFieldTouched = new View.OnTouchListener() {
      public boolean onTouch(View v, MotionEvent event) {
         boolean result = true;
         if (event.getAction() == MotionEvent.ACTION_UP) {
            v.clearFocus();
            if (flipper.getDisplayedChild() == 0 && !flipper.isFlipping()) {
               flipper.setInAnimation(AnimationHelper.InFromRight());
               flipper.setOutAnimation(AnimationHelper.OutToLeft());
               flipper.showNext();
               prepareResolutionsView();
            } else {
               result = false;
            }
         }
         return result;
      }
   };

   /**
    * Dismisses the domain progress dialog and offers to restart the login.
    */
   private Runnable showRestartLogin = new Runnable() {
      public void run() {
         if (!isFinishing()) {
            dismissDialogSafely(DOMAIN_PROGRESS_DIALOG);
            showDialog(RESTART_VIEW_LOGIN);
         }
      }
   };

   /**
    * On ACTION_UP, starts a desktop lookup when the address, port and a selected domain are
    * present.
    */
   private View.OnTouchListener onDesktopSpinnerTouch = new View.OnTouchListener() {
      public boolean onTouch(View v, MotionEvent event) {
         boolean result = true;
         if (event.getAction() == MotionEvent.ACTION_UP) {
            if (inputMissing(GET_DESKTOPS)) {
               result = false;
            } else {
               doDesktopConnect();
            }
         }
         return result;
      }
   };

   /**
    * Copies the form into the record and saves it when the address and port pass inputMissing.
    * Whitespace is removed anywhere in the server text. The port falls back to 80, or 443 with
    * SSL, only when its text does not parse. A new record, one with an empty address, is first
    * rebuilt with a default name: user "user" on server "host" gives "user@host", or just the
    * server when there is no username.
    */
   private View.OnClickListener onSave = new View.OnClickListener() {
      public void onClick(View v) {
         // Fill out the ViewSessionInfo Object with user input.

         String name = nickname.getText().toString().trim();
         String server = vmServer.getText().toString().trim().replaceAll("\\s", "");
         String uname = vmUsername.getText().toString().trim();
         String upass = vmPassword.getText().toString();
         String portStr = vmPort.getText().toString().trim();

         int port = 80;
         if (ssl.isChecked()) {
            port = 443;
         }

         try {
             port = Integer.valueOf(portStr);
         } catch (NumberFormatException e) {
            // Keep the default port.
         }

         String domain = (String)vmdomain.getSelectedItem();
         String desktop = (String)vmdesktop.getSelectedItem();

         // Initialize default values for a new object record.
         if (StringUtils.isEmpty(connection.address())) {
            ViewSessionInfo.Builder builder = new ViewSessionInfo.Builder();
            builder.hostId(connection.hostId());

            if (TextUtils.isEmpty(name)) {
               builder.name(TextUtils.isEmpty(uname) ? server : uname + "@" + server);
            } else {
               builder.name(name);
            }
            builder.viewPort(port);
            builder.viewPassword(upass);
            builder.viewUsername(uname);
            builder.operatingSystem(0);

            connection = builder.build().getViewSessionInfo();
         }

         // The fields are written before validation, so the in-memory record reflects the form
         // even when the save is refused.
         connection.put(SessionFields.hostPort, port);
         connection.put(SessionFields.hostId, connection.hostId());
         connection.put(SessionFields.name, name);
         connection.setUsername(uname);
         connection.setPassword(upass);
         connection.put(SessionFields.domain, domain);
         connection.put(SessionFields.viewDesktop, desktop);
         connection.put(SessionFields.hostAddress, server);
         connection.put(SessionFields.sslEnabled,ssl.isChecked());
         // The spinner position indexes colorDepths, e.g. position 2 stores 32.
         connection.put(SessionFields.desktopColorDepth, colorDepths[desktopColorDepth.getSelectedItemPosition()]);

         int w, h;
         try {
            w = Integer.parseInt(resolutionWidth.getText().toString().trim());
            h = Integer.parseInt(resolutionHeight.getText().toString().trim());
         } catch (NumberFormatException e) {
            // Unparsable size text is stored as 0 by 0, the automatic size.
            w =0; h = 0;
         }

         connection.put(SessionFields.resolutionHeight, h);
         connection.put(SessionFields.resolutionWidth, w);
         // The keyboard position indexes languages, which was built in the same order as the
         // spinner adapter.
         int locale = languages[keyboard.getSelectedItemPosition()].getCode();
         connection.put(SessionFields.keyboardLocale , locale);

         if (inputMissing(SAVE_CONNECTION)) {
            LogWrapper.w("Missing information.");
         } else {
            LogWrapper.i("Saving " + connection.name());
            ConnectionManager.getInstance(ViewEditActivity.this).save(connection);
            finish();
         }
      }
   };

   /**
    * Receives the credentials dialog's values; optString yields an empty string for a missing key.
    * The values go into the stored record, and username() and password() fall back to them when
    * the fields are empty.
    */
   public void setUserInput(ConnectionType type, JSONObject data) {
      try {
         String username = data.optString("username");
         String password = data.optString("password");
         connection.setUsername(username);
         connection.setPassword(password);
      } catch (Exception e) {
         LogWrapper.e("Couldn't retrieve data from callback.", e);
      }
   }

   /**
    * Only the positive button acts, starting the domain lookup with the new credentials.
    */
   public void onDialogButtonClicked(ConnectionType type, int button) {
      switch(button) {
         case DialogInterface.BUTTON_POSITIVE:
            LogWrapper.i("User submitted credentials, retrieving domains!");
            doDomainConnect();
            break;
      }
   }

   /**
    * Calls the native logout on whatever thread invokes this method.
    */
   public void doViewLogout() {
      LogWrapper.i("Logging out of the view session.");
      viewLogout();
   }

   /**
    * Posts the given completion action to the UI thread when there is one; the final log line runs
    * in either case.
    */
   public void onViewLogoutComplete(Runnable onViewLogoutComplete) {
      if (onViewLogoutComplete != null) {
         LogWrapper.i("View logout complete.");
         getHandler().post(onViewLogoutComplete);
      }
      LogWrapper.i("View logout complete, no action defined.");
   }

}
