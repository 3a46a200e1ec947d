/*
 * Static helpers over the in-memory RDP and VNC connection stores and the shared key-value store.
 * They collect host addresses, mark every stored computer offline, clear discovered connections
 * and clear saved credentials. The three methods that change state synchronize on one static lock
 * so they do not interleave with each other, while the two URI readers take no lock. Every method
 * catches and logs exceptions instead of throwing them to the caller.
 */
package com.welletro.pocketcloudfree.helper;

import android.content.Context;

import com.welletro.pocketcloudfree.rdp.RdpConnection;
import com.welletro.pocketcloudfree.rdp.data.RdpDaoFactory;
import com.welletro.pocketcloudfree.rdp.data.memory.RdpDaoMemoryImpl;
import com.welletro.pocketcloudfree.vnc.VncConnection;
import com.welletro.pocketcloudfree.vnc.data.VncDaoFactory;
import com.welletro.pocketcloudfree.vnc.data.memory.VncDaoMemoryImpl;

import java.util.ArrayList;
import java.util.List;

public class DataBaseHelper {
    
    /**
     * Shared monitor for the writing methods. It only orders callers that also synchronize on it.
     */
    static Object lock = new Object();

    public static void clearCredentials(Context con){ 
        synchronized (lock) {
            // Both keys are cleared under the lock, so no other locked method runs between the two
            // writes.
            CommonDb.setKeyValueString(con, "Google Username", null);
            CommonDb.setKeyValueString(con, "Google Password", null);
        }
    }
    
    /**
     * Returns VNC hosts first, then RDP addresses, with duplicates kept. Each protocol has its own
     * try block, so a failure while reading VNC still lets RDP entries be added. If both fail, the
     * result is an empty list, never null.
     */
    public static List<String> getAllUris(Context context)
    {
        List<String> uris = new ArrayList<String>();
        try
        {
            VncDaoMemoryImpl vncDao = VncDaoFactory.getMemoryDao(context);
            for (VncConnection con : vncDao.getAll())
            {
                uris.add(con.getHost());
            }
        }
        catch (Exception e)
        {
            LogWrapper.e("Error on getting VNC memort daos in");
        }
        
        try
        {
            RdpDaoMemoryImpl rdpDao = RdpDaoFactory.getMemoryDao(context);
            for (RdpConnection con : rdpDao.getAll())
            {
                uris.add(con.getAddress());
            }
        }
        catch (Exception e)
        {
            LogWrapper.e("Error on getting VNC memort daos in");
        }
        return uris;
    }
    
    /**
     * Same order and error handling as getAllUris, but it keeps only connections whose status is
     * "online". It then always appends "local" last, so the list has at least one entry even when
     * both stores fail.
     */
    public static List<String> getAllOnlineUris(Context context)
    {
        List<String> uris = new ArrayList<String>();
        try
        {
            VncDaoMemoryImpl vncDao = VncDaoFactory.getMemoryDao(context);
            for (VncConnection con : vncDao.getAll())
            {
                // Status must equal "online" exactly, with matching case. A connection with a null
                // status throws here, which ends that protocol's loop but keeps the URIs already
                // added.
                if(con.getStatus().equals("online")){
                    uris.add(con.getHost());
                }
            }
        }
        catch (Exception e)
        {
            LogWrapper.e("Error on getting VNC memort daos in");
        }
        
        try
        {
            RdpDaoMemoryImpl rdpDao = RdpDaoFactory.getMemoryDao(context);
            for (RdpConnection con : rdpDao.getAll())
            {
                if(con.getStatus().equals("online"))
                {
                    uris.add(con.getAddress());
                }
            }
        }
        catch (Exception e)
        {
            LogWrapper.e("Error on getting VNC memort daos in");
        }
        
        // don't forget the local computer
        uris.add("local");        
        return uris;
    }
    
    public static void clearAllAutoDicoveryConnections(Context con){
        synchronized (lock) {
            try {
                // Both deletes share one try block, so if clearing RDP throws, the VNC store is
                // left untouched.
                RdpDaoFactory.getMemoryDao(con).deleteAll();
                VncDaoFactory.getMemoryDao(con).deleteAll();
            } catch (Exception e) {
                LogWrapper.e("Unable to delete auto discovered connections.", e);
            }
        }
    }
    
    public static void setOfflineAllComputers(Context con){
        synchronized (lock) {
            try {
                // Each connection is saved back after its status change so that the store holds
                // "offline". An error in the RDP loop skips the VNC loop, because both loops sit
                // in one try block.
                RdpDaoMemoryImpl rdpDao = RdpDaoFactory.getMemoryDao(con);
                for (RdpConnection con_rdp : rdpDao.getAll()) {
                    con_rdp.setStatus("offline");
                    rdpDao.save(con_rdp);
                }

                VncDaoMemoryImpl vncDao = VncDaoFactory.getMemoryDao(con);
                for (VncConnection con_vnc : vncDao.getAll()) {
                    con_vnc.setStatus("offline");
                    vncDao.save(con_vnc);
                }
            } catch (Exception e) {
                LogWrapper.e(e.getMessage());
            }
        }
    }
}
