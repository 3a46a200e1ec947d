/*
 * Builds RDP connection DAOs: a new SQLite-backed one on each call, one in-memory DAO shared
 * through a static field, and a combined DAO that sends calls to both.
 */
package com.welletro.pocketcloudfree.rdp.data;

import android.content.Context;

import com.welletro.pocketcloudfree.DatabaseManager;
import com.welletro.pocketcloudfree.rdp.data.combined.RdpDaoCombinedImpl;
import com.welletro.pocketcloudfree.rdp.data.memory.RdpDaoMemoryImpl;
import com.welletro.pocketcloudfree.rdp.data.sqlite.RdpDaoSQLiteImpl;

public class RdpDaoFactory {

	private static Object syncObj = new Object();

	private static volatile RdpDaoMemoryImpl memoryDao = null;

	public static RdpDao getDefaultDao(Context c) throws Exception {
		// SQLite comes first, so lookups through the combined DAO prefer stored rows over
		// in-memory ones.
		return getCombinedDao(new RdpDao[] { getSQLiteDao(c), getMemoryDao(c)});
	}

	public static RdpDao getSQLiteDao(Context c) throws Exception {
		return new RdpDaoSQLiteImpl(DatabaseManager.getInstance(c));
	}

	public static RdpDaoMemoryImpl getMemoryDao(Context c) throws Exception {
		// The field is volatile and checked once without the lock and again inside it, so
		// concurrent first callers create only one instance; any Context passed after that is
		// ignored.
		if (memoryDao == null) {
			synchronized (syncObj) {
				if (memoryDao == null) {
					memoryDao = new RdpDaoMemoryImpl(c);
				}
			}
		}
		return memoryDao;
	}

	public static RdpDaoCombinedImpl getCombinedDao(RdpDao[] daos) throws Exception {
		return new RdpDaoCombinedImpl(daos);
	}

}
