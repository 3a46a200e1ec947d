package com.welletro.pocketcloudfree.ccm;

import android.app.Service;
import android.content.Context;
import android.content.Intent;

import com.welletro.halo.DWAuth;
import com.welletro.halo.DWAuthListener;
import com.welletro.halo.DWSessionListener;
import com.welletro.halo.DWStatusCode;
import com.welletro.pocketcloudfree.connection.ConnectionManager;
import com.welletro.pocketcloudfree.connection.SessionInfo;
import com.welletro.pocketcloudfree.helper.LogWrapper;
import com.welletro.pocketcloudfree.services.NetworkStatusController;
import com.welletro.pocketcloudfree.settings.Settings;
import com.welletro.pocketcloudfree.utils.StringUtils;

import java.util.ArrayList;

/**
 * Singleton for Desktop Watch Card credential service, authenticates against
 * the WatchCard service.
 * 
 * 
 */
public class CCMSession {

    /**
     * Tread safety for our listener callbacks. Note that we don't worry about
     * concurrency with the binding since it's bound to the main thread and the
     * listener is merely enabled and disabled.
     */
    private static synchronized void setRequestPending( boolean isPending ) {
        // Static synchronized, so this locks on the class, the same lock as getConfigList,
        // bindService, unbindService and auth.
        isRequestPending = isPending;
    }

    public static synchronized boolean isRequestPending() {
        return isRequestPending;
    }

    /**
     * Determine if we are currently authenticated.
     */
    static private boolean authenticated = false;

    /**
     * Internal member variables
     */
    static private DWAuth dwAuth;

    /**
     * Determine if we are currently waiting for a request. Note, we don't care
     * about thread safety of this value since this is essentially checked to
     * see if we should enqueue a new request as opposed to also potentially
     * checking the caller (this way we don't need to have an await method).
     */
    static private boolean isRequestPending = false;

    /**
     * Checks to see if the user is authenticated through the CCM Service
     */
    public static synchronized void getConfigList() {
        LogWrapper.d( "CCMSession getConfigList() authenticated:" + authenticated );
        LogWrapper.d( "CCMSession getConfigList() isRequestPending:" + isRequestPending() );
        // A request already in flight makes this a no-op; the callback clears the flag.
        if( isRequestPending() ) {
            // configuration list has been requested already and is in progress
            return;
        }
        if( !authenticated ) {
            // Not authenticated: authenticate first; the auth callback then fetches the list.
            doCCMAuth();
        }
        else {
            getCCMList();
        }
    }

    private static Context mContext;

    /** Authetication service callback **/
    static private DWAuthListener authcb = new DWAuthListener() {

        public void onAuthenticateResult( DWStatusCode state, String msg ) {
            LogWrapper.i( "CCMSession Auth callback state: " + state.toString() );
            LogWrapper.i( "CCMSession Auth callback msg  : " + msg );
            LogWrapper.d( "CCMSession onAuthenticateResult() authenticated:" + authenticated );

            // Cleared before the switch because the success branch calls getCCMList, which sets it
            // again.
            setRequestPending( false );

            switch( state ) {
            case DWStatus_SUCCESS:
                authenticated = true;
                LogWrapper.i( "CCMSession Logged in to CCM!" );
                // Runs on the callback's thread, not under the class lock.
                getCCMList();
                break;
            case DWStatus_AUTH_INVALID:
                authenticated = false;
                LogWrapper.e( "CCMSession User not authenticated!" );
                break;
            // Cancelled calls leave authenticated unchanged.
            case DWStatus_CALL_WAS_CANCELED:
                LogWrapper.e( "CCMSession previous request is processing, ignore this one!" );
                break;
            default:
                authenticated = false;
                LogWrapper.e( "CCMSession Oops, bad auth?" );
                break;
            }
        }
    };

    /**
     * Session Service callback when session list is obtained
     */
    static private DWSessionListener sessioncb = new DWSessionListener() {

        public void onPocketCloudConnectionListResult( DWStatusCode state, final String json, String msg ) {
            LogWrapper.d( "CCMSession onListResult state:" + state.name() );
            setRequestPending( false );
            final Context context = mContext;
            if( context == null ) {
                return;
            }
            switch( state ) {
            case DWStatus_SUCCESS:
                LogWrapper.d( "CCMSession Got config!" );
                authenticated = true;
                ArrayList<SessionInfo> list = CCMParser.parseResult( json );
                ConnectionManager cm = ConnectionManager.getInstance();
                // Without a ConnectionManager instance the list is dropped and no broadcast is
                // sent.
                if( cm != null ) {
                    cm.setCCMConnectionList( list );

                    LogWrapper.i( "CCMSession Sending notification regarding config!" );
                    Intent notification = new Intent( "com.welletro.pocketcloudfree.services.jingleservice.presence" );
                    context.sendBroadcast( notification );
                }
                break;
            // Invalid auth also deletes the stored account, so auth stops at the empty-account
            // check until a new one is saved.
            case DWStatus_AUTH_INVALID:
                LogWrapper.d( "CCMSession invalid auth." );
                authenticated = false;
                CCMSession.signout( context );
                CCMSession.removeCCMCredential( context );
                break;
            case DWStatus_CALL_WAS_CANCELED:
                LogWrapper.d( "CCMSession previous request is processing, ignore this one!" );
                break;
            // Plain failure signs out but keeps the stored account, so a later getConfigList can
            // authenticate again.
            case DWStatus_FAIL:
                LogWrapper.d( "CCMSession get connection list fail" );
                authenticated = false;
                CCMSession.signout( context );
                break;
            default:
                LogWrapper.e( "CCMSession Failed to get list. state: " + state.toString() + ", reason: " + msg );
                authenticated = false;
                CCMSession.signout( context );
                CCMSession.removeCCMCredential( context );
                break;
            }
        }
    };

    /**
     * DO NOT USE THIS METHOD EXCEPT IN BIND/UNBIND CODE. This binds to the CCM
     * services setting up both listeners for both auth and sessions
     */
    public static synchronized void bindService( Service context ) {
        LogWrapper.d( "CCMSession bindService() authenticated:" + authenticated );
        // Context kept for the auth thread and both callbacks.
        mContext = context;
        dwAuth = DWAuth.getInstance( context );

        // Only refetches when already authenticated and no CCM connections are held.
        if( authenticated ) {
            LogWrapper.d( "CCMSession bindService() ccmConnection null:"
                    + ConnectionManager.getInstance( mContext ).getCCMConnections().isEmpty() );

            if( ConnectionManager.getInstance( mContext ).getCCMConnections().isEmpty() ) {
                getConfigList();
            }
        }
    }

    /**
     * DO NOT USE THIS METHOD EXCEPT IN BIND/UNBIND CODE
     */
    public static synchronized void unbindService() {
        LogWrapper.d( "CCMSession UnbindService() authenticated:" + authenticated + " isRequestPending:"
                + isRequestPending() );

        if( mContext != null ) {
            if( ConnectionManager.getInstance( mContext ) != null ) {
                // Unbinding drops all CCM connections and clears the pending flag so a later bind
                // can request again.
                ConnectionManager.getInstance( mContext ).deleteCCMConnections();
            }
        }
        setRequestPending( false );
        mContext = null;
        dwAuth = null;
    }

    /**
     * Method whether we are authenticated with WatchCard authentication agent
     */
    private static void doCCMAuth() {
        LogWrapper.d( "CCMSession doCCMAuth. " );
        // auth is static synchronized, so this thread waits until the caller releases the class
        // lock held in getConfigList.
        Thread ccmTask = new Thread( "CCMAuthTask" ) {
            @Override
            public void run() {
                // Reads mContext when the thread runs, not when it was created.
                auth( mContext );
            }
        };
        try {
            ccmTask.start();
        } catch( IllegalThreadStateException e ) {
            LogWrapper.e( "CCMSession Failed to start ccm auth task.", e );
        } catch( NullPointerException e ) {
            LogWrapper.e( "CCMSession Context is released before auth.", e );
        }

    }

    /**
     * Method whether we are authenticated with WatchCard authentication agent
     */
    private static final synchronized void auth( Context context ) {
        LogWrapper.d( "CCMSession auth() context null? " + ( context == null ) );
        if( context == null || dwAuth == null ) {
            return;
        }
        // Returns before setting the pending flag, so nothing is left pending.
        if( !NetworkStatusController.isConnected( context ) ) {
            return;
        }

        Settings settings = Settings.getInstance( context );

        String uname = settings.getString( Settings.Key.CCMEmail );
        String upass = settings.getString( Settings.Key.CCMPassword );

        String url = settings.getString( Settings.Key.CCMUrl );

        if( StringUtils.isEmpty( uname, upass ) ) {
            LogWrapper.d( "CCMSession No CCM user account." );
            return;
        }

        int result = DWStatusCode.DWStatus_FAIL.code;
        // Set before the request so a quick callback clearing it is not overwritten afterwards.
        setRequestPending( true );
        // allow setting our own url just in case it's needed
        if( StringUtils.isEmpty( url ) ) {
            result = dwAuth.authenticate( uname, upass, authcb );
        }
        else {
            result = dwAuth.authenticate( url, uname, upass, authcb );
        }

        // On any result other than INPROGRESS the pending flag stays set until a callback or
        // unbindService clears it.
        if( result != DWStatusCode.DWStatus_INPROGRESS.code ) {
            LogWrapper.e( "CCMSession Failed to authenticate, err: " + result );
        }
    }

    /** Gets the connection list from the desktop watch card service **/
    private static void getCCMList() {
        // Not synchronized itself; callers are getConfigList, which holds the class lock, and the
        // auth callback, which does not.
        if( dwAuth == null ) {
            return;
        }
        setRequestPending( true );

        int result = dwAuth.getPocketCloudConnectionList( sessioncb );
        LogWrapper.d( "CCMSession getCCMList result:" + result );
        LogWrapper.d( "CCMSession getCCMList() authenticated:" + authenticated );
        if( result != DWStatusCode.DWStatus_INPROGRESS.code ) {
            LogWrapper.e( "CCMSession Request CCM list failed, err code " + result );
        }
    }

    /**
     * Delete all CCM related information.
     */
    public static void clearSession() {

        // do not display removed CCM connections in the session list
        // required CCM connections will be discovered during next CCM
        // connection list obtained.
        authenticated = false;
        if( ConnectionManager.getInstance() != null ) {
            ConnectionManager.getInstance().setCCMConnectionList( null );
        }
    }

    /**
     * Method sign out of current DesktopWatchCard session.
     * 
     * @param context
     */
    public static void signout( Context context ) {
        LogWrapper.d( "CCMSession signout." );
        DWAuth.getInstance( context ).deauthenticateUser();
        CCMSession.clearSession();
        // Same broadcast as after a successful list, so receivers see the cleared list.
        Intent notification = new Intent( "com.welletro.pocketcloudfree.services.jingleservice.presence" );
        context.sendBroadcast( notification );
    }

    public static void removeCCMCredential( Context c ) {
        LogWrapper.d( "CCMSession removeCCMCredential." );
        // remove ccm account from Settings.
        Settings mSettings = Settings.getInstance( c );
        // The next auth finds no account and returns without a request.
        mSettings.clearCCMAuth();
    }
}
