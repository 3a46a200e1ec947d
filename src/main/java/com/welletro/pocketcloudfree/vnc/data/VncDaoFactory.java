/*
 * Builds the VNC data access objects: a new SQLite DAO on each call, one shared
 * automatic-connection DAO, and a combined DAO that fans calls out to both.
 */
package com.welletro.pocketcloudfree.vnc.data;

import android.content.Context;

import com.welletro.pocketcloudfree.DatabaseManager;
import com.welletro.pocketcloudfree.vnc.data.combined.VncDaoCombinedImpl;
import com.welletro.pocketcloudfree.vnc.data.memory.VncDaoMemoryImpl;
import com.welletro.pocketcloudfree.vnc.data.sqlite.VncDaoSQLiteImpl;

public class VncDaoFactory {

	private static volatile VncDaoMemoryImpl memoryDao = null;
	private static Object syncObj = new Object();

	public static VncDao getDefaultDao (Context context) throws Exception {
		// Order matters: the combined DAO asks the SQLite DAO before the automatic one for lookups
		// and new records.
		return getCombinedDao(new VncDao[] { getSQLiteDao(context), getMemoryDao(context) });
	}

	public static VncDaoSQLiteImpl getSQLiteDao (Context context)
	throws Exception {
		return new VncDaoSQLiteImpl(DatabaseManager.getInstance(context));
	}

	public static VncDaoMemoryImpl getMemoryDao (Context context)
	throws Exception {
		// Double-checked locking on a volatile field creates the shared instance once. The context
		// is used only on that first call.
		if (memoryDao == null) {
			synchronized (syncObj) {
				if (memoryDao == null) {
					memoryDao = new VncDaoMemoryImpl(context);
				}
			}
		}

		return memoryDao;
	}

	public static VncDaoCombinedImpl getCombinedDao (VncDao[] daos)
	throws Exception {
		return new VncDaoCombinedImpl(daos);
	}
}
