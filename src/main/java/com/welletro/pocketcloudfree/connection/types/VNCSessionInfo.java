/*
 * Wraps a stored session as a VNC connection, forcing its protocol to PROTO_VNC, and provides a
 * Builder that assembles a new VNC host as a plain SessionInfo.
 */
package com.welletro.pocketcloudfree.connection.types;

import com.welletro.pocketcloudfree.connection.SessionInfo;
import com.welletro.pocketcloudfree.connection.fields.SessionFields;
import com.welletro.pocketcloudfree.keyboard.KeyboardLocale;
import com.welletro.pocketcloudfree.utils.StringUtils;

import java.util.UUID;

import org.json.JSONException;

public final class VNCSessionInfo extends SessionInfo {

  public VNCSessionInfo(String data) throws JSONException {

    super(data);
    put(SessionFields.protocol, PROTO_VNC);
  }



  public static class Builder {

    private String name;
    private String address;
    private int port;
    private String username;
    private int kbLocale;
    private int os;
    private String password;
    private boolean automatic;
    private String hid;
    private String companionVersion;
    private String jid;
    private String status;

    /**
     * Defaults are port 5900, US keyboard, os 0, not automatic and no companion version; unlike
     * the RDP builder, setting a companion version leaves the automatic flag alone.
     */
    public Builder() {
      port = 5900;

      kbLocale = KeyboardLocale.US.id;
      os = 0;
      automatic = false;
      companionVersion = null;
    }

    public VNCSessionInfo.Builder fullJID(String s) {
      jid = s;

      return this;
    }

    public VNCSessionInfo.Builder status(String s) {
      status = s.toLowerCase();

      return this;
    }

    public VNCSessionInfo.Builder address(String s) {

      address = s;

      return this;
    }

    public VNCSessionInfo.Builder port(int p) {

      port = p;

      return this;
    }

    public VNCSessionInfo.Builder username(String u) {

      username = u;

      return this;
    }

    public VNCSessionInfo.Builder hostId(String h) {

      hid = h;

      return this;
    }

    public VNCSessionInfo.Builder name(String n) {

      name = n;

      return this;
    }

    public VNCSessionInfo.Builder keyboardLocale(int loc) {

      kbLocale = loc;

      return this;
    }

    public VNCSessionInfo.Builder operatingSystem(int os) {

      this.os = os;

      return this;
    }

    public VNCSessionInfo.Builder password(String password) {

      this.password = password;

      return this;
    }

    public VNCSessionInfo.Builder companionVersion(String d) {

      companionVersion = d;
      return this;
    }


    public VNCSessionInfo.Builder automatic(boolean auto) {

      automatic = auto;
      return this;
    }

    /**
     * Any null or empty host id, automatic or not, gets a random UUID. The result is a plain
     * SessionInfo with protocol PROTO_VNC rather than a VNCSessionInfo; username and password go
     * through the setters rather than put, and an automatic host leaves wyseVNCEnabled unset.
     */
    public SessionInfo build() {

      if (StringUtils.isEmpty(hid)) {

        hid = UUID.randomUUID().toString();
      }

      SessionInfo vnc = new SessionInfo(name, SessionInfo.PROTO_VNC, os, address, port,
          automatic, hid, companionVersion, status, jid);
      vnc.put(SessionFields.keyboardLocale, kbLocale);
      vnc.setUsername(username);
      vnc.setPassword(password);

      if (!automatic)
      {
          // Hosts that were not discovered automatically get Wyse VNC disabled
          vnc.put(SessionFields.wyseVNCEnabled, false);
      }

      return vnc;
    }
  }
}
