/*
 * Bridges stored VNC connections to the generic ConnectionType contract. List methods pull
 * VncConnection records from one VncDaoFactory DAO (memory for automatic, SQLite for manual,
 * default for all) and wrap each in a VncConnectionListAdapter. deleteConnection unwraps that
 * adapter and removes the record through the default DAO. The other methods pick session, edit and
 * create activities and an icon from the automatic flag, the status text, the product build and,
 * in file-browser builds, the connection's OS value.
 */
package com.welletro.pocketcloudfree.helper.connectionTypes;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.welletro.pocketcloudfree.AutoVncEditActivity;
import com.welletro.pocketcloudfree.Connection;
import com.welletro.pocketcloudfree.R;
import com.welletro.pocketcloudfree.VncEditActivity;
import com.welletro.pocketcloudfree.VncSessionActivity;
import com.welletro.pocketcloudfree.helper.ConnectionType;
import com.welletro.pocketcloudfree.utils.AppUtils;
import com.welletro.pocketcloudfree.vnc.VncConnection;
import com.welletro.pocketcloudfree.vnc.VncConnectionListAdapter;
import com.welletro.pocketcloudfree.vnc.data.VncDaoFactory;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class VncConnectionType extends ConnectionType {
	@SuppressWarnings("unchecked")
	@Override
	public void deleteAllConnections(Context context) throws Exception {
		VncDaoFactory.getDefaultDao(context).deleteAll();
	}

	@SuppressWarnings("unchecked")
	@Override
	public List<Connection> getAllAutomaticConnections(Context context) throws Exception {
		List<Connection> connections = new ArrayList<Connection>();
		// Automatic entries come from the memory DAO; with nothing stored the result is an empty
		// list, not null.
		Iterator<VncConnection> iterator = VncDaoFactory.getMemoryDao(context).getAll().iterator();
		while (iterator.hasNext()) {
			connections.add(new VncConnectionListAdapter(iterator.next()));
		}
		
		return connections;
	}

	@SuppressWarnings("unchecked")
	@Override
	public List<Connection> getAllManualConnections(Context context) throws Exception {
		List<Connection> connections = new ArrayList<Connection>();
		// Manual entries are read from the SQLite DAO.
		Iterator<VncConnection> iterator = VncDaoFactory.getSQLiteDao(context).getAll().iterator();
		while (iterator.hasNext()) {
			connections.add(new VncConnectionListAdapter(iterator.next()));
		}
		
		return connections;
	}

	@SuppressWarnings("unchecked")
	@Override
	public List<Connection> getAllConnections(Context context) throws Exception {
		List<Connection> connections = new ArrayList<Connection>();
		// The default DAO here is the same store that both delete methods act on.
		Iterator<VncConnection> iterator = VncDaoFactory.getDefaultDao(context).getAll().iterator();
		while (iterator.hasNext()) {
			connections.add(new VncConnectionListAdapter(iterator.next()));
		}
		
		return connections;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void deleteConnection(Context context, Connection connection)
			throws Exception {
		// Only adapters created by this class's list methods may be passed; any other Connection
		// type fails the cast with ClassCastException.
		VncConnection conn = ((VncConnectionListAdapter)connection).getConnection();
		VncDaoFactory.getDefaultDao(context).delete(conn);
	}

	@Override
	public String getConnectActivityName(boolean isAutomatic) {
		return VncSessionActivity.class.getName();
	}

	@Override
	public String getEditActivityName(boolean isAutomatic) {
		// Automatic entries open AutoVncEditActivity and manual ones VncEditActivity, which also
		// serves for creating new connections.
		return isAutomatic ? AutoVncEditActivity.class.getName() : VncEditActivity.class.getName();
	}

	@Override
	public String getCreateActivityName() {
		return VncEditActivity.class.getName();
	}

	@Override
	public Bitmap getIcon(Context context, Connection connection) {
		if (connection.isAutomatic())
		{
			// Needs a non-null status. "online" or "connected" selects an on icon and anything
			// else an off icon; file-browser builds then choose the fb_apple drawable when getOS()
			// returns 1 and fb_windows for any other value, e.g. an online entry with OS 0 gets
			// fb_windows_on.
			if (connection.getStatus().contains("online")||connection.getStatus().contains("connected"))
				if(AppUtils.isFileBrowserProduct())
					if(connection.getOS()==1)
						return BitmapFactory.decodeResource(context.getResources(), R.drawable.fb_apple_on);
					else
						return BitmapFactory.decodeResource(context.getResources(), R.drawable.fb_windows_on);
				else 
					return BitmapFactory.decodeResource(context.getResources(), R.drawable.vnc_auton_icon);
			else 
				if(AppUtils.isFileBrowserProduct())
					if(connection.getOS()==1)
						return BitmapFactory.decodeResource(context.getResources(), R.drawable.fb_apple_off);
					else	
						return BitmapFactory.decodeResource(context.getResources(), R.drawable.fb_windows_off);
				else
					return BitmapFactory.decodeResource(context.getResources(), R.drawable.vnc_autoff_icon);
		} 
		// Manual VNC connections always use the plain icon.
		return BitmapFactory.decodeResource(context.getResources(), R.drawable.vnc_icon);
	}	
}
