/*
 * Watches Android connectivity broadcasts and reports changes to native code as a pair of enum
 * ordinals. onCreate registers the receiver and onDestroy removes it, while onBind and onUnbind
 * toggle a flag that decides whether broadcasts are handled. A handled broadcast takes the
 * interface type from the active network and the online state from isOnline. It calls
 * onNetworkStateChange only when that pair differs from the one stored in static fields. The
 * static getters return those same stored ordinals.
 */
package com.welletro.halo.netmon;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.IBinder;

import com.welletro.halo.utils.Log;

import java.lang.reflect.Field;

public class NetworkService extends Service
{
    // ---------------------------------

    /**
     * Network type
     */
    public static enum NetworkType
    {
        /**
         * Native code receives ordinals, so the order matters: NETWORK_LAN is 0, NETWORK_WWAN 1
         * and NETWORK_UNKNOWN 2.
         */
        NETWORK_LAN,
        NETWORK_WWAN,
        NETWORK_UNKNOWN;
    }

    /**
     * Network state
     */
    public static enum NetworkState
    {
        /**
         * These are also sent by ordinal: NETWORK_OFFLINE is 0, NETWORK_ONLINE 1 and
         * NETWORK_ADDRESS_CHANGED 2.
         */
        NETWORK_OFFLINE,
        NETWORK_ONLINE,
        NETWORK_ADDRESS_CHANGED;
    }

    // ---------------------------------

    protected static NetworkState networkState = NetworkState.NETWORK_OFFLINE;
    /**
     * Both fields are static, so every instance and the static getters share one last-reported
     * pair; until a change is handled they read offline and unknown.
     */
    protected static NetworkType networkType = NetworkType.NETWORK_UNKNOWN;

    /**
     * The receiver stays registered while this is false, but it ignores every broadcast.
     */
    private boolean mIsBound = false;

    // ---------------------------------

    public NetworkService()
    {
    }

    // ---------------------------------

    /**
     * Network state listener; forwards changes to the native library while bound
     */
    private BroadcastReceiver networkListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Broadcasts that arrive while unbound leave the stored pair untouched, so after
            // rebinding the next broadcast is compared with the values from before unbinding.
            if (mIsBound)
            {
                // The two values come from separate queries: isOnline also accepts ethernet, which
                // the type switch does not list, so an ethernet link reports NETWORK_UNKNOWN
                // together with NETWORK_ONLINE.
                NetworkType tType = getNetworkIface();
                NetworkState tState = NetworkState.NETWORK_OFFLINE;
                if (isOnline())
                {
                    Log.d("Network is online.");
                    tState = NetworkState.NETWORK_ONLINE;
                }
                else
                {
                    tState = NetworkState.NETWORK_OFFLINE;
                }
                // A repeated broadcast with the same type and state is only logged, not forwarded
                // to native code.
                if (tType == networkType && tState == networkState)
                {
                    Log.v("Ignoring signal - already consumed.");
                }
                else
                {
                    // The fields are updated before the native call, so the static getters already
                    // return the new ordinals during the callback.
                    networkType = tType;
                    networkState = tState;
                    onNetworkStateChange(networkType.ordinal(), networkState.ordinal());
                }
            }
        }
    };

    // ---------------------------------

    private native static int initNetworkService();

    /**
     * Signal the library that the Network service is online
     */
    public static void startNetworkServiceLib()
    {
        initNetworkService();
    }

    // ---------------------------------

    private native static void onNetworkStateChange(int type, int state);

    // ---------------------------------

    @Override
    public void onCreate()
    {
        super.onCreate();

        // Monitor the network state changes
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // registerReceiver returns the matching sticky broadcast, or null when there is none; the
        // receiver is registered in either case.
        if (registerReceiver(networkListener, filter) == null)
        {
            Log.e("No network service to bind too!");
        }
    }

    // ---------------------------------

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        unregisterReceiver(networkListener);
    }

    // ---------------------------------

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
        Log.w("The system is low on memory.");
    }

    // ---------------------------------

    @Override
    public boolean onUnbind(Intent intent)
    {
        mIsBound = false;
        Log.d("NetworkService unbound.");
        return super.onUnbind(intent);
    }

    // ---------------------------------

    @Override
    public IBinder onBind(Intent intent)
    {
        mIsBound = true;
        Log.d("NetworkService bound.");
        // No binder is returned; binding serves only to set mIsBound.
        return null;
    }

    // ---------------------------------

    public synchronized boolean isOnline()
    {
        // Checks Wi-Fi, then mobile, then ethernet on API 13 and later, and stops at the first
        // network that is connected or connecting, so a network that is still connecting counts as
        // online.
        boolean active = false;
        ConnectivityManager connMgr =
                (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connMgr != null)
        {
            // Check WIFI first, then WWAN, then ethernet where the API has it
            NetworkInfo tNetInfo = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            // Each condition assigns active and the bodies are empty, so the chain stops at the
            // first true assignment.
            if (active = (tNetInfo != null && tNetInfo.isConnectedOrConnecting())) {}
            else if (active = (tNetInfo =  connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE)) != null
                && tNetInfo.isConnectedOrConnecting()) {}
            else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) // 13
            {
                // TYPE_ETHERNET is read by reflection; any lookup failure is logged and leaves
                // active false.
                try {
                    // TYPE_ETHERNET is looked up by reflection
                    Field f = ConnectivityManager.class.getField("TYPE_ETHERNET");
                    Class t = f.getType();
                    if (t == int.class)
                    {
                        int iVal = f.getInt(null);
                        tNetInfo = connMgr.getNetworkInfo(iVal);
                        active = tNetInfo != null && tNetInfo.isConnectedOrConnecting();
                    }
                } catch (SecurityException e) {
                    Log.e("Exception: ", e);
                } catch (NoSuchFieldException e) {
                    Log.e("Exception: ", e);
                } catch (IllegalAccessException e) {
                    Log.e("Exception: ", e);
                }
            }
        }
        return active;
    }

    // ---------------------------------

    private NetworkType getNetworkIface()
    {
        NetworkType type = NetworkType.NETWORK_UNKNOWN;
        ConnectivityManager connMgr =
                (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the info is null and the result stays NETWORK_UNKNOWN.
        NetworkInfo tNetInfo = connMgr.getActiveNetworkInfo();
        if (tNetInfo != null)
        {
            switch (tNetInfo.getType())
            {
                case ConnectivityManager.TYPE_MOBILE:
                case ConnectivityManager.TYPE_MOBILE_DUN:
                case ConnectivityManager.TYPE_MOBILE_HIPRI:
                case ConnectivityManager.TYPE_MOBILE_MMS:
                case ConnectivityManager.TYPE_MOBILE_SUPL:
                case ConnectivityManager.TYPE_WIMAX:
                    type = NetworkType.NETWORK_WWAN;
                    break;
                case ConnectivityManager.TYPE_WIFI:
                    type = NetworkType.NETWORK_LAN;
                    break;
                default:
                    Log.w("Unhandled network type " + tNetInfo.getType());
                    break;
            }
        }
        return type;
    }

    // ---------------------------------

    public static int getNetworkType()
    {
        // For example, this returns 1 after a change to NETWORK_WWAN, and 2 before any change has
        // been handled.
        return networkType.ordinal();
    }

    // ---------------------------------

    public static int getNetworkState()
    {
        return networkState.ordinal();
    }


}
