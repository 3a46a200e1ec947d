/*
 * Presents several RdpDao instances as one and calls them in array order: deletes and saves go to
 * each DAO, while reads either merge every list or return the first match.
 */
package com.welletro.pocketcloudfree.rdp.data.combined;

import com.welletro.pocketcloudfree.rdp.RdpConnection;
import com.welletro.pocketcloudfree.rdp.data.RdpDao;

import java.util.List;
import java.util.Vector;

public class RdpDaoCombinedImpl implements RdpDao {

	private RdpDao[] daos;

	public RdpDaoCombinedImpl(RdpDao[] daos) {
		this.daos = daos;
	}

	@Override
	public void delete(RdpConnection delete) {
		for (int i=0; i<daos.length; i++) {
			daos[i].delete(delete);
		}
	}

	@Override
	public void deleteAll() {
		// Exceptions are not caught here, so a DAO that fails stops the ones after it.
		for (int i=0; i<daos.length; i++) {
			daos[i].deleteAll();
		}
	}

	@Override
	public List<RdpConnection> getAll() {
		List<RdpConnection> list = new Vector<RdpConnection>();
		for (int i=0; i<daos.length; i++) {
			// Lists are joined end to end with no removal of duplicates.
			list.addAll(daos[i].getAll());
		}
		return list;
	}

	@Override
	public RdpConnection getById(String id) {
		for (int i=0; i<daos.length; i++) {
			// A DAO that throws counts as a miss; null is returned only when no DAO finds the id.
			try {
				RdpConnection conn = daos[i].getById(id);
				if (conn != null) {
					return conn;
				}
			}
			catch (Exception e) {
				continue;
			}
		}
		return null;
	}

	@Override
	public RdpConnection newImpl() {
		for (int i=0; i<daos.length; i++) {
			try {
				RdpConnection conn = daos[i].newImpl();
				if (conn != null) {
					return conn;
				}
			}
			catch (Exception e) {
				continue;
			}
		}
		return null;
	}

	@Override
	public void save(RdpConnection conn) {
		for (int i=0; i<daos.length; i++) {
			try {
				// A failure in one DAO is swallowed so the rest still save.
				daos[i].save(conn);
			}
			catch (Exception e) {
				continue;
			}
		}
	}

}
