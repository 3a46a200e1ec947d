/*
 * Wraps a stored session as an RDP connection, reading fields by SessionFields key with fallbacks
 * and exposing them as typed getters. Gateway credentials are either shared with the main RDP
 * credentials or kept apart, decided on every call by gatewayUseRDPCredentials. Display values mix
 * stored data with account state: resolution, resWidth and resHeight substitute sizes for free
 * unsubscribed users or the full screen, and visual options fall back to global Settings when the
 * session leaves them unset. The nested Builder collects values for a new host and builds a
 * SessionInfo that is then turned into this type.
 */
package com.welletro.pocketcloudfree.connection.types;

import android.content.Context;
import android.graphics.Rect;

import com.welletro.pocketcloudfree.accounts.AccountInfo;
import com.welletro.pocketcloudfree.connection.SessionInfo;
import com.welletro.pocketcloudfree.connection.fields.SessionFields;
import com.welletro.pocketcloudfree.helper.LogWrapper;
import com.welletro.pocketcloudfree.helper.ViewUtilities;
import com.welletro.pocketcloudfree.keyboard.KeyboardLocale;
import com.welletro.pocketcloudfree.secure.Crypto;
import com.welletro.pocketcloudfree.settings.Settings;
import com.welletro.pocketcloudfree.utils.AppUtils;
import com.welletro.pocketcloudfree.utils.StringUtils;

import java.util.UUID;

import org.json.JSONException;

public class RDPSessionInfo extends SessionInfo {

  public RDPSessionInfo(String data) throws JSONException {

    // Whatever protocol the data held, the stored protocol is forced to PROTO_RDP after parsing.
    super(data);

    put(SessionFields.protocol, PROTO_RDP);
  }

  public String gatewayHost() {
    return optString(SessionFields.gatewayServer, null);
  }

  /**
   * An unset flag counts as true, so a session without gateway settings shares its RDP username,
   * domain and password with the gateway.
   */
  public boolean useRDPCredentialsForGateway() {
    return getBool(SessionFields.gatewayUseRDPCredentials, true);
  }

  public String getDomain() {
    return optString(SessionFields.domain, null);
  }

  public String getLoadBalanceInfo() {
    return optString(SessionFields.loadBalanceInfo, null);
  }

  public void setDomain(String domain) {
    put(SessionFields.domain, domain);
  }

  public String getGWDomain() {

    return useRDPCredentialsForGateway()  ?
      getDomain()          :
      optString(SessionFields.gatewayDomain, null);
  }

  /**
   * In shared mode this writes the RDP domain itself, so editing the gateway domain also changes
   * the one used for the desktop login; setGWUsername and setGWPassword follow the same rule.
   */
  public void setGWDomain(String domain) {

    if (useRDPCredentialsForGateway()) {

      setDomain(domain);
    }
    else {

      put(SessionFields.gatewayDomain, domain);
    }

  }

  public String getGWUsername() {

    return useRDPCredentialsForGateway()  ?
      getUsername()                       :
      optString(SessionFields.gatewayUsername, null);
  }

  public void setGWUsername(String username) {

    if (useRDPCredentialsForGateway()) {

      setUsername(username);
    }
    else {

      put(SessionFields.gatewayUsername, username);
    }

  }

  /**
   * In separate mode the stored value is the Crypto.encrypt output written by setGWPassword, so it
   * is decrypted here; in shared mode getPassword supplies it.
   */
  public String getGWPassword() {

    String password;

    if (useRDPCredentialsForGateway()) {

      password = getPassword();
    }
    else {

      String securedPass = optString(SessionFields.gatewayPassword, null);
      password = Crypto.decrypt(securedPass);
    }

    return password;
  }

  public void setGWPassword(String password) {

    if (useRDPCredentialsForGateway()) {

      setPassword(password);
    }
    else {

      put(SessionFields.gatewayPassword, Crypto.encrypt(password));
    }

  }


  public boolean nlaEnabled() {
    return optBoolean(SessionFields.nlaEnabled, false);
  }

  public boolean consoleModeEnabled() {
    return getBool(SessionFields.consoleEnabled, false);
  }

  public boolean fileRedirectionEnabled() {
    return getBool(SessionFields.flashMemoryRedirectionEnabled, false);
  }


  /**
   * Only 32, 24, 16 and 15 bits per pixel pass; an unset field reads as 16, and any other value,
   * e.g. 8 or the 0 a Builder stores when desktopColorDepth was never called, logs a warning and
   * becomes 16.
   */
  public int desktopColorDepth() {
    int val = optInt(SessionFields.desktopColorDepth, 16);
    
    switch (val)
    {
      case 32:
      case 24:
      case 16:
      case 15:
        break;

      default:
        LogWrapper.w("Invalid desktop color depth: " + val);
        val = 16;
        break;
    }
    LogWrapper.i("Desktop color depth: " + val);
    return val;
  }

  public Rect resolution() {
    int w = optInt(SessionFields.resolutionWidth, 0);
    int h = optInt(SessionFields.resolutionHeight, 0);

    LogWrapper.d("w:"+w+" h:"+h);
    // If the height or width are negative, revert to Full Screen
    if(w < 0 || h < 0) {
      w = 0;
      h = 0;
    }

    // A zero in either dimension means no fixed size. Free, unsubscribed, non-managed sessions
    // take ViewUtilities.getResolution(0); managed sessions are forced to 0x0; anything else keeps
    // its values, so a stored 1024x0 for a paid user stays 1024x0. Example: stored -1x768 becomes
    // 0x0 above, then takes the getResolution(0) size on the free path.
    if(w * h == 0) {
      final AccountInfo userInfo = AccountInfo.retrieve();
      if (AppUtils.isFree() && !userInfo.subscribed && !ccmanaged()) {
        final int[] res = ViewUtilities.getResolution(0);
        w = res[0];
        h = res[1];
      }
      if(ccmanaged()) {
        w = 0;
        h = 0;
      }
    }

    LogWrapper.d("resolution w:"+w+" h:"+h);

    return new Rect(0, 0, w, h);
  }

  /**
   * Each call re-runs resolution(), which reads AccountInfo again. A width still 0 falls back to
   * getResolution(0)[0] only under the same free, unsubscribed, non-managed test plus not being
   * opened through a partner URI; managed, paid or partner sessions get SCREEN_WIDTH. resHeight
   * mirrors this with SCREEN_HEIGHT.
   */
  public int resWidth() {
    final AccountInfo userInfo = AccountInfo.retrieve();
    int w = resolution().width();

    if(w == 0) {
      if (AppUtils.isFree() && !userInfo.subscribed && !AppUtils.isPocketCloudPartnerUri() && !ccmanaged()) {
        final int[] res = ViewUtilities.getResolution(0);
        w = res[0];
      } else {
        w =  ViewUtilities.SCREEN_WIDTH;
      }
    }
    LogWrapper.d("resWidth w:"+w);
    return w;
  }

  public int resHeight() {
    final AccountInfo userInfo = AccountInfo.retrieve();
    int h =  resolution().height();

    if(h == 0) {
      if (AppUtils.isFree() && !userInfo.subscribed && !AppUtils.isPocketCloudPartnerUri() && !ccmanaged()) {
        h = ViewUtilities.getResolution(0)[1];
      } else {
        h = ViewUtilities.SCREEN_HEIGHT;
      }
    }
    LogWrapper.d("resHeight h:"+h);
    return h;
  }

  /**
   * A negative stored locale, such as -1, counts as unset and becomes the US id, the same default
   * used when the field is missing.
   */
  public int keyboardLocale() {
    int def = KeyboardLocale.US.id;
    final int locale = optInt(SessionFields.keyboardLocale, def);
    return (locale >= 0) ?  locale :  def;
  }

  public String workingDirecotry() {
    return optString(SessionFields.workingDirectory, null);
  }

  public String alternateShell() {
    return optString(SessionFields.alternateShell, null);
  }

  /**
   * Visual options use the per-session value only when its key, looked up by the constant's
   * name(), holds a non-null value; otherwise the global Settings value applies. The four methods
   * below follow the same rule.
   */
  public boolean themesEnabled(Context ctx) {
    return !isNull(SessionFields.themesEnabled.name()) ?
        optBoolean(SessionFields.themesEnabled) :
        Settings.getInstance(ctx).themesEnabled();
  }

  public boolean fontSmoothingEnabled(Context ctx) {
    return !isNull(SessionFields.fontSmoothingEnabled.name()) ?
        optBoolean(SessionFields.fontSmoothingEnabled) :
        Settings.getInstance(ctx).hqFontsEnabled();
  }

  public boolean wallpaperEnabled(Context ctx) {
    return !isNull(SessionFields.wallpaperEnabled.name()) ?
        optBoolean(SessionFields.wallpaperEnabled) :
        Settings.getInstance(ctx).wallpaperEnabled();
  }

  public boolean menuAnimationEnabled(Context ctx) {
    return !isNull(SessionFields.menuAnimationsEnabled.name()) ?
        optBoolean(SessionFields.menuAnimationsEnabled) :
        Settings.getInstance(ctx).menuAnimationEnabled();
  }

  public boolean windowDraggingEnabled(Context ctx) {
    return !isNull(SessionFields.windowDraggingEnabled.name()) ?
        optBoolean(SessionFields.windowDraggingEnabled) :
        Settings.getInstance(ctx).windowDraggingEnabled();
  }

  /**
   * The 3 is only optInt's fallback inside the per-session branch; when the key is unset, Settings
   * supplies the quality.
   */
  public int soundQuality(Context ctx) {
    return !isNull(SessionFields.soundQuality.name()) ?
        optInt(SessionFields.soundQuality, 3) :
        Settings.getInstance(ctx).soundQuality();
  }

  public int requestedBpp() {
    LogWrapper.i("requestedBpp: "+desktopColorDepth());
    return desktopColorDepth();
  }


  /**
   * Collects the values for a new RDP host; companionVer and automatic both write the automatic
   * flag, so whichever is called last decides it.
   */
  public static class Builder {

    private String name;
    private String address;
    private int port;
    private String username;
    private String hid;
    private String companionVersion;
    private boolean automatic;
    private int resWidth;
    private int resHeight;
    private int desktopColorDepth;
    private int kbLocale;
    private int os;
    private String password;
    private String domain;
    private String loadBalanceInfo;
    private String status;
    private String jid;

    /**
     * Defaults end as port 3389, 0x0 resolution, US keyboard, os 0, not automatic and no companion
     * version, since companionVersion is set to unknown and then replaced by null;
     * desktopColorDepth stays 0.
     */
    public Builder (){
      port = 3389;
      automatic = false;
      companionVersion = "unknown";
      resWidth = 0;
      resHeight = 0;

      kbLocale = KeyboardLocale.US.id;
      os = 0;
      automatic = false;
      companionVersion = null;
    }

    /**
     * The status is stored lowercased; a null argument throws a NullPointerException from
     * toLowerCase.
     */
    public RDPSessionInfo.Builder status(String s) {
      status = s.toLowerCase();

      return this;
    }

    public RDPSessionInfo.Builder fullJID(String s) {
      jid = s;

      return this;
    }

    public RDPSessionInfo.Builder address(String s) {

      address = s;

      return this;
    }

    public RDPSessionInfo.Builder port(int p) {

      port = p;

      return this;
    }

    public RDPSessionInfo.Builder username(String u) {

      username = u;

      return this;
    }

    public RDPSessionInfo.Builder hostId(String h) {

      hid = h;

      return this;
    }

    public RDPSessionInfo.Builder companionVer(String s) {

      // A non-empty version also marks the host as automatic; a null or empty one changes nothing.
      if (!StringUtils.isEmpty(s)) {

        companionVersion = s;
        automatic = true;
      }

      return this;
    }

    public RDPSessionInfo.Builder automatic(boolean b) {

      automatic = b;

      return this;
    }

    public RDPSessionInfo.Builder name(String n) {

      name = n;

      return this;
    }

    public RDPSessionInfo.Builder resolution(int w, int h) {

      resWidth = w;
      resHeight = h;

      return this;
    }

    public RDPSessionInfo.Builder keyboardLocale(int loc) {

      kbLocale = loc;

      return this;
    }

    public RDPSessionInfo.Builder operatingSystem(int os) {

      this.os = os;

      return this;
    }

    public RDPSessionInfo.Builder password(String password) {

      this.password = password;

      return this;
    }

    public RDPSessionInfo.Builder domain(String domain) {

      this.domain = domain;

      return this;
    }

    public RDPSessionInfo.Builder loadBalanceInfo(String loadBalanceInfo) {
      LogWrapper.d("-----builder loadBalanceInfo:"+loadBalanceInfo);
      this.loadBalanceInfo = loadBalanceInfo;

      return this;
    }
    public RDPSessionInfo.Builder desktopColorDepth(int depth) {

      desktopColorDepth = depth;

      return this;
    }

    public RDPSessionInfo build() {

      // For a manual host a null id is replaced by a random UUID and any companion version is
      // dropped; an empty id is kept, unlike the VNC and View builders. An automatic host keeps
      // its id as given, even null.
      if (!automatic) {

        hid = hid == null? UUID.randomUUID().toString() : hid;
        companionVersion = null;
      }

      // The base SessionInfo is built first and the RDP-only fields are put on it;
      // getRDPSessionInfo then supplies the RDPSessionInfo returned.
      SessionInfo rdp = new SessionInfo(name, SessionInfo.PROTO_RDP, os, address, port, automatic, hid, companionVersion, status, jid);
      rdp.put(SessionFields.resolutionHeight, resHeight);
      rdp.put(SessionFields.resolutionWidth, resWidth);
      rdp.put(SessionFields.keyboardLocale, kbLocale);
      rdp.put(SessionFields.username, username);
      rdp.put(SessionFields.domain, domain);
      rdp.put(SessionFields.loadBalanceInfo, loadBalanceInfo);
      rdp.put(SessionFields.desktopColorDepth, desktopColorDepth);
      rdp.setPassword(password);

      return rdp.getRDPSessionInfo();
    }
  }
}
