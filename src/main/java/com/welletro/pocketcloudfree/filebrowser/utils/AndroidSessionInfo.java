/*
 * Describes the device itself as a session entry, with the name given and both fullJID and address
 * set to "local", and it is always treated as automatic.
 */
package com.welletro.pocketcloudfree.filebrowser.utils;

import com.welletro.pocketcloudfree.connection.SessionInfo;
import com.welletro.pocketcloudfree.connection.fields.SessionFields;
import com.welletro.pocketcloudfree.helper.LogWrapper;

import org.json.JSONException;

public class AndroidSessionInfo extends SessionInfo {
  public static final int TYPE = 400;

  private AndroidSessionInfo(String name) throws JSONException {
    put(SessionFields.name.name(), name);
    put(SessionFields.fullJID.name(), "local");
  }

  private AndroidSessionInfo() throws JSONException {
  }

  /**
   * Returns null if the JSON fields cannot be written, so callers must check the result.
   */
  public static AndroidSessionInfo create(String name) {
    AndroidSessionInfo info = null;
    try {
      info = new AndroidSessionInfo(name);
    } catch (JSONException e) {
      LogWrapper.e("Failed to create local device.", e);
    }
    return info;
  }

  /**
   * Always sort id 0, whatever the name.
   */
  public int getSortID() {
    return 0;
  }

  @Override
  public boolean automatic() {
    return true;
  }

  @Override
  public String address() {
    return "local";
  }
}
