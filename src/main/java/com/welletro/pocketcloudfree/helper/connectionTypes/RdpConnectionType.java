/*
 * Bridges stored RDP connections to the generic ConnectionType contract used by connection lists.
 * Each list method reads RdpConnection records from one DAO picked through RdpDaoFactory (memory
 * for automatic, SQLite for manual, default for all) and wraps each record in an
 * RdpConnectionListAdapter, so callers only ever see Connection. Deletion goes through the default
 * DAO. The remaining methods let the UI choose session, edit and create activities and an icon
 * from the connection's automatic flag, its status text and the product build.
 */
package com.welletro.pocketcloudfree.helper.connectionTypes;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.welletro.pocketcloudfree.AutoRdpEditActivity;
import com.welletro.pocketcloudfree.Connection;
import com.welletro.pocketcloudfree.R;
import com.welletro.pocketcloudfree.RdpEditActivity;
import com.welletro.pocketcloudfree.RdpSessionActivity;
import com.welletro.pocketcloudfree.helper.ConnectionType;
import com.welletro.pocketcloudfree.helper.LogWrapper;
import com.welletro.pocketcloudfree.rdp.RdpConnection;
import com.welletro.pocketcloudfree.rdp.RdpConnectionListAdapter;
import com.welletro.pocketcloudfree.rdp.data.RdpDaoFactory;
import com.welletro.pocketcloudfree.utils.AppUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class RdpConnectionType extends ConnectionType {
	@SuppressWarnings("unchecked")
	@Override
	public void deleteAllConnections(Context context) throws Exception {
		RdpDaoFactory.getDefaultDao(context).deleteAll();
	}

	@SuppressWarnings("unchecked")
	@Override
	public List<Connection> getAllAutomaticConnections(Context context) throws Exception {
		List<Connection> connections = new ArrayList<Connection>();
		// Automatic entries come from the in-memory DAO; an empty store yields an empty list,
		// never null.
		Iterator<RdpConnection> iterator = RdpDaoFactory.getMemoryDao(context).getAll().iterator();
		while (iterator.hasNext()) {
			connections.add(new RdpConnectionListAdapter(iterator.next()));
		}
		
		return connections;
	}

	@SuppressWarnings("unchecked")
	@Override
	public List<Connection> getAllManualConnections(Context context) throws Exception {
		List<Connection> connections = new ArrayList<Connection>();
		// Manual entries are read from the SQLite DAO rather than the memory one.
		Iterator<RdpConnection> iterator = RdpDaoFactory.getSQLiteDao(context).getAll().iterator();
		while (iterator.hasNext()) {
			connections.add(new RdpConnectionListAdapter(iterator.next()));
		}
		
		return connections;
	}

	@SuppressWarnings("unchecked")
	@Override
	public List<Connection> getAllConnections(Context context) throws Exception {
		List<Connection> connections = new ArrayList<Connection>();
		// Reads the default DAO, the same store that deleteConnection and deleteAllConnections act
		// on.
		Iterator<RdpConnection> iterator = RdpDaoFactory.getDefaultDao(context).getAll().iterator();
		while (iterator.hasNext()) {
			connections.add(new RdpConnectionListAdapter(iterator.next()));
		}
		
		return connections;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void deleteConnection(Context context, Connection connection)
			throws Exception {
		LogWrapper.i("Deleting Connection " + connection.toString());
		
		// The cast requires a Connection produced by this class's list methods; any other
		// Connection implementation throws ClassCastException here.
		RdpConnection conn = ((RdpConnectionListAdapter)connection).getConnection();
		RdpDaoFactory.getDefaultDao(context).delete(conn);
	}

	@Override
	public String getConnectActivityName(boolean isAutomatic) {
		return RdpSessionActivity.class.getName();
	}

	@Override
	public String getEditActivityName(boolean isAutomatic) {
		// Automatic and manual entries share one session activity but get different edit screens;
		// new connections always open the manual editor.
		return isAutomatic ? AutoRdpEditActivity.class.getName() : RdpEditActivity.class.getName();
	}

	@Override
	public String getCreateActivityName() {
		return RdpEditActivity.class.getName();
	}

	@Override
	public Bitmap getIcon(Context context, Connection connection) {
		if (connection.isAutomatic())
		{
			// The status must be non-null here. A status containing "online" or "connected", e.g.
			// "connected (idle)", picks an on icon and anything else an off icon, with
			// file-browser builds using their own drawables.
			if (connection.getStatus().contains("online")||connection.getStatus().contains("connected"))
				if(AppUtils.isFileBrowserProduct())
					return BitmapFactory.decodeResource(context.getResources(), R.drawable.fb_windows_on);
				else 
					return BitmapFactory.decodeResource(context.getResources(), R.drawable.rdp_auton_icon);
			else 
				if(AppUtils.isFileBrowserProduct())
					return BitmapFactory.decodeResource(context.getResources(), R.drawable.fb_windows_off);
				else
					return BitmapFactory.decodeResource(context.getResources(), R.drawable.rdp_autoff_icon);
		} 
		// Manual connections get the plain icon whatever their status or product build.
		return BitmapFactory.decodeResource(context.getResources(), R.drawable.rdp_icon);
	}	
}
