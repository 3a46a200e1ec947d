/*
 * Shared keys and codes for the file browser: launch-type values, folder-only filter values,
 * intent extra keys and activity request codes. It also holds two static fields that pass a
 * browser and a file selection between activities.
 */
package com.welletro.pocketcloudfree.filebrowser.utils;

import com.welletro.pocketcloudfree.browser.BrowserInterface;
import com.welletro.pocketcloudfree.json.JSONFile;

import java.util.List;

public class Constants {

  public static String LAUNCH_TYPE = "LAUNCH_TYPE";
  /**
   * Values stored under LAUNCH_TYPE to say why the browser was opened.
   */
  public static int FOR_REGULAR=0;
  public static int FOR_UPLOAD=1;
  public static int FOR_COPY_TO=2;
  public static int FOR_MOVE_TO=3;

  /**
   * Listing filter: everything, or folders only.
   */
  public static int SHOW_ALL=0;
  public static int SHOW_FOLDERS_ONLY=1;
  public static final String EXTRA_SOURCE_UID = "com.welletro.pocketcloudfree.extra.source_uid";
  public static final String EXTRA_OFFLINE_UID = "com.welletro.pocketcloudfree.extra.device_uid";
  public static final String EXTRA_OFFLINE_JID = "com.welletro.pocketcloudfree.extra.file_jid";

  // For onActivityResults
  public static int RESULT_CODE_SOURCE_OFFLINE = 1000;
  public static final int ACTIVITY_SELECT_IMAGE = 12;
  public static final int ACTIVITY_SELECT_AUDIO = 13;
  public static final int ACTIVITY_ANY_FILE = 14;
  public static final int ACTIVITY_SELECT_VIDEO = 15;
  public static final int ACTIVITY_GO_TO_WIZARD = 16;

  /**
   * Static, so these hold their values across activities until reassigned; both stay null until
   * set.
   */
  public static BrowserInterface ParentFileBrowserActivity = null;
  public static List<JSONFile> selectedFilesBetweenActivities = null;


}
