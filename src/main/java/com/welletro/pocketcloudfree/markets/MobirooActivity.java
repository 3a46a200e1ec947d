/*
 * Makes sure a downloaded dex library is on the device and current, loads a class from it, shows
 * the splash view that class supplies, and then starts the main activity. onCreate checks the
 * stored file against a hash kept in shared preferences. If that check fails, or the last check is
 * over a week old, showDialog leads to onPrepareDialog, which starts a worker thread. The worker
 * asks the server about the file, may rewrite it, and records a new hash and check time. The
 * worker reports a LIBRARY_ code through the handler, which then loads the library or shows an
 * error screen. The loaded class is kept in a static field so the static helpers can call into it
 * from other activities.
 */
package com.welletro.pocketcloudfree.markets;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningTaskInfo;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welletro.pocketcloudfree.Conf;
import com.welletro.pocketcloudfree.SplashActivity;

import dalvik.system.DexClassLoader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;

public class MobirooActivity extends Activity {
    /**
     * Built once in onCreateDialog and reused; the handler writes each status code into it as its
     * progress value.
     */
    private ProgressDialog progressDialog;
    private ProgressThread progressThread;
    /**
     * Set to this in onCreate before any view or thread uses it; the worker thread and the click
     * listeners reach the activity through it.
     */
    private MobirooActivity instance;
    private static final int PROGRESS_DIALOG  = 0;

    /**
     * Passed as the third argument to the library's banner method.
     */
    private static final byte BANNER_TYPE = 2;
    
    /**
     * Codes the worker thread puts in msg.arg1; the handler tests each with its own if, so one
     * branch runs per message.
     */
    private static final int LIBRARY_CONNECTION = 0;
    private static final int LIBRARY_WRITEERROR = 1;
    private static final int LIBRARY_COMPLETE = 2;
    /**
     * True only when onCreate found a valid file whose last check is over a week old; a connection
     * failure then falls back to loading the existing file instead of showing the error screen.
     */
    private boolean periodicCheck;
    
    @SuppressWarnings("unchecked")
    private static final Class<?> MAIN_ACTIVITY = SplashActivity.class;
    private static final String LOG_TAG = "MobirooActivity";
    
    /**
     * Static so getBanner, MobirooOnOpen and MobirooOnClose can be called from other activities;
     * null until loadLib loads the class, and those helpers do nothing while it is null.
     */
    private static Class LIB_CLASS; //Stored off from loaded Dex
    
    private final String ERROR_NoConnection = "Could not connect to remote location, please check your connection and try again later.";
    private final String ERROR_FileWriteError = "Could not save required data to device.";
    /**
     * Written by the worker thread from the exception message and read on the UI thread when the
     * failure screen is built.
     */
    private String error_msg = ""; 
    
    private final String LIB_PACKAGE = "com.mobiroo.Mobiroo";
    private final String LIB_PREFTAG = "MobiLibHash";
    private final String LIB_NAME = "MobirooLibraries.apk";
    private final String LIB_URL = "https://library.vendor.example/appLibrary.aspx?";
    /**
     * 7 days × 24 h × 60 min × 60 s × 1000 ms = 604800000 ms.
     */
    private final long LIB_CHECK_PERIOD = 604800000; //One Week  
    /**
     * Set when the user continues past the splash; the lifecycle callbacks use it to skip the
     * close callback and to finish this activity on return.
     */
    private boolean launchingApp;
    
    /**
     * Created on the UI thread, so it may touch views; msg.arg1 carries one of the LIBRARY_ codes.
     */
    final Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            int total = msg.arg1;
            progressDialog.setProgress(total);
            if (total == LIBRARY_COMPLETE) {
                dismissDialog(PROGRESS_DIALOG);
                // The file is current or freshly written, so it is loaded here on the UI thread.
                loadLib();
            }
            if(total == LIBRARY_CONNECTION) {
                Log.e(LOG_TAG,"Library Connection Error");
                dismissDialog(PROGRESS_DIALOG);
                if(periodicCheck) {
                	loadLib();
                }  
                else  {
                	onLibraryFailure(ERROR_NoConnection, error_msg);	
                }
            }
            if(total == LIBRARY_WRITEERROR) {
                Log.e(LOG_TAG,"Library Write Error");
                dismissDialog(PROGRESS_DIALOG);
                onLibraryFailure(ERROR_FileWriteError, error_msg);
            }
        }
        
    };
    
    
    /**
     * The framework calls this only the first time PROGRESS_DIALOG is shown; later showDialog
     * calls reuse this dialog and go only through onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch(id) {
            case PROGRESS_DIALOG:
                progressDialog = new ProgressDialog(instance);
                progressDialog.setMessage("Loading...");
                return progressDialog;
            default:
                return null;
        }
    }
    
    /**
     * Runs on every showDialog(PROGRESS_DIALOG), so each show starts a new download thread; it
     * relies on progressDialog having been built in onCreateDialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        switch(id) {
            case PROGRESS_DIALOG:
                progressDialog.setProgress(0);
                progressThread = new ProgressThread(handler);
                progressThread.start();
        }
    }
    
    /**
     * Asks the server whether the stored library is current and replaces the file if the server
     * sends a new one. It then records a stamped hash and the check time, and reports a LIBRARY_
     * code through the handler.
     */
    private class ProgressThread extends Thread {
        Handler mHandler;
        ProgressThread(Handler h) {
            mHandler = h;
            this.setName("Progress");
        }
        
        public void run() {
            Message msg = mHandler.obtainMessage();
            byte[] readBuffer = null;
            HttpURLConnection httpCon = null;
            
            // Same path that verifyLibrary checks and loadLib passes to DexClassLoader.
            File libFile = new File(instance.getFilesDir().toString() + "/" + LIB_NAME);
            StringBuilder urlString = new StringBuilder(Conf.serviceUrl(LIB_URL));
            
            try {
                // The query becomes md5=<32 hex chars of the current file, or 0 when there is
                // none>&p=<package name>. This hash is of the plain file, unlike the stamped hash
                // kept in preferences.
                urlString.append("md5=");
                
                if(libFile.exists()) {
                    FileInputStream fis = new FileInputStream(libFile);
                    byte[] fis_buf = new byte[fis.available()];
                    fis.read(fis_buf);
                    fis.close();
                    urlString.append(MobirooActivity.md5(fis_buf));
                } else {
                    urlString.append(0);
                }
                
                urlString.append("&p=");
                urlString.append(instance.getPackageName());
                       
                
                URL downloadURL = new URL(urlString.toString());
                httpCon = (HttpURLConnection)downloadURL.openConnection();

                InputStream is = httpCon.getInputStream();
                ByteArrayOutputStream bos = new ByteArrayOutputStream(); 
                
                // The first four bytes of the response are a status text; any library body follows
                // them.
                byte[] errorBuff = new byte[4];
                is.read(errorBuff,0, 4);
                String errorCode = new String(errorBuff);

                // "0001" means the rest of the stream is the new library, read fully into memory
                // in 2048-byte chunks.
                if(errorCode.compareTo("0001") == 0) {
                    Log.e(LOG_TAG,"Writing to file");
                    byte[] buffer = new byte[2048];
                    int n = -1;

                    while ( (n = is.read(buffer, 0, buffer.length)) != -1) {
                        bos.write(buffer,0,n);
                    }
                    bos.flush();
                    readBuffer = bos.toByteArray();
                    is.close();
                    bos.close();
                }
                            
                // "0002" means the existing file is current, so completion is reported without
                // touching the file or the stored hash and time.
                if(errorCode.compareTo("0002") == 0) {
                    msg.arg1 = LIBRARY_COMPLETE;
                    mHandler.sendMessage(msg);
                    httpCon.disconnect();
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();

                error_msg = e.getMessage();
                msg.arg1 = LIBRARY_CONNECTION;
                mHandler.sendMessage(msg);
                return;
            } finally {
                if (httpCon != null) httpCon.disconnect();
            }
                               
            
            try {
                // Deleting and recreating the file makes the new bytes replace the old content
                // completely.
                if (libFile.exists())  libFile.delete();
                libFile.createNewFile();
                FileOutputStream f = new FileOutputStream(libFile);
                f.write(readBuffer);
                f.flush();
                f.close();
                
                long curTime = System.currentTimeMillis();
                // Stamps the in-memory copy, not the file: byte 0 becomes the low 8 bits of the
                // save time, so a time ending in 0x3C makes byte 0 equal 0x3C. verifyLibrary
                // repeats this with the stored time, so the hashes match only while both the file
                // and the stored time are unchanged.
                readBuffer[0] = (byte) (0xFF & curTime);
                
                String libHash = md5(readBuffer);

                // The hash and the check time share one preference file; the time key is the tag
                // plus "Time".
                SharedPreferences settings = getSharedPreferences(LIB_PREFTAG, MODE_PRIVATE);
                settings.edit().putString(LIB_PREFTAG, libHash).commit();              
                settings.edit().putLong(LIB_PREFTAG+"Time", curTime).commit(); 
            } catch (Exception e) {
                error_msg = e.getMessage();
                msg.arg1 = LIBRARY_WRITEERROR;
                mHandler.sendMessage(msg);
                e.printStackTrace();
                return;
            }
            
            msg.arg1 = LIBRARY_COMPLETE;
            mHandler.sendMessage(msg);
        }
    }
    
    /**
     * Swaps in a blank white page and shows the progress dialog, whose onPrepareDialog starts the
     * download thread.
     */
    private void getOnlineLib() {
        LinearLayout splashPage = new LinearLayout(instance);
        splashPage.setOrientation(LinearLayout.VERTICAL);
        splashPage.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
        splashPage.setBackgroundColor(Color.WHITE);
        
        Button button = new Button(instance);
        button.setText("Exit");
        button.setGravity(Gravity.CENTER);
        button.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    instance.finish();
                }
            });

        setContentView(splashPage);
        showDialog(PROGRESS_DIALOG);           
    }

    /**
     * True only if the file exists and a hash was stored. The file is then hashed with its first
     * byte replaced by the low byte of the stored check time, and that hash must equal the stored
     * one. Read errors give false.
     */
    private boolean verifyLibrary(){
        File test = new File(instance.getFilesDir().toString() + "/" + LIB_NAME);
        
        if(test.exists()) {
            SharedPreferences settings = getSharedPreferences(LIB_PREFTAG, MODE_PRIVATE);
            String libHash = settings.getString(LIB_PREFTAG, "None");
            if (libHash == "None") {
                return false;
            }
            
            try {
                FileInputStream fis = new FileInputStream(test);
                byte[] fis_buf = new byte[fis.available()];
                fis.read(fis_buf);
                fis.close();
                
                // A missing time falls back to now, which normally gives a different stamp byte
                // and so a mismatch.
                long curTime = settings.getLong(LIB_PREFTAG+"Time", System.currentTimeMillis());  
                fis_buf[0] = (byte) (0xFF & curTime);
                            
                String fileHash = md5(fis_buf);
                
                if(fileHash.compareTo(libHash) == 0) {
                    return true;
                }
            } catch (FileNotFoundException e) {
            } catch (IOException e) {
            }
        } 
        return false;
    }
    
    /**
     * Returns the MD5 of b as lowercase hex, two characters per byte, 32 in all; a digest byte
     * 0x0A gives "a", padded to "0a". Returns the empty string if MD5 is unavailable.
     */
    private static final String md5(final byte[] b) {
        String result = "";
        
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(b);
            byte messageDigest[] = md.digest();
            
            StringBuffer hexString = new StringBuffer();
            for (int i=0; i<messageDigest.length; i++) {
                String h = Integer.toHexString(0xFF & messageDigest[i]);
                while (h.length() < 2)
                    h = "0" + h;
                hexString.append(h);
            }
            result = hexString.toString();
                     
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return result;
    }
    
    /** 
     * Returns true if the main activity still has to be started: either our package has no
     * running task, or this activity is the only activity in its task.
     */
    private boolean needStartApp() {
        // Looks at up to 1024 tasks; the first whose base activity is in this package decides the
        // answer.
        ActivityManager am = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks   (1024);
        if (!tasks.isEmpty())
        {
            RunningTaskInfo task;
            String pkgName = getPackageName(); //Our package name
            for (int i = 0; i < tasks.size(); i++)
            {
                task = tasks.get(i);
                if (pkgName.equals(task.baseActivity.getPackageName()))
                {
                    if (task.numActivities == 1) //I'm at the root level
                        return true; //Ok to start the intent
                    else
                        return false; //We are currently running an activity in our stack
                }
            }
        }
        
        return true; //Task isn't even in list... we better start us
    }
        
    /**
     * Loads the downloaded file with DexClassLoader, writing optimized output to the app's files
     * directory with the system class loader as parent. It then calls the class's static
     * getMobirooSplash(Context), which must return the splash view at index 0 and a Button at
     * index 1. If the class fails to load, the failure screen is shown; if the call fails, the
     * error is only logged and the current view stays.
     */
    @SuppressWarnings("unchecked")
    private void loadLib(){

        //Issue DexClassLoader() to pull classes from downloaded library
        try {
            @SuppressWarnings("rawtypes")
            DexClassLoader cl = new DexClassLoader(
                                                   instance.getFilesDir().toString() + "/" + LIB_NAME,
                                                   instance.getFilesDir().toString(),
                                                   null,
                                                   ClassLoader.getSystemClassLoader()
                                                   );
            
        
			LIB_CLASS = cl.loadClass(LIB_PACKAGE);
        } catch (Exception e) {
        	Log.e(this.LOG_TAG,"Error reading MobirooLibraries File");
			onLibraryFailure(this.ERROR_FileWriteError, e.getMessage());
        	return;
        }
        
        //Gather instance of method getMobirooSplash in "com.mobiroo.Mobiroo"
        Method libMobirooSplash = null;
        View[] splashCollection;
        try {
        	libMobirooSplash = LIB_CLASS.getMethod("getMobirooSplash", new Class[] { Context.class });
        	splashCollection = (View[]) libMobirooSplash.invoke(null, new Object[]{instance});
        }catch (Exception e) {
        	Log.e(this.LOG_TAG,"Error Reading MobirooLibraries");
            return;
		}

		// Index 1 is cast to Button, so the library must supply a Button there.
		Button goToAppBtn = (Button) splashCollection[1];
		goToAppBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {                	
				setResult(RESULT_OK);  //Always set result OK
				launchingApp = true;
				
				if(needStartApp()) //Make sure we only start the new activity's intent once!
					instance.startActivity(new Intent(instance,MAIN_ACTIVITY));
				else
					instance.finish(); //Someone just clicked OK again, so just close our instance
			}
		});
		
		// The splash is shown only once the continue button is wired, and the library's open
		// callback runs after that.
		setContentView(splashCollection[0]); 
		MobirooOnOpen(this);  //Called after the splash view is set
		return;
    }
    
    /**
     * Returns the library's banner view built around ret, or ret itself when the class is not
     * loaded or the call fails. ret gets fill-parent layout params with weight 1 whenever the
     * class is loaded.
     */
    public static View getBanner (Activity parent, View ret) {
    	if (LIB_CLASS != null) {
	    	ret.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT, 1));
	    	
	        Method libMobirooSplash = null;
	        try {
	        	libMobirooSplash = LIB_CLASS.getMethod("getMobirooBanner", new Class[] { Context.class, View.class, Integer.TYPE});
	        	ret = (View) libMobirooSplash.invoke(null, new Object[]{parent, ret, BANNER_TYPE});
	        }catch (Exception e) {
	        	Log.e(LOG_TAG,"Error reading MobirooLibraries");
	        	e.printStackTrace();
	        }        	
    	}
        return ret;
    }
    
    /**
     * Calls a static library method by reflection with a null receiver and only logs any error;
     * MobirooOnClose below follows the same pattern.
     */
    public static void MobirooOnOpen (Activity parent) {
    	if (LIB_CLASS != null) {
	    	Method onOpen = null;
	    	Log.d(LOG_TAG, "Starting application...");
	        try {
	        	onOpen = LIB_CLASS.getMethod("MobirooOnOpen", new Class[] { Context.class });
	        	onOpen.invoke(null, new Object[]{parent});
	        } catch (Exception e) {
	        	Log.e(LOG_TAG,"Error reading MobirooLibraries");
	        	e.printStackTrace();
	        }
    	}
    }
    
    public static void MobirooOnClose (Activity parent) {
    	if (LIB_CLASS != null) {
    		Log.d(LOG_TAG, "Leaving application...");
	    	Method onOpen = null;
	        try {
	        	onOpen = LIB_CLASS.getMethod("MobirooOnClose", new Class[] { Context.class });
	        	onOpen.invoke(null, new Object[]{parent});
	        } catch (Exception e) {
	        	Log.e(LOG_TAG,"Error reading MobirooLibraries");
	        	e.printStackTrace();
	        }
    	}
    }
    
    /** On create of splash, check for a previous install of the lib. If it is missing or invalid, a download is forced; if it is valid, it is loaded, with a periodic online check once the check period has passed. */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        launchingApp = false;
        instance = this;
        
        LinearLayout splashPage = new LinearLayout(instance);
        splashPage.setOrientation(LinearLayout.VERTICAL);
        splashPage.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
        splashPage.setBackgroundColor(Color.WHITE);
        
        Button button = new Button(instance);
        button.setText("Exit");
        button.setGravity(Gravity.CENTER);
        button.setOnClickListener(new OnClickListener() {
        		public void onClick(View v) {
        			instance.setResult(RESULT_CANCELED);
        			instance.finish();
        		}
        });

        splashPage.addView(button);
        setContentView(splashPage);
        
        // A valid file is loaded at once unless its last check is over a week old; a failed check
        // always takes the download path with periodicCheck left false.
        if(verifyLibrary()) {
            long curTime = System.currentTimeMillis();
            
            SharedPreferences settings = getSharedPreferences(LIB_PREFTAG, MODE_PRIVATE);
            // With no stored time the difference is about 0, so no periodic check runs; a check 8
            // days ago gives 691200000, which is above the limit.
            long checkTime = settings.getLong(LIB_PREFTAG+"Time", System.currentTimeMillis());
            long difference = (curTime - checkTime);    
            
            Log.e(this.LOG_TAG,"TimeDifference = " + difference);
   
            if(difference > LIB_CHECK_PERIOD){
                Log.e(this.LOG_TAG,"Doing periodic check");
                periodicCheck = true;
                getOnlineLib();
            }
            else {
                Log.w(this.LOG_TAG,"All checks passed sucessfully");
                loadLib();
            }  
        } else {
        	Log.w(this.LOG_TAG,"Verification Failed, Forced Download");
        	getOnlineLib(); 
        }
    }
    
    /**
     * Returning after the user continued means the main activity was started, so the splash
     * closes; otherwise the library is told the app opened again.
     */
    @Override
    protected void onRestart() {
    	super.onRestart();
    	if (launchingApp) this.finish();
    	else MobirooOnOpen(this);
    }
    
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	if (!launchingApp) MobirooOnClose(this);
    }
    
    @Override
    protected void onUserLeaveHint() {
    	// Leaving through the home key also reports the close, so MobirooOnClose can be reached
    	// both here and from onDestroy.
    	super.onUserLeaveHint();
    	if (!launchingApp) MobirooOnClose(this);
    }
    
    /** Library failed report dialog **/
    private void onLibraryFailure(String response, String detailResponse) {
        
        // Replaces the whole content with an error screen. It holds a title, the short message, a
        // button that opens a send chooser with the short and detail messages, and an Exit button.
        LinearLayout layout = new LinearLayout(instance);
        layout.setHorizontalGravity(Gravity.CENTER);
        layout.setVerticalGravity(Gravity.TOP);
        layout.setOrientation(LinearLayout.VERTICAL);
        
        TextView title = new TextView(instance);
        title.setText("Initialization Error");
        title.setTextScaleX(1.25f);
        title.setGravity(Gravity.CENTER_HORIZONTAL);
        title.setPadding(10, 20, 10, 10);
        
        TextView tv = new TextView(instance);
        tv.setGravity(Gravity.CENTER_HORIZONTAL);
        tv.setText(response);
        tv.setPadding(10, 10, 10, 40);
                

        Button dlg_sendEmail = new Button(instance);
        dlg_sendEmail.setText(" Send Error Details ");
        dlg_sendEmail.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        // Measuring with 0, 0 (unspecified) gives the button's natural width, which the Exit
        // button copies so both buttons match.
        dlg_sendEmail.measure(0, 0);
                 
             
        Button dlg_OK = new Button(instance);
        dlg_OK.setText("Exit");
        dlg_OK.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        dlg_OK.setWidth(dlg_sendEmail.getMeasuredWidth());
        dlg_OK.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    instance.finish();
                }
            });
        
        
        final String responseCode = response;
        final String response_msg = detailResponse;
        dlg_sendEmail.setOnClickListener(new OnClickListener() {            	
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("plain/text");
                intent.putExtra(Intent.EXTRA_EMAIL, new String[] { "errors@vendor.example" });
                intent.putExtra(Intent.EXTRA_SUBJECT, "Initialization Error");
                intent.putExtra(Intent.EXTRA_TEXT, responseCode + "\n" + response_msg); 
                instance.startActivity(Intent.createChooser(intent, "Send error details..."));
            }
        });

        
        layout.addView(title);
        layout.addView(tv);
        layout.addView(dlg_sendEmail);
        layout.addView(dlg_OK);
        
        setContentView(layout);    
    }
}
