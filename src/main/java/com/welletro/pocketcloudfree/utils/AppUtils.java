package com.welletro.pocketcloudfree.utils;

import android.content.Context;

import com.welletro.pocketcloudfree.Conf;
import com.welletro.pocketcloudfree.Partner;
import com.welletro.pocketcloudfree.R;
import com.welletro.pocketcloudfree.accounts.AccountInfo;
import com.welletro.pocketcloudfree.helper.LogWrapper;
import com.welletro.pocketcloudfree.settings.Settings;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Build flavour helpers. The switch values that are fixed at 0 or 3 select this build's type.
 * Build type is 0 free, 1 full, 2 test, 3 enterprise. Market type is 0 Android, 1 Vcast. Product
 * type is 3 PocketCloud, 4 file browser.
 */
public class AppUtils {

  private static final int PC_LIMIT_FREE = 1;
  private static final int FB_LIMIT_FULL = 3;
  private static final String CISCO_EMAIL_MIME_TYPE = "text/plain";
  private static final String ANDROID_EMAIL_MIME_TYPE = "message/rfc822";
  private static final String MARKET_LINK_FREE = "market://details?id=com.welletro.pocketcloudfree";
  private static final String MARKET_LINK_FULL = "market://details?id=com.welletro.pocketcloudfull";
  // Base market link
  private static final String MARKET = "market://details?id=";
  public static boolean isPocketCloudPartnerUri = false;

  /**
   * Convenience method: defer to Configuration to
   * determine whether or not we're running in strict mode.
   * 
   * @return True if {@link #isTest()} and if {@link Conf#isStrictMode} is
   *         true.
   */
  public static boolean isStrictMode() {
    // Strict mode needs a test build as well as the Conf flag, so a free or full build never runs
    // strict.
    return isTest() && Conf.isStrictMode;
  }

  /**
   * Returns whether the current build is the free app.
   * 
   * @return True if free, false otherwise
   */
  public static boolean isFree() {
    boolean ret = false;

    // With the build type fixed at 0, this returns true, and isFull, isTest and isEnterprise
    // return false.
    switch (0) { // build type of this build
      case 0: // Current free
        ret = true;
        break;
    }

    return ret;
  }

  /**
   * Returns whether the current build is the full app.
   * 
   * @return True if full, false otherwise
   */
  public static boolean isFull() {
    boolean ret = false;

    switch (0) { // build type of this build
      case 1: // Current full
        ret = true;
        break;
    }

    return ret;
  }

  /**
   * Returns whether the current build is a test build.
   * 
   * @return True if test, false otherwise
   */
  public static boolean isTest() {
    boolean ret = false;

    switch (0) { // build type of this build
      case 2: // Current test
        ret = true;
        break;
    }

    return ret;
  }

  /**
   * Returns whether the test build is for the beta server.
   * 
   * @return True if test and beta server.
   */
  public static boolean isBetaServer() {
    return false;
  }

  /**
   * Returns whether the current build is the enterprise app.
   * 
   * @return True if enterprise, false otherwise
   */
  public static boolean isEnterprise() {
    boolean ret = false;

    switch (0) { // build type of this build
      case 3: // Current enterprise
        ret = true;
        break;
    }

    return ret;
  }

  public static boolean isValidEmail(String email) {
    if (email == null) {
      return false;
    }

    Pattern pattern = Pattern.compile(".+@.+\\.[a-z]+");
    Matcher matcher = pattern.matcher(email);
    return matcher.find();
  }

  /**
   * Returns the drawable integer value for the app's icon.
   * 
   * @return The drawable integer value for the app's icon.
   */
  public static int getIcon() {
    // Partner builds keep the explore icon. A test or full build that is not a PocketCloud product
    // also keeps it.
    int resid = R.drawable.ic_kite_explore;

    if (!isPartner()) {
      if (isFree()) {
        resid = R.drawable.ic_kite_free;
      } else if (isTest()) {
        if (isPocketCloudProduct()) {
          resid = R.drawable.icon;
        }
      } else {
        if (isPocketCloudProduct()) {
          resid = R.drawable.ic_kite_full;
        }
      }
    }

    return resid;
  }

  public static boolean canBeRated() {
    boolean ret = false;
    // Rating is offered only for non-partner, non-enterprise free or full builds sold on the
    // Android market.
    if (!isPartner() && !isEnterprise()) {
      if (isAndroidMarket()) {
        switch (0) { // build type of this build
          case 0: // free
          case 1: // full
            ret = true;
            break;
        }
      }
    }
    return ret;
  }

  /**
   * Returns whether the app is to be released on the Android Market.
   * 
   * @return True if on the Android Market, false otherwise.
   */
  public static boolean isAndroidMarket() {
    boolean ret = false;

    switch (0) { // market type of this build
      case 0: // Android market
        ret = true;
        break;
    }

    return ret;
  }

  /**
   * Returns whether the app is to be released on the Vcast market.
   * 
   * @return True if on the Vcast market, false otherwise.
   */
  public static boolean isVcastMarket() {
    boolean ret = false;

    switch (0) { // market type of this build
      case 1: // VCAST
        ret = true;
        break;
    }

    return ret;
  }

  public static boolean isPocketCloudProduct() {
    boolean ret = false;

    switch (3) { // product type of this build
      case 3: // PC
        ret = true;
        break;
    }

    return ret;
  }

  public static boolean isPocketCloudPartnerUri() {
    return isPocketCloudPartnerUri;
  }

  public static boolean isFileBrowserProduct() {
    boolean ret = false;

    switch (3) { // product type of this build
      case 4: // File browser
        ret = true;
        break;
    }

    return ret;
  }

  public static String getMimeType() {
    String ret = ANDROID_EMAIL_MIME_TYPE;

    switch (0) { // market type of this build
      case 3: // CISCO
        ret = CISCO_EMAIL_MIME_TYPE;
        break;
    }

    return ret;
  }

  public static String getMarketLink(Context ctx) {
    String ret = null;

    if (isAndroidMarket()) {
      // Uses the running package name rather than the fixed free/full links, so each flavour
      // points at its own listing.
      ret = MARKET + ctx.getPackageName();
    } else {
      // Returns null off the Android market, so callers must handle a missing link.
      LogWrapper.e("There is no market link for build " + getBuildInfo());
    }

    return ret;
  }

  public static String getFullRemoteDesktopMarketLink() {
    return MARKET_LINK_FULL;
  }

  public static String getFreeRemoteDesktopMarketLink() {
    return MARKET_LINK_FREE;
  }

  public static String getBuildInfo() {
    return "{ marketType: " + getMarketType() + "; appType: " + getBuildType() + "; advType: "
        + getAdvType() + "}";
  }

  public static String getAdvType() {
    // This switch uses its own case numbers, which differ from those in getMarketType.
    String ret = "Unknown (0)";

    switch (0) { // market type of this build
      case 0: // Android market
        ret = "Android";
        break;
      case 3: // Markets
        ret = "Markets";
        break;
      case 4:
        ret = "Cisco";
        break;
      case 5:
        ret = "Mobiroo";
        break;
      case 2: // Test
        ret = "Test";
        break;
    }

    return ret;
  }

  public static String getMarketType() {
    String ret = "Unknown (0)";

    switch (0) { // market type of this build
      case 0: // Android market
        ret = "Android";
        break;
      case 1: // VCAST
        ret = "Vcast";
        break;
      case 2: // Markets
        ret = "Markets";
        break;
      case 3: // Cisco
        ret = "Cisco";
        break;
      case 4: // Mobiroo
        ret = "Mobiroo";
        break;
      case 5: // Test
        ret = "Test";
        break;
    }

    return ret;
  }

  public static String getBuildType() {
    String ret = "Unknown (0)";

    switch (0) { // build type of this build
      case 0: // Free
        ret = "Free";
        break;
      case 1: // Full
        ret = "Full";
        break;
      case 2:
        ret = "Test";
        break;
      case 3: // Enterprise
        ret = "Enterprise";
        break;
    }

    return ret;
  }

  /**
   * Position is checked against the account's computer count, and -1 means no limit. For
   * PocketCloud free with a count of 1, position 0 is allowed and 1 is limited. For file browser
   * with a count of 1, positions 0 and 1 are allowed and 2 is limited.
   */
  public static boolean isConnectionLimited(int position) {
    boolean ret = false;

    if (isPocketCloudProduct()) {
      AccountInfo userInfo = AccountInfo.retrieve();
      if (isFree()) {
        LogWrapper.d("computerCount: " + userInfo.computerCount);
        if (userInfo.computerCount != -1) {
          ret = position >= userInfo.computerCount;
        } else {
          ret = false;
        }
      }
    } else {
      if (isFileBrowserProduct()) {
        AccountInfo userInfo = AccountInfo.retrieve();
        // Test and partner builds of the file browser are never limited.
        if (!isTest() && getPartnerType() == Partner.NONE) {
          if (userInfo.computerCount != -1) {
            ret = position > userInfo.computerCount;
          } else {
            ret = false;
          }
        } else {
          ret = false;
        }
      } else {
        LogWrapper.e("Unhandled product type!");
        // An unknown product type counts as limited.
        ret = true;
      }
    }

    return ret;
  }

  public static boolean isSubscribed() {
    AccountInfo userInfo = AccountInfo.retrieve();
    return userInfo.subscribed;
  }

  public static boolean isPartner() {
    return (getPartnerType() != Partner.NONE);
  }

  /**
   * Returns the allowed number of connections.
   * PocketCloud free: 1
   * PocketCloud full / enterprise: Unlimited (-1)
   * File browser: account computer count + 1, unlimited (-1) when subscribed
   * or a partner build
   * Other products: 3
   * 
   * @return The number of allowed connections.
   */
  public static int getConnectionLimit() {
    // -1 means unlimited throughout this method.
    int ret = -1;

    if (isAndroidMarket() && isPocketCloudProduct()) {
      switch (0) { // build type of this build
        case 0: // Free
          ret = PC_LIMIT_FREE;
          break;
        case 1: // Full
        case 3: // Enterprise
          ret = -1;
          break;
      }
    } else {
      if (isFileBrowserProduct()) {
        if (!isPartner()) {
          AccountInfo userInfo = AccountInfo.retrieve();
          if (!userInfo.subscribed) {
            // For example, a computer count of 2 gives a limit of 3.
            ret = userInfo.computerCount + 1; // Show-1 + Add = Total-1
          } else {
            ret = -1; // subscribed
          }
        } else {
          ret = -1; // partner
        }
      } else {
        // Applies to every build that is neither an Android market PocketCloud build nor a file
        // browser.
        ret = FB_LIMIT_FULL;
      }
    }

    return ret;
  }

  public static void incrementAppRate(Context ctx) {
    if (canBeRated()) {
      Settings.getInstance(ctx).incrementRateReminder();
    }
  }

  public static Partner getPartnerType() {
    return Conf.PARTNER;
  }

  public static boolean isBillingEnabled() {
    return true;
  }

  public static boolean isVideoStreamingEnabled() {
    return false;
  }

  // Dev builds are identified by the free package name
  public static boolean isDevBuild(Context context) {
    // Any other package name, full included, is not a dev build.
    return context.getPackageName().equals("com.welletro.pocketcloudfree");
  }
}
