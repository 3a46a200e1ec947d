/*
 * Shows one settings page at a time inside the tablet settings pane and keeps it in step with the
 * stored settings. After the view exists, the pane registers itself as the static current pane so
 * that SettingsType.show() can reach it, then shows shownType. Each page switch saves the old
 * page's toggles, swaps the inflated page, binds the new page's widgets into fields and fills them
 * from Settings. Resume reloads the page and pause saves it. Because the widget fields point only
 * at the last bound page, loadPage and savePage check shownType before touching any of them.
 */
package com.welletro.pocketcloudfree.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.welletro.pocketcloudfree.R;
import com.welletro.pocketcloudfree.TPHelpActivity;
import com.welletro.pocketcloudfree.TabletConnectionActivity;
import com.welletro.pocketcloudfree.WebViewActivity;
import com.welletro.pocketcloudfree.ccm.CCMSession;
import com.welletro.pocketcloudfree.helper.LogWrapper;
import com.welletro.pocketcloudfree.jingle.JingleWrapper;
import com.welletro.pocketcloudfree.settings.Settings;
import com.welletro.pocketcloudfree.utils.AppUtils;
import com.welletro.pocketcloudfree.utils.SoundUtils;
import com.welletro.pocketcloudfree.utils.StringUtils;
import com.welletro.pocketcloudfree.utils.WizardUtils;

import java.util.Locale;

/**
 * Right pane of the tablet application settings tab (applicationsettingsright). It shows one page
 * at a time in tablet_settings_emptylayout: the page of the SettingsType picked in
 * SettingsListFragment, or the one asked for through SettingsType.show(). The pages do what the
 * phone SettingsActivity and HelpActivity do for the same views.
 */
public class SettingsFragment extends Fragment {

	/**
	 * The entries of the settings tab, in list order: the title shown in SettingsListFragment and
	 * the page shown in this pane.
	 */
	public enum SettingsType {
		AutoDiscoSetup(R.string.auto_descovery_setup, R.layout.tablet_application_settings_auto_descovery),
		AppSettings(R.string.settings, R.layout.tablet_settings_page),
		Help(R.string.help, R.layout.tablet_help_page);

		private final int title;
		private final int layout;

		private SettingsType(int title, int layout) {
			this.title = title;
			this.layout = layout;
		}

		public int getTitle() {
			return title;
		}

		/**
		 * Shows this page in the pane on screen. Callers switch to the settings tab themselves.
		 */
		public void show() {
			if (current != null) {
				current.show(this);
			} else {
				LogWrapper.w("No settings pane to show " + name() + " in.");
			}
		}
	}

	/** The pane on screen; SettingsType.show() reaches it through this. */
	private static SettingsFragment current;

	/**
	 * The first show in onActivityCreated uses this default; after that it holds the last page
	 * passed to show().
	 */
	private SettingsType shownType = SettingsType.AutoDiscoSetup;

	/**
	 * Account row widgets, bound by bindAccounts for both the AutoDiscoSetup and AppSettings
	 * pages, which carry rows with the same ids.
	 */
	private Button gmailBtn;
	private TextView gmailInfo;
	private Button ccmBtn;
	private TextView ccmInfo;

	/**
	 * Settings page widgets, bound only by bindSettings; they are read and written only while
	 * shownType is AppSettings.
	 */
	private ToggleButton wallpaperTgl;
	private ToggleButton winDraggingTgl;
	private ToggleButton menuAnimationTgl;
	private ToggleButton themesTgl;
	private ToggleButton tapSoundTgl;
	private ToggleButton swapMouseButtonsTgl;
	private ToggleButton invertScrollingTgl;
	private ToggleButton hqFontsTgl;
	private ToggleButton compactTouchPointerTgl;
	private ToggleButton statusBarTgl;
	private ToggleButton acceptAllCertsTgl;
	private ToggleButton tpVisTgl;
	private SeekBar rdpAudioSldr;
	private TextView rdpAudioInfo;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Only the container is inflated here; the page goes in later through show(), which needs
		// getView() to be non-null.
		return inflater.inflate(R.layout.tablet_application_settings, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// SettingsType.show() logs and does nothing until this runs, so the list cannot switch
		// pages before the view exists.
		current = this;
		show(shownType);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reloads on every resume, so changes made by the sign-in wizards show up on return.
		loadPage();
	}

	@Override
	public void onPause() {
		super.onPause();
		// The toggles are stored even when the user leaves without switching page.
		savePage();
	}

	@Override
	public void onDestroy() {
		// The field is cleared only while it still points at this pane, so a pane that registered
		// later stays reachable.
		if (current == this) {
			current = null;
		}
		super.onDestroy();
	}

	/**
	 * Keeps what the page being left holds, puts the page of the given type in the pane and
	 * checks its entry in the left list.
	 */
	private void show(SettingsType type) {
		// This must run while shownType still names the old page and its views are still bound,
		// because savePage reads the toggles through the fields.
		savePage();
		shownType = type;
		LinearLayout ll = (LinearLayout) getView().findViewById(R.id.tablet_settings_emptylayout);
		ll.removeAllViews();
		// The page is inflated against ll without attaching it, so it gets LinearLayout params,
		// and is then added as the pane's only child.
		View page = LayoutInflater.from(getActivity()).inflate(type.layout, ll, false);
		ll.addView(page);

		// Fields must be bound before loadPage, which writes straight into them.
		switch (type) {
		case AutoDiscoSetup:
			bindAccounts(page);
			break;
		case AppSettings:
			bindAccounts(page);
			bindSettings(page);
			break;
		case Help:
			bindHelp(page);
			break;
		}
		loadPage();

		// The row position is the enum ordinal, which matches only because SettingsListFragment
		// builds its rows from values() in declaration order. Reordering the constants reorders
		// both together.
		SettingsListFragment list = (SettingsListFragment) getFragmentManager().findFragmentById(
			R.id.applicationsettingsleft);
		if (list != null) {
			list.getListView().setItemChecked(type.ordinal(), true);
		}
	}

	private void bindAccounts(View page) {
		gmailBtn = (Button) page.findViewById(R.id.gmail_signinout_btn);
		gmailBtn.setOnClickListener(clickHandler);
		gmailInfo = (TextView) page.findViewById(R.id.gmail_signinout_label);
		ccmBtn = (Button) page.findViewById(R.id.ccm_signinout_btn);
		ccmBtn.setOnClickListener(clickHandler);
		ccmInfo = (TextView) page.findViewById(R.id.ccm_signinout_info);
	}

	private void bindSettings(View page) {
		wallpaperTgl = (ToggleButton) page.findViewById(R.id.wallpaper_toggle);
		winDraggingTgl = (ToggleButton) page.findViewById(R.id.win_drag_toggle);
		menuAnimationTgl = (ToggleButton) page.findViewById(R.id.menu_anim_toggle);
		themesTgl = (ToggleButton) page.findViewById(R.id.themes_toggle);
		hqFontsTgl = (ToggleButton) page.findViewById(R.id.hq_fonts_toggle);
		tapSoundTgl = (ToggleButton) page.findViewById(R.id.tap_sound_toggle);
		compactTouchPointerTgl = (ToggleButton) page.findViewById(R.id.tp_compact_mode_toggle);
		statusBarTgl = (ToggleButton) page.findViewById(R.id.status_bar_toggle);
		invertScrollingTgl = (ToggleButton) page.findViewById(R.id.invert_toggle);
		swapMouseButtonsTgl = (ToggleButton) page.findViewById(R.id.swap_mouse_buttons_toggle);
		tpVisTgl = (ToggleButton) page.findViewById(R.id.tp_visibility_toggle);
		acceptAllCertsTgl = (ToggleButton) page.findViewById(R.id.accept_all_certs);
		rdpAudioSldr = (SeekBar) page.findViewById(R.id.audioquality);
		// setProgress in loadPage also fires this listener, so the label follows the stored value
		// as well as the user's drags.
		rdpAudioSldr.setOnSeekBarChangeListener(onSliderChanged);
		rdpAudioInfo = (TextView) page.findViewById(R.id.audioSliderInfo);

		page.findViewById(R.id.delete_all_certificates_btn).setOnClickListener(clickHandler);
		page.findViewById(R.id.erase_connections_btn).setOnClickListener(clickHandler);

		// As on the phone, the free edition has no SSL certificate section.
		if (AppUtils.isFree()) {
			// The delete certificates button is still wired above; only its container is hidden.
			page.findViewById(R.id.ssl_certificate_container).setVisibility(View.GONE);
		}
	}

	private void bindHelp(View page) {
		page.findViewById(R.id.tp_tips_btn).setOnClickListener(clickHandler);
		page.findViewById(R.id.support_center_btn).setOnClickListener(clickHandler);
		page.findViewById(R.id.forum_btn).setOnClickListener(clickHandler);
		page.findViewById(R.id.tell_friends_btn).setOnClickListener(clickHandler);
		page.findViewById(R.id.pc_btn).setOnClickListener(clickHandler);
		page.findViewById(R.id.wyse_btn).setOnClickListener(clickHandler);
	}

	/**
	 * One listener serves every button on all three pages and dispatches on the view id; an id it
	 * does not know does nothing.
	 */
	private View.OnClickListener clickHandler = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.gmail_signinout_btn:
				jingleLoginHandler();
				break;
			case R.id.ccm_signinout_btn:
				ccmLoginHandler();
				break;
			// The confirmations and the erasing are the home activity's dialogs.
			case R.id.delete_all_certificates_btn:
				getActivity().showDialog(TabletConnectionActivity.DELETE_CERTIFICATES);
				break;
			case R.id.erase_connections_btn:
				getActivity().showDialog(TabletConnectionActivity.DELETE_PROMPT);
				break;
			case R.id.tp_tips_btn:
				// The intent's action is the activity's class name, so it resolves by action
				// rather than by component.
				startActivity(new Intent(TPHelpActivity.class.getName()));
				break;
			case R.id.support_center_btn:
				// Both ja_JP and plain ja select the Japanese support page; every other locale
				// gets the forums page.
				if ((Locale.getDefault().equals(Locale.JAPAN)) || (Locale.getDefault().equals(Locale.JAPANESE))) {
					openWebView("http://support.example/categories/20021973?locale=67");
				} else {
					openWebView("http://support.example/forums");
				}
				break;
			case R.id.forum_btn:
				openWebView("http://forum.example/forumdisplay.php?9");
				break;
			case R.id.tell_friends_btn:
				tellFriends();
				break;
			case R.id.pc_btn:
				openWebView("http://www.app.example");
				break;
			case R.id.wyse_btn:
				openWebView("http://www.vendor.example");
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Fills the shown page from the stored settings; the help page has nothing to fill.
	 */
	private void loadPage() {
		// The Help page binds no account rows, so writing to the fields here would reach views
		// from an earlier page.
		if (shownType == SettingsType.Help) {
			return;
		}
		Settings mSettings = Settings.getInstance(getActivity());

		// An empty or missing address counts as signed out.
		String gmail = mSettings.getString(Settings.Key.GoogleEmail);
		// A stored address means the user is signed in: show it and offer sign-out.
		if (StringUtils.isEmpty(gmail)) {
			gmailInfo.setText(R.string.jingle_google_login);
			gmailBtn.setText(R.string.sign_in);
		} else {
			gmailInfo.setText(gmail);
			gmailBtn.setText(R.string.sign_out);
		}

		String cmail = mSettings.getString(Settings.Key.CCMEmail);
		if (StringUtils.isEmpty(cmail)) {
			ccmInfo.setText(R.string.corporate_email_ccm);
			ccmBtn.setText(R.string.sign_in);
		} else {
			ccmInfo.setText(cmail);
			ccmBtn.setText(R.string.sign_out);
		}

		// Only this page bound the toggles and the slider.
		if (shownType == SettingsType.AppSettings) {
			wallpaperTgl.setChecked(mSettings.wallpaperEnabled());
			winDraggingTgl.setChecked(mSettings.windowDraggingEnabled());
			menuAnimationTgl.setChecked(mSettings.menuAnimationEnabled());
			themesTgl.setChecked(mSettings.themesEnabled());
			hqFontsTgl.setChecked(mSettings.hqFontsEnabled());
			tapSoundTgl.setChecked(mSettings.tapSoundEnabled());
			invertScrollingTgl.setChecked(mSettings.invertScrolling());
			swapMouseButtonsTgl.setChecked(mSettings.swapMouseButtons());
			tpVisTgl.setChecked(mSettings.touchPointerVisibility());
			compactTouchPointerTgl.setChecked(mSettings.compactTPEnabled());
			statusBarTgl.setChecked(mSettings.statusBarEnabled());
			acceptAllCertsTgl.setChecked(mSettings.acceptAllCertificates());
			// Off by one so the position falls inside a band of the slider, as on the phone.
			rdpAudioSldr.setProgress(mSettings.soundQuality() * 20 + 1);
		}
	}

	/**
	 * Stores the toggles and the slider of the settings page while it is shown.
	 */
	private void savePage() {
		// The account rows are not stored here; the sign-out handlers and the wizards change those
		// settings.
		if (shownType != SettingsType.AppSettings) {
			return;
		}
		// Values are collected on the builder and are written only by save() at the end.
		Settings.Builder mSettings = new Settings.Builder(getActivity());
		mSettings.enableWallpaper(wallpaperTgl.isChecked());
		mSettings.enableWindowDragging(winDraggingTgl.isChecked());
		mSettings.enableMenuAnimations(menuAnimationTgl.isChecked());
		mSettings.enableThemes(themesTgl.isChecked());
		mSettings.enableHQFonts(hqFontsTgl.isChecked());
		mSettings.enableTapSound(tapSoundTgl.isChecked());
		mSettings.invertScrolling(invertScrollingTgl.isChecked());
		mSettings.swapMouseButtons(swapMouseButtonsTgl.isChecked());
		mSettings.enableCompactTP(compactTouchPointerTgl.isChecked());
		mSettings.setTouchPointerVisibility(tpVisTgl.isChecked());
		mSettings.enableStatusBar(statusBarTgl.isChecked());
		mSettings.acceptAllCerts(acceptAllCertsTgl.isChecked());
		// The slider position is turned back into a quality value, the reverse of the *20+1 in
		// loadPage.
		mSettings.setSoundQuality(SoundUtils.getAudioSelection(rdpAudioSldr.getProgress()));
		mSettings.save();
	}

	private SeekBar.OnSeekBarChangeListener onSliderChanged = new SeekBar.OnSeekBarChangeListener() {

		// The band edges are inclusive at the top, so 20 still reads as no sound and 21 as low.
		// Anything above 100 also falls to no sound.
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			// Same bands as the phone settings screen.
			if (progress > 20 && progress <= 40) {
				rdpAudioInfo.setText(R.string.sound_quality_low);
			} else if (progress > 40 && progress <= 60) {
				rdpAudioInfo.setText(R.string.sound_quality_high);
			} else if (progress > 60 && progress <= 80) {
				rdpAudioInfo.setText(R.string.sound_quality_auto);
			} else if (progress > 80 && progress <= 100) {
				rdpAudioInfo.setText(R.string.sound_quality_server);
			} else {
				rdpAudioInfo.setText(R.string.sound_quality_no);
			}
		}

		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		public void onStopTrackingTouch(SeekBar seekBar) {
		}
	};

	/**
	 * Signed in to Google: signs out and resets the row at once. Otherwise opens the Gmail wizard.
	 */
	private void jingleLoginHandler() {
		// The decision rests on the stored address, not on the button's text.
		String uname = Settings.getInstance(getActivity()).getString(Settings.Key.GoogleEmail);
		if (!StringUtils.isEmpty(uname)) {
			// The row is reset directly rather than through loadPage.
			JingleWrapper.getInstance().logoutJingle(getActivity());
			gmailInfo.setText(R.string.jingle_google_login);
			gmailBtn.setText(R.string.sign_in);
			Toast.makeText(getActivity(), R.string.signed_out_gmail, Toast.LENGTH_LONG).show();
		} else {
			// When the user comes back from the wizard, onResume's loadPage shows the new sign-in
			// state.
			WizardUtils.launchGmailWizard(getActivity());
		}
	}

	private void ccmLoginHandler() {
		String uname = Settings.getInstance(getActivity()).getString(Settings.Key.CCMEmail);
		if (!StringUtils.isEmpty(uname)) {
			// The session is signed out first and then the stored credential is removed, before
			// the row is reset.
			CCMSession.signout(getActivity());
			CCMSession.removeCCMCredential(getActivity());
			ccmInfo.setText(R.string.corporate_email_ccm);
			ccmBtn.setText(R.string.sign_in);
			Toast.makeText(getActivity(), R.string.signed_out_ccm, Toast.LENGTH_LONG).show();
		} else {
			WizardUtils.launchCCMWizard(getActivity());
		}
	}

	private void openWebView(String url) {
		Intent intent = new Intent(WebViewActivity.class.getName());
		// The address goes to WebViewActivity in an extra under this key.
		intent.putExtra("com.welletro.pocketcloudfree.url", url);
		startActivity(intent);
	}

	private void tellFriends() {
		Intent sendIntent = new Intent(Intent.ACTION_SEND);
		sendIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getText(R.string.recommend_pc_subject));
		sendIntent.putExtra(Intent.EXTRA_TEXT, getResources().getText(R.string.recommend_pc_body));
		sendIntent.setType(AppUtils.getMimeType());
		// The share text goes through a chooser with a title; AppUtils supplies the type used to
		// match receiving apps.
		startActivity(Intent.createChooser(sendIntent, getResources().getText(R.string.recommend_pc_chooser_title)));
	}
}
