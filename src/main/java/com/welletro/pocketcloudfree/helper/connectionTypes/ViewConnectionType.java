/*
 * Adapts stored View connections to the ConnectionType contract. List methods read ViewConnection
 * records from a ViewDaoFactory DAO and wrap each in a ViewConnectionListAdapter, and both delete
 * methods go through the default DAO. This type reports no automatic entries, so the UI always
 * routes it to the same connect and edit activities and shows one fixed icon.
 */
package com.welletro.pocketcloudfree.helper.connectionTypes;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.welletro.pocketcloudfree.Connection;
import com.welletro.pocketcloudfree.R;
import com.welletro.pocketcloudfree.ViewConnectActivity;
import com.welletro.pocketcloudfree.ViewEditActivity;
import com.welletro.pocketcloudfree.helper.ConnectionType;
import com.welletro.pocketcloudfree.view.ViewConnection;
import com.welletro.pocketcloudfree.view.ViewConnectionListAdapter;
import com.welletro.pocketcloudfree.view.data.ViewDaoFactory;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ViewConnectionType extends ConnectionType {
	@SuppressWarnings("unchecked")
	@Override
	public void deleteAllConnections(Context context) throws Exception {
		ViewDaoFactory.getDefaultDao(context).deleteAll();
	}

	@SuppressWarnings("unchecked")
	@Override
	public List<Connection> getAllAutomaticConnections(Context context) throws Exception {
		// Always empty: View connections are never listed as automatic, whatever the stores hold.
		List<Connection> connections = new ArrayList<Connection>();
		
		return connections;
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public List<Connection> getAllConnections(Context context) throws Exception {
		List<Connection> connections = new ArrayList<Connection>();
		// Reads the default DAO, the same store both delete methods act on.
		Iterator<ViewConnection> iterator = ViewDaoFactory.getDefaultDao(context).getAll().iterator();
		while (iterator.hasNext()) 
			connections.add(new ViewConnectionListAdapter(iterator.next()));
		
		return connections;
	}

	@SuppressWarnings("unchecked")
	@Override
	public List<Connection> getAllManualConnections(Context context) throws Exception {
		List<Connection> connections = new ArrayList<Connection>();
		// Manual entries come from the SQLite DAO instead.
		Iterator<ViewConnection> iterator = ViewDaoFactory.getSQLiteDao(context).getAll().iterator();
		while (iterator.hasNext()) {
			connections.add(new ViewConnectionListAdapter(iterator.next()));
		}
		
		return connections;
	}

	@Override
	public void deleteConnection(Context context, Connection connection)
			throws Exception {
		// No adapter cast is needed: the record is fetched again from the default DAO using the
		// connection's id converted to a string key, and that fetched record is what gets deleted.
		ViewConnection conn = ViewDaoFactory.getDefaultDao(context).getById(String.valueOf(connection.getId()));
		ViewDaoFactory.getDefaultDao(context).delete(conn);
	}

	@Override
	public String getConnectActivityName(boolean isAutomatic) {
		return ViewConnectActivity.class.getName();
	}

	@Override
	public String getEditActivityName(boolean isAutomatic) {
		// The isAutomatic flag is ignored; editing and creating both open the same activity.
		return ViewEditActivity.class.getName();
	}

	@Override
	public String getCreateActivityName() {
		return ViewEditActivity.class.getName();
	}

	@Override
	public Bitmap getIcon(Context context, Connection connection) {
		// Status and automatic flag are ignored, so every View connection shows the same icon.
		return BitmapFactory.decodeResource(context.getResources(), R.drawable.view_icon);
	}	
}
