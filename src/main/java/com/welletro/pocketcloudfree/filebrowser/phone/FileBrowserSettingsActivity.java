/*
 * Hosts a settings screen and a premium screen as two fragments in one layout, and shows only one
 * of them at a time. onCreate picks the starting screen from an optional "premium" intent extra.
 * Back from the premium screen returns to settings, and any other back or home press closes the
 * activity. The premium screen opens only when billing is enabled; otherwise a static message
 * dialog is shown instead.
 */
package com.welletro.pocketcloudfree.filebrowser.phone;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.MenuItem;
import android.view.Window;

import com.welletro.pocketcloudfree.R;
import com.welletro.pocketcloudfree.dialogs.StaticMessageDialog;
import com.welletro.pocketcloudfree.filebrowser.fragments.PremiumFragment;
import com.welletro.pocketcloudfree.filebrowser.fragments.SettingsFragment;
import com.welletro.pocketcloudfree.helper.LogWrapper;
import com.welletro.pocketcloudfree.utils.AppUtils;

public class FileBrowserSettingsActivity extends FragmentActivity {
  private PremiumFragment premiumFragment;
  private SettingsFragment settingsFragment;

  public void onCreate(Bundle savedInstanceState) {
    // Window features must be requested before content is set, so this call comes ahead of
    // setContentView.
    requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
    super.onCreate(savedInstanceState);
    setContentView(R.layout.phone_fragments_settings);
    setProgressBarIndeterminateVisibility(false);

    settingsFragment = (SettingsFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_settings);
    premiumFragment = (PremiumFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_premium);
    boolean showPremium = false;

    // Any extras bundle logs the upsell message, even one without a "premium" key; in that case
    // the key defaults to false and settings are shown.
    if (getIntent() != null && getIntent().getExtras() != null) {
      LogWrapper.i("Someone clicked the upsell button!");
      showPremium = getIntent().getExtras().getBoolean("premium", false);
    }

    getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    if (showPremium) {
      showPremium();
    } else {
      showSettings();
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
  }

  @Override
  public void onBackPressed() {
    // Back from the premium screen switches to settings instead of closing the activity.
    if (premiumFragment.isVisible()) {
      showSettings();
    } else
      finish();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
    case android.R.id.home:
      finish();
      break;
    }
    // Home still falls through to the superclass after finishing.
    return super.onOptionsItemSelected(item);
  }

  public void showPremium() {
    if (AppUtils.isBillingEnabled()) {
      settingsFragment.hide();
      premiumFragment.show();
    } else {
      showDialog(1049);
    }
  }

  public void showSettings() {
    premiumFragment.hide();
    settingsFragment.show();
  }

  @Override
  public Dialog onCreateDialog(int id) {
    // Every dialog id gets this same message dialog, so the id passed by showPremium only has to
    // be non-conflicting.
    return new StaticMessageDialog(this, R.string.go_premium, R.string.file_too_big_message);
  }
}
