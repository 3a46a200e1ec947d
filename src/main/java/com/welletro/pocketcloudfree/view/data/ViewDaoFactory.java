/*
 * Creates the View connection DAO. The default is the SQLite implementation built on the
 * DatabaseManager for the given context, and obtaining that manager may throw.
 */
package com.welletro.pocketcloudfree.view.data;

import android.content.Context;

import com.welletro.pocketcloudfree.DatabaseManager;
import com.welletro.pocketcloudfree.view.data.sqlite.ViewDaoSQLiteImpl;

public class ViewDaoFactory {
  public static ViewDao getDefaultDao(Context context) throws Exception {
    return getSQLiteDao(context);
  }

  public static ViewDao getSQLiteDao(Context context) throws Exception {
    return new ViewDaoSQLiteImpl(DatabaseManager.getInstance(context));
  }
}
