/*
 * Presents several VNC DAOs as one, visiting them in array order. Saves and deletions go to every
 * DAO, and getAll concatenates their lists. getById and newImpl return the first non-null answer.
 */
package com.welletro.pocketcloudfree.vnc.data.combined;

import com.welletro.pocketcloudfree.vnc.VncConnection;
import com.welletro.pocketcloudfree.vnc.data.VncDao;

import java.util.List;
import java.util.Vector;

public class VncDaoCombinedImpl implements VncDao {

	private VncDao[] daos;

	public VncDaoCombinedImpl (VncDao[] daos) {
		this.daos = daos;
	}

	@Override
	public void delete (VncConnection delete) {
		// Exceptions from a DAO here, in deleteAll and in getAll are not caught and stop the loop.
		for (int i = 0; i < daos.length; ++i)
			daos[i].delete(delete);
	}

	@Override
	public void deleteAll() {
		for (int i = 0; i < daos.length; ++i)
			daos[i].deleteAll();
	}

	@Override
	public List<VncConnection> getAll() {
		List<VncConnection> list = new Vector<VncConnection>();

		for (int i = 0; i < daos.length; ++i) {
			List<VncConnection> daoList = daos[i].getAll();
			list.addAll(daoList);
		}

		return list;
	}

	@Override
	public VncConnection getById(String id) {
		for (int i = 0; i < daos.length; ++i) {
			// A DAO that throws is skipped, so later stores can still answer. The result is null
			// only when none of them returns a connection.
			try {
				VncConnection conn = daos[i].getById(id);

				if (conn != null)
					return conn;
			} catch (Exception e) {};
		}

		return null;
	}

	@Override
	public VncConnection newImpl() {
		for (int i = 0; i < daos.length; ++i) {
			try {
				VncConnection conn = daos[i].newImpl();

				if (conn != null)
					return conn;
			} catch (Exception e) {};
		}

		return null;
	}

	@Override
	public void save(VncConnection conn) {
		for (int i = 0; i < daos.length; ++i) {
			// Each DAO decides whether the connection belongs to it, and one that throws does not
			// stop the others from saving.
			try {
				daos[i].save(conn);
			} catch (Exception e) {};
		}
	}
}
