/*
 * Picks the first screen after startup from stored state. If no Google or CCM email is cached and
 * there are no manual connections, the setup wizard opens; otherwise the remote desktop list
 * (tablet or phone variant) or the file browser opens, depending on the product type. The Gmail
 * and CCM entry points open the wizard directly at their login view through extras. Each launch
 * uses startActivityForResult with request code 1.
 */
package com.welletro.pocketcloudfree.utils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.welletro.pocketcloudfree.Conf;
import com.welletro.pocketcloudfree.ConnectionListActivity;
import com.welletro.pocketcloudfree.R;
import com.welletro.pocketcloudfree.TabletConnectionActivity;
import com.welletro.pocketcloudfree.WizardActivity;
import com.welletro.pocketcloudfree.connection.ConnectionManager;
import com.welletro.pocketcloudfree.filebrowser.phone.FileBrowserListActivity;
import com.welletro.pocketcloudfree.helper.LogWrapper;
import com.welletro.pocketcloudfree.settings.Settings;

public class WizardUtils {

  private static void startRemoteDesktop(Activity mActivity) {
    LogWrapper.v("Starting into PocketCloud Remote Desktop.");

    Intent launch;

    // Tablet versus phone comes from the build-time device type in Conf, not from the actual
    // screen; each intent uses the activity class name as its action string.
    if (DeviceUtils.isTablet()) {
      launch = new Intent(TabletConnectionActivity.class.getName());
    } else {
      launch = new Intent(ConnectionListActivity.class.getName());
    }

    mActivity.startActivityForResult(launch, 1);
  }

  private static void startExplore(Activity mActivity) {
    LogWrapper.v("Starting into PocketCloud Explore.");

    Uri data = mActivity.getIntent().getData();
    Intent explore = new Intent(FileBrowserListActivity.class.getName());

    // A null action is turned into an empty string so the equals checks below cannot throw.
    String mAction = mActivity.getIntent().getAction();
    if (mAction == null) {
      mAction = "";
    }
    // A VIEW intent with data forwards the URI string to the file browser; a GET_CONTENT request
    // asks it to pick a file and return it; any other action adds no extras.
    if (mAction.equals(Intent.ACTION_VIEW) && data != null) {
      explore.putExtra(Conf.PASTED_VALUE, data.toString());

    } else if (mAction.equals(Intent.ACTION_GET_CONTENT)) {
      LogWrapper.i("User selected Explore from application chooser.");
      explore.putExtra(Conf.PICK_AND_RETURN, true);
    }

    mActivity.startActivityForResult(explore, 1);
  }

  private static void startWizard(Activity mActivity, Bundle extras) {
    Intent wizard;
    wizard = new Intent(WizardActivity.class.getName());
    // With null extras the wizard starts at its default screen.
    if (extras != null) {
      wizard.putExtras(extras);
    }
    mActivity.startActivityForResult(wizard, 1);
  }

  public static void launchActivity(Activity mActivity) {
    Settings settings = Settings.getInstance(mActivity);
    String gmail = settings.getString(Settings.Key.GoogleEmail);
    String cmail = settings.getString(Settings.Key.CCMEmail);

    LogWrapper.d("Cached GMail    : " + gmail);
    LogWrapper.d("Cached CCM Email: " + cmail);

    boolean hasAccount = false;

    // Either non-empty cached email counts as an account; both empty leaves hasAccount false.
    hasAccount |= !StringUtils.isEmpty(gmail);
    hasAccount |= !StringUtils.isEmpty(cmail);

    LogWrapper.d("Has account? " + hasAccount);

    int manualCount = ConnectionManager.getInstance(mActivity)
        .getManualConnections().size();
    LogWrapper.d("Manual connection count: " + manualCount);

    // The wizard opens only when both checks fail, e.g. no emails and 0 manual connections; one
    // manual connection alone is enough to skip it.
    if (hasAccount == false && manualCount <= 0) {
      LogWrapper.d("No user accounts.");
      startWizard(mActivity, null);
    } else {
      if (hasAccount) {
        LogWrapper.d("User has at least one account signed in.");
      } else {
        LogWrapper.d("User has " + manualCount + " manual connections.");
      }
      if (AppUtils.isPocketCloudProduct()) {
        startRemoteDesktop(mActivity);
      } else {
        startExplore(mActivity);
      }
    }
  }

  /**
   * Launches the wizard at the Gmail login screen, like the CCM wizard.
   * 
   * @param mActivity
   */
  public static void launchGmailWizard(Activity mActivity) {
    Bundle extras = new Bundle();
    // The displayed_child key carries the view id of the login screen to show, and the boolean
    // marks this as the Gmail flow.
    extras.putInt(
        "com.welletro.pocketcloudfree.wizard.displayed_child", R.id.login);
    extras.putBoolean(
        "com.welletro.pocketcloudfree.wizard.gmail_wizard", true);
    startWizard(mActivity, extras);
  }

  public static void launchCCMWizard(Activity mActivity) {
    Bundle extras = new Bundle();
    // Same pattern as the Gmail entry point, but with the CCM login view and the ccm_wizard flag.
    extras.putInt(
        "com.welletro.pocketcloudfree.wizard.displayed_child", R.id.login_ccm);
    extras.putBoolean(
        "com.welletro.pocketcloudfree.wizard.ccm_wizard", true);
    startWizard(mActivity, extras);
  }
}
