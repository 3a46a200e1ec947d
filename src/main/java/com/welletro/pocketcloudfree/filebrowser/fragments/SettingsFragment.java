/*
 * Builds the settings screen for a signed-in user: the account email, the app version, cloud
 * storage usage and premium expiry, plus sign-out and premium buttons. onAttach seeds the static
 * usage text, onCreateView inflates the layout and creates the Handler, onActivityCreated wires
 * the buttons, and onResume starts background refreshes. Worker threads fetch data over HTTP and
 * post every view change back through that one Handler, so onCreateView must run before
 * redecorate, updateStorage or logout. Partner builds hide all storage and premium views and skip
 * the network refreshes.
 */
package com.welletro.pocketcloudfree.filebrowser.fragments;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.SupportActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.welletro.pocketcloudfree.R;
import com.welletro.pocketcloudfree.accounts.AccountInfo;
import com.welletro.pocketcloudfree.accounts.DynamicHost;
import com.welletro.pocketcloudfree.accounts.HttpUtil;
import com.welletro.pocketcloudfree.accounts.XAuthHeader;
import com.welletro.pocketcloudfree.dialogs.DialogConstants;
import com.welletro.pocketcloudfree.filebrowser.phone.FileBrowserSettingsActivity;
import com.welletro.pocketcloudfree.helper.LogWrapper;
import com.welletro.pocketcloudfree.jingle.JingleWrapper;
import com.welletro.pocketcloudfree.settings.Settings;
import com.welletro.pocketcloudfree.utils.AppUtils;

import java.io.IOException;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingsFragment extends ParentFragment implements DialogConstants {

	/**
	 * Host activity cast in onAttach; updateStorage uses it to switch the title-bar indeterminate
	 * progress on and off.
	 */
	private FragmentActivity parent;
    private TextView uname;
    private Button loginBtn;
    private Button goPremiumBtn;
    /**
     * Set in onAttach and cleared in onDetach; updateStorage and getStringSafely check it before
     * touching resources or the UI.
     */
    boolean isAttached;
    /**
     * Counts attached instances across all fragments of this class and is used only in log
     * messages.
     */
    private static int attachCount=0;
    private View main;
    private TextView storage;
    private TextView expire;
    /**
     * These are static, so every instance shares them; usage keeps the last computed storage text,
     * and a failed fetch leaves the previous value in place.
     */
    static String username;
    private AccountInfo userInfo;
    static String usage;
    static String usageUnavailable;
    static String usageUrl;
    private ProgressBar bar;
    private static final String CLOUDBIN_USAGE_URL = "/api/1/cloudbin_usage";
    protected static final int RESULT_ERROR = 2;

    /**
     * Created in onCreateView on the main thread, so runnables posted from worker threads run
     * there in the order they were posted.
     */
    private Handler handler;
    
    /**
     * Signs out: the logout runs on its own thread while the activity is given result 16 and
     * finished at once, without waiting for the thread.
     */
    private View.OnClickListener loginListener = new View.OnClickListener() {
        public void onClick(View v) {
            new Thread("SettingsLogoutThread") {

                public void run() {
                    logout();
                }
            }.start();
            getSafeActivity().setResult(16);
            getSafeActivity().finish();
        }
    };
    /**
     * The cast requires the host to be a FileBrowserSettingsActivity; any other host throws
     * ClassCastException on click.
     */
    private View.OnClickListener goPremiumListener = new View.OnClickListener() {
        public void onClick(View v) {
            ((FileBrowserSettingsActivity)getSafeActivity()).showPremium();
        }
    };

    @Override
    public void onAttach(SupportActivity activity) {
    	super.onAttach(activity);
    	isAttached=true;
        parent = (FragmentActivity)activity;
    	LogWrapper.i("SettingsFragment parent " + parent);
        // Resets the shared usage text to the unavailable message so a failed fetch shows that
        // instead of a stale value; getString needs the fragment attached, which it is here.
        usageUnavailable = usage = getString(R.string.err_bin_size_unavailable);
        usageUrl = CLOUDBIN_USAGE_URL;
        attachCount += 1;
        LogWrapper.i(this + " settings fragment attached " + attachCount);
    }

    @Override
    public void onDetach() {
    	super.onDetach();
    	isAttached=false;
        attachCount -= 1;
        LogWrapper.i(this + " settings fragment detached " + attachCount);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.phone_filebrowser_settings, null);

        uname = (TextView) view.findViewById(R.id.google_username_box);
        loginBtn = (Button) view.findViewById(R.id.jingle_dologin_btn);
        goPremiumBtn = (Button) view.findViewById(R.id.go_premium_btn);
        bar = (ProgressBar)view.findViewById(R.id.cloudbin_bar);
        
        // Set version
        TextView versionField = (TextView) view.findViewById(R.id.version_info);
        // Appends a space and the installed versionName; if the package lookup fails the error
        // string is appended with no space.
        String info = getResources().getString(R.string.version);
        try {
            info += " " + getSafeActivity().getPackageManager().getPackageInfo(getSafeActivity()
                    .getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e1) {
            String un = getResources().getString(R.string.error);
            info += un;
        }
        versionField.setText(info);
        
        // Must be assigned before the UserGetter thread starts and before redecorate, since both
        // post through it.
        handler = new Handler();
        
        new Thread("UserGetter") {
        	@Override
			public void run() {
                // Reads the stored email off the main thread, then posts the TextView update back
                // through the handler.
                username = Settings.getInstance(getActivity()).getString(Settings.Key.GoogleEmail);
                try {
                	handler.post(new Runnable() {
                		@Override
						public void run() {
                            uname.setText(username);
                			
                		}
                	});
                	
                } catch (Exception e) {
                    LogWrapper.exception(e);
                }
        	}
        }.start();

        loginBtn.setText(R.string.sign_out);

        main = view;
        // Only non-partner builds show usage and premium details; partner builds hide those views
        // and the progress bar instead.
        if (! AppUtils.isPartner()) {
            redecorate();
        } else {
            main.findViewById(R.id.cloudbin_usage_stats).setVisibility(View.GONE);
            main.findViewById(R.id.premium_expiration_label).setVisibility(View.GONE);
            main.findViewById(R.id.premium_expiration_date).setVisibility(View.GONE);
            main.findViewById(R.id.go_premium_btn).setVisibility(View.GONE);
            main.findViewById(R.id.cloudbin_storage_label).setVisibility(View.GONE);
            bar.setVisibility(View.GONE);
        }
        return view;
	}

    /**
     * Re-reads the stored AccountInfo and sets the premium views; the work is posted to the
     * handler so it is safe to call from worker threads. It also assigns storage, which
     * updateStorage's later-posted runnables rely on.
     */
    public void redecorate() {
        LogWrapper.i(this + " is redecorating itself");
        handler.post(new Runnable() {
        	@Override
            public void run() {
                userInfo = AccountInfo.retrieve();
                storage = (TextView) main.findViewById(R.id.cloudbin_usage_stats);
                expire = (TextView) main.findViewById(R.id.premium_expiration_date);
                if (! AppUtils.isSubscribed()) {
                    TextView expireLabel = (TextView) main.findViewById(R.id.premium_expiration_label);
                    expireLabel.setVisibility(View.GONE);
                    expire.setVisibility(View.GONE);
                    goPremiumBtn.setText(R.string.go_premium);
                } else {
                    // subscriptionEndDate is taken as milliseconds since the epoch and formatted
                    // in the default locale's date style.
                    String expireDate = DateFormat.getDateInstance().format(new Date(userInfo.subscriptionEndDate));
                    TextView expireLabel = (TextView) main.findViewById(R.id.premium_expiration_label);
                    expireLabel.setVisibility(View.VISIBLE);
                    expire.setVisibility(View.VISIBLE);
                    expire.setText(expireDate);
                    goPremiumBtn.setText(R.string.extend_premium);
                }
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState){
        super.onActivityCreated(savedInstanceState);
        loginBtn.setOnClickListener(loginListener);
        // The premium button has no listener in partner builds, matching its hidden state.
        if (! AppUtils.isPartner()) {
            goPremiumBtn.setOnClickListener(goPremiumListener);
        }
    }

    public void onResume()
    {
        super.onResume();
        // Each resume refreshes storage and starts a thread that fetches user info; redecorate
        // runs once right away with the stored info and again after the fetch.
        if (! AppUtils.isPartner()) {
            updateStorage();
            new Thread("UserInfoUpdater") {
                public void run() {
                    updateUserInfo();
                    redecorate();
                }
            }.start();
        }
    }
    
	public void onPause()
    {
        super.onPause();
    }
    
    /**
     * Runs on the logout thread: dismisses the progress dialog, signs out, then clears the shown
     * email on the main thread.
     */
    private void logout() {
        setEnabled(true);
		JingleWrapper.getInstance().logoutJingle(getSafeActivity());
        handler.post(new Runnable() {
        	@Override
            public void run() {
                uname.setText("");
                loginBtn.setText(R.string.sign_out);
        	}
        });
    }

    @SuppressWarnings("null")
	private void updateStorage() {

        // Returns without fetching when detached, so parent and storage are only touched while
        // attached.
        if (isAttached) {
	    	handler.post(new Runnable() {
	    		@Override
	        	public void run() {
	                parent.setProgressBarIndeterminateVisibility(true);
	                storage.setText(R.string.calculating_bin_size);
	    		}
	        });
    	} else { 
    		return;
    	}

        new Thread(new Runnable() {
            public void run() {
                XAuthHeader header;

                try {
                    // Falls back to a new header built from the activity if none can be retrieved;
                    // an expired header is freshened before use.
                    header = XAuthHeader.retrieve();
                } catch (Exception e) {
                    header = new XAuthHeader(getActivity());
                }
                
    	    	if (header.isExpired()) {
    	    		LogWrapper.i("header needs freshening");
    	    		header.freshen();
    	    	}

                LogWrapper.i(SettingsFragment.this + " is updatingStorage");

                try {
                	// The base comes from the url field of the JSON string returned by
                	// DynamicHost.getXacto(); usageUrl is appended as a path.
                	String urlBase = new JSONObject(DynamicHost.getXacto()).optString("url");
                    // /api/1/cloudbin_usage
                	if (usageUrl == "" || usageUrl == null) {
                		return;
                	}
                	HttpUtil http = new HttpUtil(urlBase + usageUrl);
                    http.setHeader(header.params);
                    
                    // The GET response must be a JSON object; totalSize and usedSize read as 0
                    // when missing.
                    JSONObject jso = new JSONObject(http.get());

                                {
                                    long totalSize = jso.optLong("totalSize");
                                    long usedSize = jso.optLong("usedSize");
                                    
                                    // For example, usedSize 250 and totalSize 1000 give 25.0;
                                    // values past either end are clamped to 0..100, and a positive
                                    // usedSize over a zero total gives infinity, clamped to 100.
                                    double perCent = (double) usedSize / (double)totalSize * 100;

                                    if (perCent > 100) {
                                        perCent = 100;
                                    } else if (perCent < 0) {
                                        perCent = 0;
                                    }

                                    // Keeps up to two decimals with no trailing zeros: 25.0 gives
                                    // "25" and 33.333 gives "33.33".
                                    DecimalFormat fmt = new DecimalFormat("###.##");
                                    String perCentStr = fmt.format(perCent);
                                    //Set up progress bar
                                    bar.setProgress((int) perCent);
                                    
                                	// Decides the unit base from the total's last nine digits:
                                	// only a total ending in nine zeros is treated as decimal and
                                	// shown with 1000-based units.
                                	String tmp = Long.toString(totalSize);
                                                                        
                                    int len = tmp.length();
                                    boolean metric = true;
                                    int start = len - 9;
                                    // Totals with fewer than nine digits keep metric true and are
                                    // shown with 1024-based units.
                                    if (start < 0) {
                                    	metric = true;
                                    } else {
                                    	len = tmp.length();
                                    	tmp = tmp.substring(len - 9, len);
                                    	
                                    	// a total ending in nine zeros is a decimal (1000-based) size
                                    	int c = 0;
                                    	for (int i = 0; i < 9; i++) {
                                    		if (tmp.charAt(i) == '0') {
                                    			c++;
                                    		}
                                    	}
                                    	if (c == 9) {
                                    		metric = false;
                                    	}
                                    }
                                    
                                    // metric is inverted for byteInfo's si flag: 5000000000 ends
                                    // in nine zeros and gives "5.0 GB" base 1000, while 5368709120
                                    // does not and gives "5.0 GB" base 1024.
                                    usage = perCentStr + "% / " + byteInfo(totalSize, !metric);
                                }
                 
                } catch (JSONException e) {
                    LogWrapper.exception(e);
                } catch (IOException e) {
                    LogWrapper.exception(e);
                } catch (IllegalStateException e) {
                	LogWrapper.i("you exited the app right after starting it, didn't you?");
                } catch (Exception e) {
                	LogWrapper.i("some other exception");
                	LogWrapper.exception(e);
                }
                
                // Runs after success and after any caught failure, so the text always updates and
                // the indeterminate progress is always switched off.
                handler.post(new Runnable() {
                	@Override
    	            public void run() {
                        storage.setText(usage);
                        parent.setProgressBarIndeterminateVisibility(false);
                	}
                });
            }
        }, "StorageUpdater").start();
    }
    /**
     * Formats a number of bytes like:
     * 512 B
     * 3.1 GB
     */
    private String byteInfo(long bytes, boolean si) {
        // Picks the largest power of the unit that fits: 3100000000 with si gives exp =
        // floor(log(3.1e9) / log(1000)) = 3, prefix G, and 3.1e9 / 1e9 prints "3.1 GB"; values
        // below the unit print plain bytes.
        int unit = si ? 1000 : 1024;
        if (bytes < unit) return bytes + " B";
        int exp = (int) (Math.log(bytes) / Math.log(unit));
        // exp is at least 1 here because bytes is at least the unit, and a long never exceeds exp
        // 6, so the index stays within the six prefixes.
        String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp-1) + "";
        return String.format("%.1f %sB", bytes / Math.pow(unit, exp), pre);
    }

    public void setEnabled(boolean enable) {
        // Only a true argument has an effect; it dismisses dialog 2000, and false does nothing.
        if (enable) {
            dismissDialogSafely(2000);
        }
    }

    /**
     * Dismisses and removes the dialog, logging a warning instead of throwing if the activity has
     * no such dialog or is unavailable.
     */
    private void dismissDialogSafely(int id) {
        try {
            getSafeActivity().dismissDialog(id);
            getSafeActivity().removeDialog(id);
        } catch (Exception e) {
            LogWrapper.w(getClass().getName() + " failed to dismiss dialog (" + id + ").");
        }
    }

    /**
     * Closes the progress dialog and opens a web page in the browser through an ACTION_VIEW
     * intent, so the user can finish the sign-in check there.
     */
    public void doCaptcha() {
        dismissDialogSafely(2000);

        LogWrapper.i("sending to web browser for captcha or two factor");
        String uri = "https://mail.google.com";
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(uri));
        startActivity(i);
    }

    /**
     * Freshens the auth header if needed on the calling thread, then fetches the account by email
     * on a second thread; on success it stores the result and redecorates, and on failure it only
     * logs.
     */
    public void updateUserInfo() {
        final XAuthHeader xauth = XAuthHeader.retrieve();
        if (xauth.isExpired()) {
            LogWrapper.i("Stale XAuth, freshening");
            xauth.freshen();
        }

        userInfo = AccountInfo.retrieve();

        new Thread(new Runnable() {
            public void run(){
                HttpUtil http = new HttpUtil(DynamicHost.baseUrl() + "/api/1/user/google/" + userInfo.email);
                http.setHeader(xauth.params);

                try {
                    String userInfoData = http.get();
                    // Overwrites the shared userInfo from the response, then persists it so the
                    // next AccountInfo.retrieve, including the one in redecorate, sees the update.
                    userInfo.fromJSONString(userInfoData);
                    userInfo.persist();
                    handler.post(new Runnable() {
                        public void run() {
                            redecorate();
                        }
                    });
                } catch (Exception e) {
                    LogWrapper.exception(e);
                }
            }
        }, "GetUserInfo").start();
    }

    public void showSettings() {
    }

    /**
     * Returns an empty string when detached instead of calling getString, which needs an attached
     * fragment.
     */
    public String getStringSafely(int resId) {
        return isAttached ? super.getString(resId) : "";
    }
}
