/*
 * Chooses and caches the icon bitmap for a session. getIcon asks one of two mappers, picked by
 * AppUtils.isFileBrowserProduct(), for a pair of a small cache key and a drawable id. It rejects
 * the pair if either value is negative, then serves the bitmap from the shared cache or decodes
 * and stores it. getResource picks a tablet drawable by protocol and online state and uses the
 * same cache, keyed by the drawable id itself. Both public methods are synchronized on the class,
 * so the cache is read and written under that lock.
 */
package com.welletro.pocketcloudfree.helper;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Pair;
import android.util.SparseArray;

import com.welletro.pocketcloudfree.R;
import com.welletro.pocketcloudfree.connection.SessionInfo;
import com.welletro.pocketcloudfree.utils.AppUtils;

import java.lang.ref.SoftReference;

public class IconManager {
	/**
	 * Cache keys for getIcon. Each session state gets its own slot even where two keys share a
	 * drawable, as WIN_ONLINE_VNC and WIN_ONLINE_RDP do.
	 */
	static private final int VIEW_ONLINE = 15;
	static private final int VNC_ONLINE = 14;
	static private final int RDP_ONLINE = 13;

	static private final int AUTO_RDP_OFFLINE = 12;
	static private final int AUTO_RDP_ONLINE = 11;
	static private final int AUTO_VNC_OFFLINE = 10;
	static private final int AUTO_VNC_ONLINE = 9;

	static private final int WIN_ONLINE_VNC = 8;
	static private final int WIN_OFFLINE_VNC = 7;
	static private final int MAC_ONLINE_VNC = 6;
	static private final int MAC_OFFLINE_VNC = 5;
	static private final int WIN_ONLINE_RDP = 4;
	static private final int WIN_OFFLINE_RDP = 3;
	static private final int MAC_ONLINE_RDP = 2;
	static private final int MAC_OFFLINE_RDP = 1;
	static private final int MY_DEVICE = 0;

	/**
	 * Soft references let the garbage collector drop bitmaps under memory pressure, and a cleared
	 * entry is decoded again on the next request.
	 */
	static private SparseArray<SoftReference<Bitmap>> cache = new SparseArray<SoftReference<Bitmap>>();

	public synchronized static Bitmap getIcon(Context context, SessionInfo session)
	throws Resources.NotFoundException {
		Pair<Integer, Integer> iconId = null;
		if (AppUtils.isFileBrowserProduct()) {
			iconId = getExploreIconResource(session);
		} else{
			iconId = getRemoteIconResource(session);
		}

		// Both mappers return (-1, -1) for an unhandled case, so a session with an unknown
		// protocol or operating system ends here as a NotFoundException.
		if (iconId.first < 0 || iconId.second < 0) {
			throw new Resources.NotFoundException("Could not find resource for session: " + session.toString());
		}

		// The referent is read again after hasCachedBitmap, so it can still be null if it was
		// cleared in between; the null check below then decodes it anew.
		Bitmap bm = hasCachedBitmap(iconId.first) ? cache.get(iconId.first).get() : null;
		if (bm == null) {
			bm = BitmapFactory.decodeResource(context.getResources(), iconId.second);
			cache.put(iconId.first, new SoftReference<Bitmap>(bm));
		}

		return bm;
	}

	private static Pair<Integer, Integer> getRemoteIconResource(SessionInfo session) {
		Pair<Integer, Integer> iconId = null;
		// A non-automatic VNC or RDP session always gets the plain icon whatever its online state;
		// only automatic ones switch between the on and off icons.
		switch (session.protocol()) {
			// VNC
			case SessionInfo.PROTO_VNC:
				if (session.automatic()) {
					if (session.isOnline()) iconId = new Pair<Integer, Integer>(AUTO_VNC_ONLINE, R.drawable.vnc_auton_icon);
					else iconId = new Pair<Integer, Integer>(AUTO_VNC_OFFLINE, R.drawable.vnc_autoff_icon);
				} else iconId = new Pair<Integer, Integer>(VNC_ONLINE, R.drawable.vnc_icon);
				break;

			// RDP
			case SessionInfo.PROTO_RDP:
				if (session.automatic()) {
					if (session.isOnline()) iconId = new Pair<Integer, Integer>(AUTO_RDP_ONLINE, R.drawable.rdp_auton_icon);
					else iconId = new Pair<Integer, Integer>(AUTO_RDP_OFFLINE, R.drawable.rdp_autoff_icon);
				} else iconId = new Pair<Integer, Integer>(RDP_ONLINE, R.drawable.rdp_icon);
				break;

			// VMware View
			case SessionInfo.PROTO_VIEW:
				iconId = new Pair<Integer, Integer>(VIEW_ONLINE, R.drawable.view_icon);
				break;

			default:
				LogWrapper.e("Unknown session type " + session.protocol());
				iconId = new Pair<Integer, Integer>(-1, -1);
				break;
		}

		return iconId;
	}


	private static Pair<Integer, Integer> getExploreIconResource(SessionInfo session) {
		Pair<Integer, Integer> iconId = null;
		// Codes 0, 1 and 3 are handled; 2 and any other value fall to the default and yield the
		// (-1, -1) pair.
		switch(session.operatingSystem()){
			// Windows
			case 0:
				if (session.isVNC()) {
					if(session.isOnline()){
						iconId = new Pair<Integer, Integer>(WIN_ONLINE_VNC, R.drawable.fb_windows_on);
					} else iconId = new Pair<Integer, Integer>(WIN_OFFLINE_VNC, R.drawable.fb_windows_off);
				} else {
					if (session.isOnline()) {
						iconId = new Pair<Integer, Integer>(WIN_ONLINE_RDP, R.drawable.fb_windows_on);
					} else iconId = new Pair<Integer, Integer>(WIN_OFFLINE_RDP, R.drawable.fb_windows_off);
				}
				break;

			// Apple
			case 1:
				if (session.isVNC()) {
					if(session.isOnline()){
						iconId = new Pair<Integer, Integer>(MAC_ONLINE_VNC, R.drawable.fb_apple_on);
					} else iconId = new Pair<Integer, Integer>(MAC_OFFLINE_VNC, R.drawable.fb_apple_off);
				} else {
					if (session.isOnline()) {
						iconId = new Pair<Integer, Integer>(MAC_ONLINE_RDP, R.drawable.fb_apple_on);
					} else iconId = new Pair<Integer, Integer>(MAC_OFFLINE_RDP, R.drawable.fb_apple_off);
				}
				break;

			// This device
			case 3:
				iconId = new Pair<Integer, Integer>(MY_DEVICE, R.drawable.fb_phone);
				break;
			default:
				LogWrapper.w("No cached icon, re-loading!");
				iconId = new Pair<Integer, Integer>(-1, -1);
				break;
		}
		return iconId;

	}

	private static boolean hasCachedBitmap(int resId) {
		// True only when a slot exists and its soft reference has not been cleared.
		return cache.get(resId) != null && cache.get(resId).get() != null;
	}

	// Returns the tablet icon bitmap for a session
	public synchronized static Bitmap getResource(Context context, SessionInfo conn){

		// A session that is neither VNC nor RDP gets a VMware tablet drawable; an offline one, for
		// example, gets tablet_main_vmware_na.
		int resource_id;
		if (conn.isVNC()){
			if(!conn.isOnline()){
				resource_id = R.drawable.tablet_main_vnc_na;
			}else{
				resource_id = R.drawable.tablet_main_vnc;
			}
		}else if(conn.isRDP()){
			if (!conn.isOnline()){
				resource_id = R.drawable.tablet_main_rdp_na;
			}else{
				resource_id = R.drawable.tablet_main_rdp;
			}
		}else{
			if (!conn.isOnline()){
				resource_id = R.drawable.tablet_main_vmware_na;
			}else{
				resource_id = R.drawable.tablet_main_vmware;
			}

		}
		// Keyed by the drawable id in the same cache, unlike getIcon's small keys.
		Bitmap bm = IconManager.hasCachedBitmap(resource_id) ? cache.get(resource_id).get() : null;
		if(bm == null){
			bm = BitmapFactory.decodeResource(context.getResources(), resource_id);
			cache.put(resource_id, new SoftReference<Bitmap>(bm));
		}
		return bm;
	}
}
