/*
 * Wraps a stored session as a View connection, forcing its protocol to PROTO_VIEW, and exposes its
 * fields with defaults. Unlike the RDP type, reads here do no validation or substitution: domain
 * and desktop fall back to empty strings, the keyboard locale to 0, SSL to on, and resolution and
 * color depth come back as stored. The Builder assembles a new host as a plain SessionInfo.
 */
package com.welletro.pocketcloudfree.connection.types;

import android.graphics.Rect;

import com.welletro.pocketcloudfree.connection.SessionInfo;
import com.welletro.pocketcloudfree.connection.fields.SessionFields;
import com.welletro.pocketcloudfree.helper.LogWrapper;
import com.welletro.pocketcloudfree.keyboard.KeyboardLocale;
import com.welletro.pocketcloudfree.utils.StringUtils;

import java.util.UUID;

import org.json.JSONException;

public class ViewSessionInfo extends SessionInfo {

  public ViewSessionInfo(String data) throws JSONException {

    super(data);
    LogWrapper.d("SessionInfo data loaded");
    put(SessionFields.protocol, PROTO_VIEW);
  }

  public String getDomain() {
    return optString(SessionFields.domain, "");
  }

  public void setDomain(String dom) {
    put(SessionFields.domain, dom);
  }

  /**
   * The desktop is read with the key viewDesktop.name() as a string, while setDesktop passes the
   * constant itself.
   */
  public String getDesktop() {
    return optString(SessionFields.viewDesktop.name(), "");
  }

  /**
   * A missing locale reads as 0, not the US id the builder stores by default, and negative values
   * are not replaced.
   */
  public int keyboardLocale() {
    return optInt(SessionFields.keyboardLocale,0);
  }

  public void setDesktop(String desk) {
    put(SessionFields.viewDesktop, desk);
  }

  public boolean sslEnabled(){

    return optBoolean(SessionFields.sslEnabled, true);
  }

  /**
   * No range check here: a stored 8 or 0 is returned as is, where the RDP type would turn it into
   * 16.
   */
  public int desktopColorDepth() {
    return optInt(SessionFields.desktopColorDepth, 16);
  }

  public boolean consoleModeEnabled() {
    return optBoolean(SessionFields.consoleEnabled, false);
  }

  /**
   * Width and height come back exactly as stored, so 0 or negative values are left for the caller
   * to interpret.
   */
  public Rect resolution() {

    int w = optInt(SessionFields.resolutionWidth, 0);
    int h = optInt(SessionFields.resolutionHeight, 0);

    return new Rect(0, 0, w, h);
  }

  public static class Builder {

    private String name;
    private String viewServer;
    private int viewPort;
    private String viewDomain;
    private String viewDesktop;
    private String viewUsername;
    private String hid;
    private int resWidth;
    private int resHeight;
    private int desktopColorDepth;
    private int kbLocale;
    private int os;
    private String viewPassword;
    private String loadBalanceInfo;
    private String status;

    /**
     * Defaults are port 3389, a 0x0 resolution, US keyboard, 16-bit color and os 0.
     */
    public Builder (){
      viewPort = 3389;
      resWidth = 0;
      resHeight = 0;
      kbLocale = KeyboardLocale.US.id;
      desktopColorDepth = 16;
      os = 0;
    }

    public ViewSessionInfo.Builder status(String s) {
      status = s.toLowerCase();

      return this;
    }

    public ViewSessionInfo.Builder viewServer(String a) {

      viewServer = a;

      return this;
    }

    public ViewSessionInfo.Builder viewPort(int p) {

      viewPort = p;

      return this;
    }

    public ViewSessionInfo.Builder domain(String d) {
      viewDomain = d;
      return this;
    }

    public ViewSessionInfo.Builder loadBalanceInfo(String l) {
      loadBalanceInfo = l;
      return this;
    }

    public ViewSessionInfo.Builder desktop(String d) {
      viewDesktop = d;
      return this;
    }

    public ViewSessionInfo.Builder viewUsername(String u) {
      viewUsername = u;
      return this;
    }

    public ViewSessionInfo.Builder hostId(String h) {

      hid = h;

      return this;
    }

    public ViewSessionInfo.Builder name(String n) {

      name = n;

      return this;
    }

    public ViewSessionInfo.Builder resolution(int w, int h) {

      resWidth = w;
      resHeight = h;

      return this;
    }

    public ViewSessionInfo.Builder keyboardLocale(int loc) {

      kbLocale = loc;

      return this;
    }

    public ViewSessionInfo.Builder operatingSystem(int os) {

      this.os = os;

      return this;
    }

    public ViewSessionInfo.Builder viewPassword(String p) {

      viewPassword = p;

      return this;
    }

    public ViewSessionInfo.Builder desktopColorDepth(int desktopColorDepth) {
      this.desktopColorDepth = desktopColorDepth;
      return this;
    }


    /**
     * A null or empty host id gets a random UUID. An unset color depth is stored as 16, the
     * same default that desktopColorDepth() uses.
     */
    public SessionInfo build() {

      if (StringUtils.isEmpty(hid)) {

        hid = UUID.randomUUID().toString();
      }

      // The host is always stored as manual, with automatic false and no companion version or JID;
      // the view server and port become the session address and port.
      SessionInfo view = new SessionInfo(name, SessionInfo.PROTO_VIEW, os, viewServer, viewPort, false, hid, null, status, null);
      view.put(SessionFields.resolutionHeight, resHeight);
      view.put(SessionFields.resolutionWidth, resWidth);
      view.put(SessionFields.keyboardLocale, kbLocale);
      view.put(SessionFields.username, viewUsername);
      view.setPassword(viewPassword);
      view.put(SessionFields.domain, viewDomain);
      view.put(SessionFields.loadBalanceInfo, loadBalanceInfo);
      view.put(SessionFields.viewDesktop, viewDesktop);
      view.put(SessionFields.desktopColorDepth, desktopColorDepth);

      return view;
    }
  }
}
