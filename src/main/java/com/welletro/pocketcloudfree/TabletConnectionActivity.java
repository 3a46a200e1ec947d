/*
 * Tablet home screen with two action-bar tabs: one pairs a connection list with a detail pane, the
 * other pairs a settings list with a settings pane. All four fragments sit in one layout and are
 * switched by show and hide transactions. onCreate wires the tabs and fragments, then a background
 * thread checks the stored account emails and known connections and posts the add-connection
 * dialog to the UI thread when both are missing. Dialogs are built by integer id in onCreateDialog
 * and refreshed in onPrepareDialog. Discovery and login callbacks end in updateFragments, which
 * re-reads the list and points the detail pane at the checked row.
 */
package com.welletro.pocketcloudfree;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.Menu;
import android.support.v4.view.MenuItem;
import android.view.KeyEvent;
import android.view.View;

import com.welletro.pocketcloudfree.accounts.AccountInfo;
import com.welletro.pocketcloudfree.autodiscovery.AutoDiscoveryActivity;
import com.welletro.pocketcloudfree.ccm.CCMSession;
import com.welletro.pocketcloudfree.connection.ConnectionManager;
import com.welletro.pocketcloudfree.dialogs.AddConnectionDialogTablet;
import com.welletro.pocketcloudfree.dialogs.VideoErrorDialog;
import com.welletro.pocketcloudfree.fragments.ConnectionDetailsFragment;
import com.welletro.pocketcloudfree.fragments.ConnectionListFragment;
import com.welletro.pocketcloudfree.fragments.SettingsFragment;
import com.welletro.pocketcloudfree.fragments.SettingsListFragment;
import com.welletro.pocketcloudfree.helper.LogWrapper;
import com.welletro.pocketcloudfree.json.JsonVideoResponse;
import com.welletro.pocketcloudfree.settings.Settings;
import com.welletro.pocketcloudfree.utils.AppUtils;
import com.welletro.pocketcloudfree.utils.DeviceUtils;
import com.welletro.pocketcloudfree.utils.StringUtils;
import com.welletro.pocketcloudfree.utils.WizardUtils;
import com.welletro.pocketcloudfree.virtualchannel.VirtualChannelHandler;
import com.welletro.pocketcloudfree.virtualchannel.VirtualChannelWrapper;

@SuppressLint("NewApi")
public class TabletConnectionActivity extends AutoDiscoveryActivity implements ActionBar.TabListener
{
	/**
	 * Public and static, so every instance shares it and other classes can change it; both message
	 * fields start as the app name string.
	 */
	static public int			messageResource			= R.string.app_name;

	static public int			messageTitleResource	= R.string.app_name;

	/**
	 * Dialog ids passed to showDialog and matched in onCreateDialog; they must stay distinct from
	 * each other and from the other ids this activity passes to showDialog (10, 11, 13, 1042,
	 * 2000, 2009).
	 */
	private static final int		VNC_EDIT_DIALOG			= 55;

	private static final int		RDP_EDIT_DIALOG			= 54;

	private static final int		VIEW_EDIT_DIALOG		= 56;

	public static final int		NO_CONNECTION_WARNING	= 57;

	public static final int		CONNECTION_PROMPT		= 58;

	public static final int		DELETE_PROMPT			= 60;

	public static final int		DELETE_CERTIFICATES		= 61;

	public static final int		INITILIZING_VIRTUAL_CHANNEL	= 63;

	public static final int LOADING_VIDEO = 64;

	private  final int SETTING_SHOWING			= 0;

	private  final int RDP_TUNING_SHOWING		= 1;

	private  final int SECURITY_SETTINGS_SHOWING	= 3;

	private  final int COMPUTER_LIST_SHOWING		= 6;
	
	public static final int CUSTOM_MESSAGE_DIALOG = 51;
	public static final int STATIC_PROGRESS_DIALOG = 52;

	private String customMsg;
	/**
	 * Static, so it outlives a single instance and can be read through getCurrentTabIndex without
	 * an activity reference; 0 is the computers tab and 1 the settings tab, following the order
	 * the tabs are added in onCreate.
	 */
	private static int currentTabIndex = 0;
	private ConnectionListFragment connectionList;
	private ConnectionDetailsFragment connectionView;
	private SettingsListFragment settingsList;
	/**
	 * Cached in onCreate; hideAllFragments uses it, while the other methods ask for the manager
	 * again.
	 */
	private FragmentManager fm;
	private View mActionBarView;

	private SettingsFragment settingsView;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tablet_connectionlist);
		// Reset here because the static value may still hold the tab of an earlier instance.
		currentTabIndex = 0;

		fm = getSupportFragmentManager();

		ActionBar ab = this.getActionBar();
		// Tab positions come from insertion order, so the computers tab is position 0 and the
		// settings tab is position 1; tabSelected relies on these numbers.
		ab.addTab(ab.newTab().setCustomView(R.layout.tablet_mycomputer_tab).setTabListener(this));
		ab.addTab(ab.newTab().setCustomView(R.layout.tablet_appsettings_tab).setTabListener(this));

		ab.setBackgroundDrawable(getResources().getDrawable(R.color.action_bar_color));
		ab.setDisplayOptions(ActionBar.DISPLAY_USE_LOGO | ActionBar.DISPLAY_SHOW_CUSTOM);
		ab.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		ab.setDisplayShowHomeEnabled(true);

		// Not every layout variant has this button, so the listener is only attached when the view
		// exists.
		if (findViewById(R.id.add_connection) != null)
		{
			findViewById(R.id.add_connection).setOnClickListener(clickHandler);
		}

		connectionList = (ConnectionListFragment) getSupportFragmentManager().findFragmentById(R.id.computersleft);
		connectionView = (ConnectionDetailsFragment) getSupportFragmentManager().findFragmentById(R.id.computersright);

		// Gives the detail pane its first entry before onResume runs updateFragments.
		connectionView.update(0);

		settingsList = (SettingsListFragment) getSupportFragmentManager().findFragmentById(
			R.id.applicationsettingsleft);
		settingsView = (SettingsFragment) getSupportFragmentManager().findFragmentById(R.id.applicationsettingsright);

		// prompt to add a connection when no account is set up and no computers are known
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				String gmailAcct = Settings.getInstance(TabletConnectionActivity.this).getString(Settings.Key.GoogleEmail);
				String ccmAcct = Settings.getInstance(TabletConnectionActivity.this).getString(Settings.Key.CCMEmail);

				int connections = ConnectionManager.getInstance(TabletConnectionActivity.this).getMost().size();

				// The prompt appears only when both emails are empty and getMost returns no
				// connections; for example, a CCM email with zero connections still suppresses it.
				boolean setup = !StringUtils.isEmpty(gmailAcct) || !StringUtils.isEmpty(ccmAcct);
				boolean comps = connections > 0;
				if (!(setup || comps))
				{
					// The check runs on a worker thread, so showDialog is posted back through the
					// activity handler.
					getHandler().post(new Runnable()
					{
						public void run()
						{
							showDialog(CONNECTION_PROMPT);
						}
					});
				}
			}
		}).start();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		if (Settings.getInstance(this).showRateRequest())
		{
			showDialog(13);
		}
		// Runs on every resume, so connections changed in other screens show up when the user
		// returns here.
		CCMSession.getConfigList();
		updateFragments();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onPause()
	{
		super.onPause();
	}

	@Override
	public void onDestroy()
	{
		// Clears the virtual channel state before the activity is torn down.
		VirtualChannelWrapper.getInstance().clearInitilizedVirtualURI();
		super.onDestroy();
	}

	private final void startStreaming()
	{
		Intent launch = new Intent(VideoActivity.class.getName());
		startActivity(launch);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean result = false;
		// Back on the computers tab closes the activity; on the settings tab it switches to the
		// computers tab instead, and the key is consumed in both cases.
		if ((keyCode == KeyEvent.KEYCODE_BACK))
		{
			if (currentTabIndex == 0)
			{
				finish();
			}
			else
			{
				tabSelected(0);
			}
			result = true;
		}
		else
		{
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	public void tabSelected(int index)
	{
		final ActionBar bar = getActionBar();
		// When tab 0 is requested while settings is showing (for example from the back key), the
		// action bar tab must be selected as well. The select is posted, so by the time its
		// listener calls tabSelected(0) again, currentTabIndex is already 0 and no second post
		// happens.
		if(index == 0 && currentTabIndex == 1)
		{
			getHandler().post(new Runnable() 
			{
				public void run()
				{
					bar.getTabAt(0).select();
				}
			});
		}
		currentTabIndex = index;
		// Forces onPrepareOptionsMenu to rebuild the menu for the new tab.
		invalidateOptionsMenu();
		bar.setCustomView(mActionBarView);
		

		// Looked up again so the fields point at the fragments the manager currently holds.
		connectionList = (ConnectionListFragment) getSupportFragmentManager().findFragmentById(R.id.computersleft);
		connectionView = (ConnectionDetailsFragment) getSupportFragmentManager().findFragmentById(R.id.computersright);
		settingsList = (SettingsListFragment) getSupportFragmentManager().findFragmentById(
			R.id.applicationsettingsleft);
		settingsView = (SettingsFragment) getSupportFragmentManager().findFragmentById(R.id.applicationsettingsright);

		if (index == 0)
		{
			getSupportFragmentManager().beginTransaction().show(connectionView).commit();
			getSupportFragmentManager().beginTransaction().show(connectionList).commit();

			getSupportFragmentManager().beginTransaction().hide(settingsView).commit();
			getSupportFragmentManager().beginTransaction().hide(settingsList).commit();

			// Applies the queued show and hide commits at once, so both panes change before this
			// method returns.
			getSupportFragmentManager().executePendingTransactions();
		}
		else
		{
			getSupportFragmentManager().beginTransaction().hide(connectionView).commit();
			getSupportFragmentManager().beginTransaction().hide(connectionList).commit();

			getSupportFragmentManager().beginTransaction().show(settingsView).commit();
			getSupportFragmentManager().beginTransaction().show(settingsList).commit();

			getSupportFragmentManager().executePendingTransactions();
		}
	}

	public void hideAllFragments()
	{
		// Only commits the hides; unlike tabSelected, it does not force pending transactions to
		// run.
		fm.beginTransaction().hide(settingsView).commit();
		fm.beginTransaction().hide(settingsList).commit();
		fm.beginTransaction().hide(connectionList).commit();
		fm.beginTransaction().hide(connectionView).commit();
	}

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft)
	{
		tabSelected(tab.getPosition());
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Clearing first keeps repeated prepares from stacking duplicate items; the action view
		// shares clickHandler with the layout's add button.
		menu.clear();
		getMenuInflater().inflate(R.menu.computers_menu, menu);
		menu.findItem(R.id.add_connections).getActionView().setOnClickListener(clickHandler);
		return true;
	}

	/**
	 * Left empty because tabSelected already hides the pair belonging to the other tab.
	 */
	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft)
	{

	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft)
	{
		// Reselecting reapplies the same show and hide set, which restores the panes if something
		// else hid them.
		tabSelected(tab.getPosition());
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		switch(item.getItemId())
		{
		case R.id.add_connections:
			handled = true;
			showDialog(CONNECTION_PROMPT);
			break;
		case android.R.id.home:
			handled = true;
			showDialog(10);
			break;
		}
		// Items not matched above go to the superclass.
		if(!handled)
		{
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	private View.OnClickListener clickHandler = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			switch (v.getId())
			{
				case R.id.add_connection:
					// In the free build, once freeConnectionsLimit reports the limit, dialog 11 is
					// shown instead of the add-connection dialog.
					if (AppUtils.isFree() && freeConnectionsLimit())
					{
						showDialog(11);
					}
					else
					{
						showDialog(CONNECTION_PROMPT);
					}
					break;
				case R.id.setup:
				{
					WizardUtils.launchGmailWizard(TabletConnectionActivity.this);
					break;
				}
				case R.id.help_btn:
					startActivity(new Intent(HelpActivity.class.getName()));
					break;
				case R.id.settings_btn:
					startActivity(new Intent(SettingsActivity.class.getName()));
					break;
				case R.id.wyse_logo:
					showDialog(10);
					break;
			}
		}
	};

	/**
	 * Returns true only when the account's computerCount is not -1 and at least one manual
	 * connection exists. For example, computerCount 0 with 1 manual connection gives true, while
	 * computerCount -1 always gives false. When true, it also shows dialog 11 itself.
	 */
	private boolean freeConnectionsLimit()
	{
		boolean retVal = false;
		AccountInfo info = AccountInfo.retrieve();
		if (info.computerCount != -1)
		{
			int manualCount = ConnectionManager.getInstance(this).getManualConnections().size();
			if (manualCount >= 1)
			{
				showDialog(11);
				retVal = true;
			}
		}
		return retVal;
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		// Activity calls this once per id and caches the result until removeDialog; per-show
		// updates belong in onPrepareDialog.
		Dialog dialog = null;
		switch (id)
		{
			case CONNECTION_PROMPT:
			{
				dialog = new AddConnectionDialogTablet(this);
				break;
			}
			case NO_CONNECTION_WARNING:
			{

				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.jingle_welcome).setIcon(AppUtils.getIcon());

				builder.setMessage(getResources().getString(R.string.jingle_get_started));
				builder.setNeutralButton(getResources().getText(R.string.ok), new DialogInterface.OnClickListener()
				{

					public void onClick(DialogInterface dialog, int which)
					{
						dialog.dismiss();

					}
				});
				dialog = builder.create();
				break;
			}
			case DELETE_CERTIFICATES:
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(getResources().getText(R.string.delete_certificates_prompt));
				builder.setPositiveButton(getResources().getText(R.string.ok), new android.content.DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int whichButton)
						{
							deleteCertificatesFiles();
						}
					});
				builder.setNegativeButton(getResources().getText(R.string.cancel),
					new android.content.DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int whichButton)
						{
							dialog.dismiss();
						}
					});
				dialog = builder.create();
				break;
			}
			case DELETE_PROMPT:
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(getResources().getText(R.string.delete_clouds_prompt));
				builder.setPositiveButton(getResources().getText(R.string.ok), new android.content.DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int whichButton)
						{
							// After everything is deleted, the list is repopulated and the detail
							// pane reset to position 0, so neither still shows removed entries.
							ConnectionManager.getInstance(TabletConnectionActivity.this).deleteAll();
							connectionList.populateConnectionList();
							connectionView.update(0);
						}
					});
				builder.setNegativeButton(getResources().getText(R.string.cancel),
					new android.content.DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int whichButton)
						{
							dialog.dismiss();
						}
					});
				dialog = builder.create();
				break;
			}
			// Shown by createVideoBoostChannel when the video response status is not 0.
			case 1042:
			{
				dialog = new VideoErrorDialog(this);
				break;
			}

			// The progress dialogs can't be cancelled by touch or back, so they stay up until code
			// dismisses them; launchVideoBoost dismisses LOADING_VIDEO.
			case INITILIZING_VIRTUAL_CHANNEL:
				dialog = new ProgressDialog(TabletConnectionActivity.this);
				((ProgressDialog) dialog).setIndeterminate(true);
				dialog.setCanceledOnTouchOutside(false);
				dialog.setCancelable(false);
				((ProgressDialog) dialog).setMessage(getResources().getText(R.string.initilizing_virtual_channels));
				break;

			case LOADING_VIDEO:
				dialog = new ProgressDialog(TabletConnectionActivity.this);
				((ProgressDialog) dialog).setIndeterminate(true);
				dialog.setCanceledOnTouchOutside(false);
				dialog.setCancelable(false);
				((ProgressDialog) dialog).setMessage(getResources().getText(R.string.loading_video));
				break;

			default:
				dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	@Override
	public void onPrepareDialog(int id, Dialog dialog)
	{
		switch (id)
		{
			case CONNECTION_PROMPT:
			{
				AddConnectionDialogTablet connDial = (AddConnectionDialogTablet) dialog;
				// Runs on every showing, so the cached dialog instance is refreshed each time it
				// reappears.
				connDial.prepare();
				break;
			}
			default:
				break;
		}
	}

	public void updateFragments()
	{
		// Repopulates first, then reads the checked row. With nothing checked, ListView returns
		// INVALID_POSITION (-1), and that value is passed unchanged to setSelection and update.
		connectionList.populateConnectionList();
		final int pos = connectionList.getListView().getCheckedItemPosition();
		connectionList.setSelection(pos);
		connectionView.update(pos);
	}

	/**
	 * Declared native, so its body lives in a loaded native library; createVideoBoostChannel calls
	 * it with VirtualChannelHandler.OVER_AETHER.
	 */
	final native void startVideoProxy(int i);

	public final void launchVideoBoost(int purtNumber, int FD)
	{
		// Closes the loading dialog before starting the video screen, so it does not stay over
		// this activity.
		dismissDialogSafely(LOADING_VIDEO);

		Intent launch = new Intent(VideoActivity.class.getName());

		// VideoActivity must read the socket descriptor and port under these exact extra keys.
		launch.putExtra("com.welletro.pocketcloudfree.video_boost_sockfd", FD);
		launch.putExtra("com.welletro.pocketcloudfree.video_boost_rdp", purtNumber);
		startActivity(launch);
	}

	// drop any exception thrown by dismiss
	private void dismissDialogSafely(int id)
	{
		try
		{
			dismissDialog(id);
			// Removing after dismissing discards the cached instance, so the next showDialog with
			// this id builds a fresh dialog in onCreateDialog; dismissDialog throws if no dialog
			// with that id was shown.
			removeDialog(id);
		}
		catch (Exception e)
		{
			LogWrapper.e(this.getClass().getName() + " failed to dismiss dialog (" + id + ")");
		}
	}

	public static int getCurrentTabIndex()
	{
		return currentTabIndex;
	}

	public static void setCurrentTabIndex(int currentTabIndex)
	{
		TabletConnectionActivity.currentTabIndex = currentTabIndex;
	}

	public final int isHttpStreamingCapable()
	{
		// Returns an int flag rather than a boolean: 1 on a tablet and 0 otherwise.
		return DeviceUtils.isTablet()? 1 : 0;
	}

	public final void createVideoBoostChannel(final String uri, final String json)
	{
		LogWrapper.e("Json in java:" + json);
		final JsonVideoResponse response = new JsonVideoResponse(json);
		// Status 0 starts the native proxy on the calling thread; any other status posts dialog
		// 1042 through handler instead of showing it directly.
		if (response.getStatus() == 0)
		{
			startVideoProxy(VirtualChannelHandler.OVER_AETHER);
		}
		else
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					showDialog(1042);
				}
			});
		}
	}

	@Override
	public void notifyDiscoveredConnection(Intent i)
	{
		// The intent argument is ignored; the refresh is posted so callers on any thread end up in
		// updateFragments on the handler's thread.
		getHandler().post(new Runnable() 
		{
			@Override
			public void run() 
			{
				updateFragments();				
			}
		});
		
	}
	
	@Override
	public void onJingleLoginSuccess(Intent data)
	{
		// On the computers tab a successful login only refreshes the list. On the settings tab,
		// dialog 2000 is removed and the superclass handles the login.
		dismissDialogSafely(2009);
		if(currentTabIndex == 0)
		{
			LogWrapper.i("Login success, suppressing dialog notification.");
			notifyDiscoveredConnection(null);
		}
		else 
		{
			removeDialog(2000);
			super.onJingleLoginSuccess(data);
		}
	}
	
	@Override
	public void onNetworkConnected()
	{
		LogWrapper.i("Network connected - checking jingle state.");
		// Both network reconnects and logouts hand off to checkState to re-evaluate the login
		// state.
		checkState();
	}
	
	@Override
	public void onJingleLogoutSuccess()
	{
		LogWrapper.w("Logout while viewing list? Must be network change.");
		checkState();
	}
}
