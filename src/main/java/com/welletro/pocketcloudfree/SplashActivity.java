/*
 * Runs the app's startup screen. It loads native libraries and draws an OpenGL splash. A worker
 * thread initializes the database, file system and connection managers. The code then decides,
 * from the build type and the launch intent, whether to read embedded session info, run a license
 * check, show the EULA, or go straight to the main screen. Startup steps hand control to each
 * other through Runnable fields such as resumePocketcloud, showProgress, unreachableServer, doAuth
 * and doLicensePrompt, and each of these returns early once the activity is finishing. Child
 * screens report back through onActivityResult request codes, and onDestroy unbinds services,
 * stops workers, and, when the last splash instance goes away, shuts down the shared managers and
 * unloads JNI.
 */
package com.welletro.pocketcloudfree;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;

import com.welletro.halo.DWAuth;
import com.welletro.pocketcloudfree.app.AndroidLicenseChecker;
import com.welletro.pocketcloudfree.asynctask.AndroidAdMobValidator;
import com.welletro.pocketcloudfree.autodiscovery.ConnectionReader;
import com.welletro.pocketcloudfree.connection.ConnectionManager;
import com.welletro.pocketcloudfree.connection.ConnectionUtils;
import com.welletro.pocketcloudfree.connection.SessionInfo;
import com.welletro.pocketcloudfree.dialogs.DialogConstants;
import com.welletro.pocketcloudfree.dialogs.ErrorDialog;
import com.welletro.pocketcloudfree.dialogs.LicenseDialog;
import com.welletro.pocketcloudfree.dialogs.NotValidServerDialog;
import com.welletro.pocketcloudfree.dialogs.SpinnerProgressDialog;
import com.welletro.pocketcloudfree.dialogs.StaticMessageDialog;
import com.welletro.pocketcloudfree.dialogs.UpgradeAppDialog;
import com.welletro.pocketcloudfree.filebrowser.phone.FileBrowserListActivity;
import com.welletro.pocketcloudfree.fileoperations.FileSystem;
import com.welletro.pocketcloudfree.fileoperations.queues.QueueManager;
import com.welletro.pocketcloudfree.helper.LogWrapper;
import com.welletro.pocketcloudfree.helper.SplashRenderer;
import com.welletro.pocketcloudfree.helper.ViewUtilities;
import com.welletro.pocketcloudfree.jingle.JingleWrapper;
import com.welletro.pocketcloudfree.licensing.AuthorizedActivity;
import com.welletro.pocketcloudfree.licensing.LicenseChecker;
import com.welletro.pocketcloudfree.licensing.LicenseUtils;
import com.welletro.pocketcloudfree.licensing.LicenseUtils.PCWSUri;
import com.welletro.pocketcloudfree.licensing.WyseLicenseChecker;
import com.welletro.pocketcloudfree.markets.MobirooActivity;
import com.welletro.pocketcloudfree.markets.VcastLicenseChecker;
import com.welletro.pocketcloudfree.persistence.DBManager;
import com.welletro.pocketcloudfree.services.AutoDiscovery;
import com.welletro.pocketcloudfree.services.LicenseCheckerService;
import com.welletro.pocketcloudfree.services.NetworkStatusController;
import com.welletro.pocketcloudfree.services.UpdateCheckerService;
import com.welletro.pocketcloudfree.utils.AppUtils;
import com.welletro.pocketcloudfree.utils.DeviceUtils;
import com.welletro.pocketcloudfree.utils.StringUtils;
import com.welletro.pocketcloudfree.utils.WizardUtils;
import com.welletro.pocketcloudfree.vnc.VncConstants;
import com.welletro.pocketcloudfree.xmpp.XmppMessages;

public class SplashActivity extends AuthorizedActivity implements DialogConstants {

    static {
        // Runs once when the class is first used, before any instance calls the native loadJNI and
        // unloadJNI declared at the bottom.
        System.loadLibrary(Conf.JNIGRAPHICS_STUBS);
        System.loadLibrary(Conf.WYSE_LIB);
        System.loadLibrary(VncConstants.LIBRARY_NAME);
    }

    private static final String TAG = "SplashActivity";
    
    /**
     * Static, so it counts live splash instances across the process. onCreate increments it and
     * onDestroy decrements it. Only the first instance caches JNI calls, and only the drop to zero
     * shuts down the shared managers.
     */
    public static int splashActivityCount = 0;
    private ConnectionReader reader;
    /**
     * Created in onCreate on the UI thread, so Runnables that worker threads post to it run on the
     * main thread, where dialogs may be shown.
     */
    private Handler handler;
    private GLSurfaceView glview;
    private LicenseChecker licenseTask = null;
    private WyseLicenseChecker wlc;

    /**
     * The last URI passed to checkDeveloperSettings. It is kept so that returning from the
     * development settings screen (request code 100) can rerun the same startup.
     */
    private PCWSUri mPCWSUri = null;

    /**
     * Set from bindService's return value and cleared before unbinding. It is read and written
     * only inside synchronized methods, so a background bind and the UI-thread free cannot
     * interleave on the same flag.
     */
    private boolean networkBound = false;
    private boolean jingleBound = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        LogWrapper.setLogEnablesFromPreferences(this);
        splashActivityCount++;

        // Example: if a second splash instance starts while the first is alive, the count rises to
        // 2 and JNI caching is skipped. A negative result from loadJNI is only logged, and startup
        // continues.
        if (splashActivityCount > 1) {
            LogWrapper.w("Ignored load jni -- already loaded.");
        } else if (loadJNI() < 0) {
            LogWrapper.e("Error caching JNI calls.");
        }

        // Remove title bar.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Window features must be requested before setContentView, which is why these calls come
        // before the layout call below.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.splash);

        // Setup OpenGL renderer.
        glview = new GLSurfaceView(this);
        // Asks for 8 bits each of red, green, blue and alpha, a 16-bit depth buffer and no
        // stencil. The alpha channel, the translucent format and the top Z-order together let the
        // renderer draw over the splash layout instead of hiding it.
        glview.setEGLConfigChooser(8, 8, 8, 8, 16, 0);
        glview.setRenderer(new SplashRenderer(this));
        glview.getHolder().setFormat(PixelFormat.TRANSLUCENT);
        glview.setZOrderOnTop(true);

        // Added on top of the inflated layout rather than replacing it, so the layout stays
        // underneath the GL surface.
        addContentView(glview, new LayoutParams(LayoutParams.FILL_PARENT,
            LayoutParams.FILL_PARENT));
        
        if (AppUtils.getPartnerType() == Partner.SOFTBANK) {
        	findViewById(R.id.wyse_logo).setVisibility(View.GONE);
        }
        
        ViewUtilities.detectUI(this);

        handler = new Handler();

        // Initialize the various managers
        Thread dbIniter = new Thread("DatabaseStartupWorker") {
            @Override
            public void run() {
                // These initializers run off the UI thread. The UI work that depends on them is
                // posted back to handler only after all of them have returned.
                DBManager.initialize(SplashActivity.this);
                FileSystem.initialize(SplashActivity.this);
                ConnectionManager.initialize(SplashActivity.this);
                XmppMessages.clear();
                QueueManager.getInstance().clear();
                final PCWSUri pcwsUri = LicenseUtils.parseIntent(getIntent());

                // A license is required for enterprise builds and for partner URIs. duplicate is
                // true when the URI's key matches the one LicenseUtils already holds.
                boolean reqLicense = AppUtils.isEnterprise() || pcwsUri.isPartner();
                boolean duplicate = LicenseUtils.isDuplicate(SplashActivity.this, pcwsUri.licenseKey());

                if (reqLicense && pcwsUri.containsLicense()) {
                    LogWrapper.d("License embedded in URI.");
                    // Example: an enterprise build opened from a non-partner URI that carries the
                    // key already stored counts as a duplicate, so the cached auth session is
                    // kept. A partner URI always clears the cache, and so does a new key.
                    if (pcwsUri.isPartner() || !duplicate) {
                        LogWrapper.w("Clearing cached auth-session.");
                        LicenseUtils.clear(SplashActivity.this);
                    } else {
                        LogWrapper.d("Ignoring new license key (duplicate).");
                    }
                }

                // Posting to handler moves the remaining checks onto the UI thread, which
                // showDialog and the dialogs opened from continueStartup require.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The activity may have finished while the worker was initializing.
                        // Without this check, startup would open dialogs and start services on a
                        // dying activity.
                        if (isFinishing()) {
                            LogWrapper.w("Ignoring startup - application exited.");
                            return;
                        }

                        if (pcwsUri.invalidUri()) {
                            showDialog(BAD_SERVER);
                            return;
                        }

                        // When the always-finish setting brings up the dialog, startup pauses
                        // here. It resumes from onActivityResult request code 100, using the URI
                        // saved in mPCWSUri.
                        if (checkDeveloperSettings(pcwsUri)) {
                            LogWrapper.i("need to remove always kill activities from settings...");
                            return;
                        }

                        continueStartup(pcwsUri);
                    }
                });
            }
        };

        // Maximum priority favours this startup worker over other threads while the splash
        // renders.
        dbIniter.setPriority(Thread.MAX_PRIORITY);
        dbIniter.start();

        boolean debugOn = false;
        LogWrapper.i("Was DEBUG_LOG set? " + ((getIntent().getFlags() & Intent.FLAG_DEBUG_LOG_RESOLUTION) != 0));
        // Example: if the intent was launched with FLAG_DEBUG_LOG_RESOLUTION, debugOn is true. A
        // separate thread then opens the developer settings selection screen after a 2.5 second
        // delay, independent of the normal startup path.
        debugOn = (getIntent().getFlags() &  Intent.FLAG_DEBUG_LOG_RESOLUTION) != 0;

        if (debugOn) {
            new Thread(new Runnable() {

                @Override
                public void run() {
                    try {
                        // An interrupt only cuts the wait short; the screen is still launched.
                        Thread.sleep(2500);
                    } catch (InterruptedException e) {
                    }

                    startActivity(new Intent(SplashActivity.this, DeveloperSettingsSelectionActivity.class));
                }

            }).start();
        }

    } // End onCreate.

    /**
     * The service is both started and bound, so it outlives the binding while staying reachable as
     * long as it is bound. This method is synchronized with freeNetworkService because it runs on
     * a worker thread while freeing happens on the UI thread.
     */
    private synchronized void setupNetworkService() {
        startService(new Intent(SplashActivity.this, NetworkStatusController.class));
        networkBound = bindService(new Intent(SplashActivity.this,
            NetworkStatusController.class), networkService, Context.BIND_AUTO_CREATE);
    }
    
    /**
     * Same pattern as setupNetworkService, guarding jingleBound instead of networkBound.
     */
    private synchronized void setupJingleService() {
        startService(new Intent(SplashActivity.this, AutoDiscovery.class));
        jingleBound = bindService(new Intent(SplashActivity.this, AutoDiscovery.class),
            jingleService, Context.BIND_AUTO_CREATE);
    }
    
    /**
     * Called on the UI thread once the intent has passed validation, either from the startup
     * worker's posted Runnable or after the development settings screen returns. It starts service
     * setup and the update check on their own threads, then picks a branch by build type. Each
     * branch ends in uiProceed, a license flow, or a ConnectionReader whose callbacks carry the
     * flow on.
     */
    public void continueStartup(final PCWSUri pcwsUri) {
        new Thread("setupNetworkServiceStarter") {
            @Override
            public void run() {
                // Each starter rechecks isFinishing, because the activity may exit before the
                // thread is scheduled.
                if (isFinishing()) return;
                setupNetworkService();
            }
        }.start();
        
        new Thread("setupJingleServiceStarter") {
            @Override
            public void run() {
                if (isFinishing()) return;
                setupJingleService();
            }
        }.start();

        // Initialize CCManager with APP ID and APP version.
        LogWrapper.e("Setting the APP_ID and APP_VERSION!");
        // The instance stored in ccManager is released by DWAuth.destroyInstance in freeResource.
        ccManager = DWAuth.getInstance(SplashActivity.this, "com.welletro.pocketcloudfull", "1.4.201");

        new Thread("UpdateCheckerServiceStarter") {
            @Override
            public void run() {
                if (isFinishing()) return;
                String token = LicenseUtils.getAuthToken(SplashActivity.this);

                // Only enterprise builds with a stored auth token start the update checker. In
                // every other case the thread exits without doing anything.
                if (!AppUtils.isEnterprise() || token == null) {
                    return;
                }

                LogWrapper.i("Running update checker service.");
                startService(new Intent(SplashActivity.this, UpdateCheckerService.class));
            }
        }.start();
        
        (new AndroidAdMobValidator(this)).execute((Void[]) null);

        // A full build with session info reads that info first and lets resumePocketcloud continue
        // into uiProceed. Without session info it goes through handleMarkets.
        if (AppUtils.isFull()) {
            if (pcwsUri.containsSessionInfo()) {
                LogWrapper.i("Session info embedded in URI.");
                reader = new ConnectionReader(this, pcwsUri, showProgress,
                    resumePocketcloud, unreachableServer);
                reader.start();
            } else {
                handleMarkets();
            }
        } else if (AppUtils.isEnterprise()) {

            String licenseKey = LicenseUtils.getLicenseKey(this);

            // An empty stored key sends the user to the EULA screen, whose result arrives in
            // onActivityResult under request code 5.
            if (StringUtils.isEmpty(licenseKey)) {
                LogWrapper.w("User must accept EULA agreement!");
                // Request code 5: EULA activity.
                startActivityForResult(new Intent(EULAActivity.class.getName()), 5);
            } else {
                LogWrapper.i("Enterprise application starting up.");
                startEnterprise();
            }
        } else if (AppUtils.isTest() || AppUtils.isFree()) {
            // Partner URIs put free and test builds through the enterprise license flow; other
        // session info is read as in the full build.
            if (pcwsUri.isPartner()) {
                LogWrapper.i("SplashActivity.continueStartup Starting PocketCLoud Free in limited enterprise mode.");
                startEnterprise();
            } else if (pcwsUri.containsSessionInfo()) {
                reader = new ConnectionReader(this, pcwsUri, showProgress, resumePocketcloud, unreachableServer);
                reader.start();
            } else {
                uiProceed();
            }
        } else {
            uiProceed();
        }
    }

    @SuppressLint("NewApi")
	private void handleMarkets() {
    	LogWrapper.v(TAG + ".handleMarkets in");
        
        // The market type is fixed, so only the default branch runs.
        switch (0) {
        case 1: // VCAST
            LogWrapper.i("Checking license against VCAST market.");
			// executeOnExecutor exists only from API 11. The thread pool executor lets the task
			// run alongside other AsyncTasks instead of waiting in the default serial queue.
			if (Build.VERSION.SDK_INT < 11) {
				(new VcastLicenseChecker(this, new Handler(), resumePocketcloud)).execute((Void[]) null);
            } else {
            	(new VcastLicenseChecker(this, new Handler(), resumePocketcloud)).
            		executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
            }
            break;

        case 2: // generic
            LogWrapper.w("No license check for generic market, proceeding to application.");
            uiProceed();
            break;

        case 3: // Cisco
            LogWrapper.w("No license check for Cisco market, proceeding to application.");
            uiProceed();
            break;

        case 4: // Mobiroo
            LogWrapper.i("Checking license with Mobiroo market.");
            // The result comes back under request code 241, which onActivityResult handles.
            startActivityForResult(new Intent(this, MobirooActivity.class), 241);
            break;

        default:
        	// File browser and test builds skip the license checker and proceed directly.
        	if (AppUtils.isFileBrowserProduct()) {
                uiProceed();
            } else if (AppUtils.isTest()) {
                uiProceed();
            } else {
                // The checker is given handler and resumePocketcloud, so it can continue startup
                // on the UI thread.
                AndroidLicenseChecker task = new AndroidLicenseChecker(this, handler, resumePocketcloud);
                LogWrapper.i("going to exec the license checker");
                if (Build.VERSION.SDK_INT < 11) {
                	task.execute((Void[]) null);
                } else {
                	task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
                }
                LogWrapper.i("exec'ed the license checker");
                break;
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        StringBuilder logmsg = new StringBuilder();
        logmsg.append(this.getClass().getName()).append(": requestCode=").append(requestCode);
        logmsg.append(", resultCode=").append(resultCode);
        LogWrapper.v(logmsg.toString());
        // This is checked before the request code. In the file browser product, result code 16
        // from any child screen therefore reopens the setup wizard under request code 1.
        if (AppUtils.isFileBrowserProduct() && resultCode == 16) {
            startActivityForResult(new Intent(WizardActivity.class.getName()), 1);
            return;
        }
        switch (requestCode) {
        case 8: // file picked for the caller
            // Request code 8 is used only by the pick-and-return launch. Result 9 passes the
            // picked data back to whoever started this activity and then ends it.
            if (resultCode == 9) {
                LogWrapper.e("Finishing with the intent");
                setResult(RESULT_OK, data);
                finish();
                return;
            }
            // Any other result is handled like the other child screens below.
            onActivityResult(1, resultCode, data);
            return;
        // Result code 6 means acceptance. Any other code, including the cancel result from a back
        // press, ends the app.
        case 5: // EULA activity
            if (resultCode == 6) {
                LogWrapper.i("User accepted EULA agreement, proceeding.");
                startEnterprise();
            } else {
                LogWrapper.w("User didn't accept the EULA, exiting application.");
                finish();
            }
            break;

        case 241:
            // Mobiroo closed: proceed only if the license check succeeded.
            if (resultCode == RESULT_OK) {
                uiProceed();
            } else {
                // Dialog 3000 has no case in onCreateDialog here, so it is built by the
                // superclass's onCreateDialog.
                showDialog(3000);
            }
            break;

        case 100: // returned from the development settings
            // Rechecks the system setting after the user returns. If the setting is still on,
            // checkDeveloperSettings shows the dialog again instead of continuing; if no URI was
            // saved, nothing happens.
            if (mPCWSUri != null && !checkDeveloperSettings(mPCWSUri)) {
                continueStartup(mPCWSUri);
            }
            break;
        default:
            // Result code 1 opens the main screen. Any other result finishes the splash; for
            // example, RESULT_CANCELED (0) and RESULT_OK (-1) both finish it.
            switch (resultCode) {
            case 1:
                LogWrapper.i("Setup complete, closing wizard and proceeding to main application.");
                if (AppUtils.isPocketCloudProduct()) {
                    // Tablets get the tablet connection screen and phones the connection list.
                    // Both report back under request code 1, so leaving either one reaches this
                    // switch again.
                    if (DeviceUtils.isTablet()) {
                        startActivityForResult(new Intent(TabletConnectionActivity.class.getName()), 1);
                    } else {
                        startActivityForResult(new Intent(ConnectionListActivity.class.getName()), 1);
                    }
                } else if (AppUtils.isFileBrowserProduct()) {
                    Uri data_uri = getIntent().getData();
                    Intent intent = new Intent(FileBrowserListActivity.class.getName());
                    // A VIEW intent with data opens the browser at that URI. A PICK intent asks
                    // for a file to return under request code 8. Anything else opens the plain
                    // browser.
                    if (getIntent().getAction().equals(Intent.ACTION_VIEW) && (data_uri != null)) {
                        intent.putExtra(Conf.PASTED_VALUE, data_uri.toString());
                        startActivityForResult(intent, 1);
                    } else if (getIntent().getAction().equals(Intent.ACTION_PICK)) {
                        LogWrapper.e("Action Pick");
                        intent.putExtra(Conf.PICK_AND_RETURN, true);
                        startActivityForResult(intent, 8);
                    } else {
                        startActivityForResult(intent, 1);
                    }
                }
                break;
            default:
                LogWrapper.i("Application exiting.");
                finish();
                break;
            }
            break;
        }
    }

    /**
     * Reparses the current intent, so after onNewIntent it sees the newest URI. When session info
     * is present, the ConnectionReader gets licenseTask as its continuation, so the license check
     * runs after the session details are read; otherwise the check starts at once.
     */
    private void startEnterprise() {
    	LogWrapper.v(TAG + ".startEnterprise in");
        PCWSUri uri = LicenseUtils.parseIntent(getIntent());
        licenseTask = new LicenseChecker(SplashActivity.this, uri, handler,
                                         doAuth, resumePocketcloud, doLicensePrompt);

        if (uri.containsSessionInfo()) {
            LogWrapper.i(TAG + ".startEnterprise URI had embedded session info, parsing details");
            reader = new ConnectionReader(this, uri, showProgress, licenseTask, unreachableServer);
            reader.start();
        } else {
            LogWrapper.i(TAG + ".startEnterprise Starting license service");
            // run() is called directly, so the check executes on the calling thread rather than on
            // a new one.
            licenseTask.run();
        }
    }

    private synchronized void freeJingleService() {
    	LogWrapper.d("freeJingleService jingleBound:" + jingleBound);
        // The flag is cleared before unbinding, so a repeated free skips unbindService. The
        // service is stopped either way, because setupJingleService also started it.
        if (jingleBound) {
            jingleBound = false;
            unbindService(jingleService);
        }

        stopService(new Intent(this, AutoDiscovery.class));

        // Signs out on every free, even when the service was never bound.
        JingleWrapper.getInstance().signout();
    }
    
    /**
     * Mirrors freeJingleService for the network status service, without the sign-out step.
     */
    private synchronized void freeNetworkService() {
    	LogWrapper.d("freeNetworkService networkBound:" + networkBound);
    	if (networkBound) {
			networkBound = false;
			unbindService(networkService);
		}
		
		stopService(new Intent(this, NetworkStatusController.class));
    }
    
    private void freeResource() {
        // Only a running reader is cancelled; passing true lets AsyncTask interrupt its worker
        // thread.
        if (reader != null && reader.getStatus() == AsyncTask.Status.RUNNING) {
            reader.cancel(true);
        }

        // Threads still working are interrupted rather than joined, so onDestroy does not block
        // waiting for them.
        if (wlc != null && wlc.isAlive()) {
            wlc.interrupt();
        }
        
        if (licenseTask != null && licenseTask.isAlive()) {
        	licenseTask.interrupt();
        }
        
        freeJingleService();
        freeNetworkService();
        
        DWAuth.destroyInstance();
    }
    
    @Override
    public void onDestroy() {

    	// Decremented before the shutdown check. Example: with one instance alive the count goes
    	// from 1 to 0, so the managers and JNI are torn down; with two alive it goes to 1, and
    	// they stay up for the other instance.
    	splashActivityCount--;

        LogWrapper.d("onDestroy splashActivityCount:" + splashActivityCount);
        
        freeResource();

        if (splashActivityCount <= 0) {
            // Shutdown runs on a worker thread so that onDestroy does not wait on it. JNI is
            // unloaded only after both managers have been shut down.
            new Thread(new Runnable() {

                @Override
                public void run() {
                    ConnectionManager.getInstance(SplashActivity.this).shutdown();
                    DBManager.getInstance(SplashActivity.this).shutdown();
                    unloadJNI();
                }

            }).start();
        }

        super.onDestroy();
    }

    private void launchNormal() {
        // Starts the entry screen chosen by WizardUtils. It is used when there is no session info
        // and after the upgrade dialog is dismissed.
        WizardUtils.launchActivity(this);
    }

    /**
     * The point where the startup paths converge. It runs on its own thread, so the upsell dialog
     * is posted back to the UI thread.
     */
    private void uiProceed() {
    	LogWrapper.v(TAG + ".uiProceed in");
        new Thread("ScreenSetter") {
            public void run() {
                if (isFinishing()) {
                    LogWrapper.w("Ignoring launch due to app exit.");
                    return;
                }

                // Screen dimensions are cached before any next screen starts.
                ViewUtilities.cacheScreenDimensions(SplashActivity.this);

                // With no reader, or a reader that found no session info, the normal entry screen
                // opens. Otherwise the session is started if ConnectionUtils supports it, and an
                // upgrade offer is shown if it does not.
                if (reader == null || reader.getInfo() == null) {
                    LogWrapper.i(TAG + ".uiProceed Starting into session list.");
                    launchNormal();
                } else {

                    SessionInfo sessionInfo = reader.getInfo();
                    LogWrapper.v(TAG + ".uiProceed sessionInfo=" + sessionInfo.toStringMin());

                    if (ConnectionUtils.supported(reader.getInfo())) {

                        LogWrapper.i(TAG + ".uiProceed Starting into remote session...");

                        Intent session = ConnectionUtils.getIntent(reader.getInfo(), false);

                        // Request code 1 routes the session's result through the default branch of
                        // onActivityResult.
                        startActivityForResult(session, 1);
                    } else {
                        LogWrapper.w(TAG + ".uiProceed Some feature/file was not supported");
                        upsell();
                    }
                }
            }
        }.start();
    }

    private void upsell() {
    	LogWrapper.v(TAG + ".upsell in");
        // Posted because uiProceed calls this from a worker thread. Dialog 11 is built by the
        // superclass, and onPrepareDialog makes its dismissal fall through to launchNormal.
        getHandler().post(new Runnable() {

            @Override
            public void run() {
                if (isFinishing()) {
                    return;
                }

                // Dialog 11: upgrade offer.
                showDialog(11);
            }

        });
    }

    
    /**
     * How do we have two actions going on here?  What if they
     * both start auth?  What if one starts session?
     */
    @Override
    protected void onNewIntent(Intent intent) {
        LogWrapper.w("New intent detected in splash activity.");
        // Replacing the stored intent matters because unreachableServer, startEnterprise and the
        // dialogs' prepare calls all read getIntent() later.
        setIntent(intent);

        // Test to see if this intent contains a request to auto-start a session.
        PCWSUri pcwsUri = LicenseUtils.parseIntent(getIntent());

        // Only session info triggers work here. The new reader replaces the field, so freeResource
        // and uiProceed see only the latest one.
        if (pcwsUri.containsSessionInfo()) {
            LogWrapper.i("Session info embedded in URI.");
            reader = new ConnectionReader(this, pcwsUri, showProgress, resumePocketcloud, unreachableServer);
            reader.start();
        }

        else {
            LogWrapper.w("Unknown intent data!");
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // GLSurfaceView's render thread must follow the activity's pause and resume so that it
        // releases and recreates its EGL context.
        glview.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        glview.onPause();
    }

    /**
     * The binder is not kept; these connections only log.
     */
    private ServiceConnection networkService = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder rawBinder) {
            // This is called when the connection with the service has been
            // established.
            LogWrapper.i("The network service is connected.");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // This is called when the connection with the service has been
            // unexpectedly disconnected, that is, its process crashed.
            LogWrapper.i("The network service is disconnected.");
        }
    };

    private ServiceConnection jingleService = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder rawBinder) {
            // This is called when the connection with the service has been
            // established.
            LogWrapper.i("The jingle service is connected.");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // This is called when the connection with the service has been
            // unexpectedly disconnected, that is, its process crashed.
            LogWrapper.i("The jingle service is disconnected.");
        }
    };

    private final Runnable unreachableServer = new Runnable() {
        @Override
        public void run() {
            if (isFinishing()) {
                return;
            }

            dismissDialogSafely(FETCH_URL_DIALOG);
            // A local file that could not be read is a bad file; anything fetched is a bad server.
            showDialog(LicenseUtils.parseIntent(getIntent()).uri().toString().startsWith("file") ? BAD_FILE : BAD_SERVER);
        }
    };

    /**
     * Shown while a reader fetches. Later callbacks dismiss FETCH_URL_DIALOG through
     * dismissDialogSafely, which tolerates the dialog never having been shown.
     */
    private final Runnable showProgress = new Runnable() {
        @Override
        public void run() {
            if (isFinishing()) {
                return;
            }

            showDialog(FETCH_URL_DIALOG);
        }
    };

    /**
     * Passed to both LicenseChecker and the wlc thread. The dialog it opens is wired to doAuth and
     * closePocketcloud, so entering a license retries authorization and cancelling ends the app.
     */
    private final Runnable doLicensePrompt = new Runnable() {
        @Override
        public void run() {
            if (isFinishing()) {
                return;
            }

            dismissDialogSafely(FETCH_URL_DIALOG);
            showDialog(LICENSE_DIALOG);
        }
    };

    private Runnable closePocketcloud = new Runnable() {
        @Override
        public void run() {
            if (isFinishing()) {
                LogWrapper.d("Ignoring close - application exiting.");
                return;
            }

            finish();
        }
    };

    /**
     * Starts a fresh wlc thread on each call. That thread gets resumePocketcloud and
     * doLicensePrompt, so a failed attempt can loop back through the license dialog.
     */
    private Runnable doAuth = new Runnable() {
        public void run() {
            if (isFinishing()) {
                LogWrapper.d("Ignoring auth - application exiting.");
                return;
            }
            dismissDialogSafely(FETCH_URL_DIALOG);
            showDialog(LICENSE_PROGRESS);

            LogWrapper.w("Need to retreive token from server.");

            wlc = new WyseLicenseChecker(SplashActivity.this, handler,
                resumePocketcloud, doLicensePrompt);
            wlc.start();
        }
    };

    /**
     * The shared continuation after a successful read or license check. Enterprise builds also
     * start the license checker service before uiProceed.
     */
    private Runnable resumePocketcloud = new Runnable() {
        public void run() {
            if (isFinishing()) {
                LogWrapper.d("Ignoring resume - application exiting.");
                return;
            }

            dismissDialogSafely(FETCH_URL_DIALOG);

            LogWrapper.i("Resuming service initialization.");
            
            if (AppUtils.isEnterprise()) {
                Intent licenseService = new Intent(SplashActivity.this, LicenseCheckerService.class);
                startService(licenseService);
            }
            uiProceed();
            }
        };

    /**
     * Returns true only when the always-finish-activities setting equals 1 and the API level is 14
     * or higher; in that case a dialog is shown and the caller must stop. A missing setting reads
     * as 0 and returns false, as does any API level below 14, so startup continues.
     */
    public boolean checkDeveloperSettings(final PCWSUri pcwsUri) {
        boolean result = true;

        // A null URI leaves the previously saved one in place.
        if (pcwsUri != null) {
            mPCWSUri = pcwsUri;
        }

        int value = Settings.System.getInt(getContentResolver(),
            Settings.System.ALWAYS_FINISH_ACTIVITIES, 0);

        LogWrapper.i("developer options was set to " + value);
        if (value == 1) {
            if (Build.VERSION.SDK_INT >= 14) {
                showDialog(DEVELOPMENT_SETTINGS_DIALOG);
            } else {
                LogWrapper.e("android.provider.Settings.System.ALWAYS_FINISH_ACTIVITIES set, but no UI exists in this version of Android");
                result = false;
            }
        } else {
            result = false;
        }

        return result;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        // onCreateDialog runs once per id and the dialog is reused afterwards, so content that
        // depends on the intent is applied in onPrepareDialog.
        switch (id) {
        case BAD_FILE:
            StaticMessageDialog badFileDialog = new StaticMessageDialog(this,
                R.string.file_alert, R.string.unsuporrtedfile);
            badFileDialog.setOnDismissListener(closeOnDismiss);
            badFileDialog.setButton(DialogInterface.BUTTON_POSITIVE, getResources()
                .getText(R.string.ok), closeOnCancel);

            dialog = badFileDialog;
            break;

        case ALREADY_HAVE_RUNNING_SESSION:
            StaticMessageDialog sessionRunning = new StaticMessageDialog(this,
                R.string.warning,R.string.already_have_session_running);
            sessionRunning.setOnDismissListener(closeOnDismiss);
            sessionRunning.setButton(DialogInterface.BUTTON_POSITIVE, getResources()
                .getText(R.string.ok), closeOnCancel);

            dialog = sessionRunning;
            break;

        case LICENSE_DIALOG:
            dialog = new LicenseDialog(this, handler, doAuth, closePocketcloud);
            break;
            
        case FETCH_URL_DIALOG:
            dialog = new SpinnerProgressDialog(this, R.string.fetching_address_title,
                handler, closePocketcloud);
            break;

        case LICENSE_PROGRESS:
            ProgressDialog pdialog = new ProgressDialog(this);
            dialog = pdialog;
            pdialog.setMessage(getResources().getText(R.string.licensing));
            pdialog.setIndeterminate(true);
            // The back key can cancel this dialog but a touch outside cannot; dismissal invokes
            // closeOnDismiss.
            pdialog.setCancelable(true);
            pdialog.setCanceledOnTouchOutside(false);
            pdialog.setOnDismissListener(closeOnDismiss);
            break;
            
        case 1042: // out of memory
            dialog = new ErrorDialog(this, R.string.out_of_memory_error_t, R.string.out_of_memory_error);
            break;

        case BAD_SERVER:
            dialog = new NotValidServerDialog(this, closeOnCancel);
            break;

        case DEVELOPMENT_SETTINGS_DIALOG:
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.developer_settings_detected)
                                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // User clicked OK button
                        try {
                            // The result arrives as request code 100, where the setting is checked
                            // again before startup resumes.
                            startActivityForResult(new Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS), 100);
                        } catch (ActivityNotFoundException e) {
                            LogWrapper.e("android.provider.Settings.System.ALWAYS_FINISH_ACTIVITIES set, but no UI exists in this version of Android");
                        }
                    }}).create();
            // Not cancelable, so the user can continue only through the settings screen.
            builder.setCancelable(false);
            dialog = builder.show();
            break;
            
        // Pressing OK finishes this activity.
        case 10: // partner not authenticated
        	AlertDialog.Builder builderAuth = new AlertDialog.Builder(this);
			builderAuth.setIcon(AppUtils.getIcon());
			builderAuth.setTitle(R.string.connection_failed);
			builderAuth.setMessage(R.string.partner_username_required);
			final Context activity = this;
			builderAuth.setPositiveButton(R.string.ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							((Activity) activity).finish();
						}
					});
			dialog = builderAuth.create();
            break;

        default:
            dialog = super.onCreateDialog(id);
            break;
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs before every showing, so these dialogs read the current intent even when they are
        // reused after onNewIntent.
        switch (id) {
        case BAD_SERVER:
            ((NotValidServerDialog) dialog).prepare(getIntent());
            break;
        case LICENSE_DIALOG:
            ((LicenseDialog) dialog).prepare(getIntent());
            break;
        case FETCH_URL_DIALOG:
            ((SpinnerProgressDialog) dialog).prepare(getIntent());
            break;
        // The upgrade dialog is created by the superclass. However it is dismissed, the normal
        // entry screen then opens.
        case 11: // upgrade offer
            ((UpgradeAppDialog) dialog).setOnDismissListener(new DialogInterface.OnDismissListener() {

                @Override
                public void onDismiss(DialogInterface dialog) {
                    launchNormal();
                }
            });
            break;
        default:
            break;

        }
    }

    private void dismissDialogSafely(int id) {
        try {
            // dismissDialog throws IllegalArgumentException for an id that was never shown, which
            // happens when a callback runs without the progress dialog having appeared. The
            // exception is logged and ignored.
            dismissDialog(id);
        } catch (Exception e) {
            LogWrapper.w(this.getClass().getName() + " failed to dismiss dialog (" + id + ").");
        }
    }

    /**
     * Ids passed to showDialog and matched in onCreateDialog and onPrepareDialog. Other ids, such
     * as 10, 11, 1042 and 3000, are written as plain numbers in the code.
     */
    private static final int BAD_FILE = 0;
    private static final int ALREADY_HAVE_RUNNING_SESSION = 1;
    private static final int LICENSE_DIALOG = 2;
    private static final int LICENSE_PROGRESS = 3;
    private static final int BAD_SERVER = 4;
    private static final int FETCH_URL_DIALOG = 5;
    private static final int DEVELOPMENT_SETTINGS_DIALOG = 6;

    /**
     * Implemented by the native libraries loaded in the static block. A negative return from
     * loadJNI means the calls could not be cached, as checked in onCreate.
     */
    public native int loadJNI();
    public native void unloadJNI();
}
