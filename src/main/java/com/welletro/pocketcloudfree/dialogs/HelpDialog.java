/*
 * Shows a help page of buttons that all share one click handler. Depending on the button, the
 * handler starts the tips screen through its class-name action, opens a web page in the in-app web
 * view activity, or offers a share chooser that recommends the app. The support-center page is
 * chosen by the default locale.
 */
package com.welletro.pocketcloudfree.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.welletro.pocketcloudfree.R;
import com.welletro.pocketcloudfree.TPHelpActivity;
import com.welletro.pocketcloudfree.WebViewActivity;
import com.welletro.pocketcloudfree.helper.LogWrapper;
import com.welletro.pocketcloudfree.utils.AppUtils;

import java.util.Locale;

public class HelpDialog extends AlertDialog {
	private Context context;
	/**
	 * Picks the action by view id. An unknown id is only logged.
	 */
	View.OnClickListener clickHandler = new View.OnClickListener()
	{

		public void onClick(View v)
		{		
			switch (v.getId())
			{
			case R.id.tp_tips_btn:
				// The intent carries only an action equal to the activity's class name, so the
				// activity must be registered for that action.
				context.startActivity(new Intent(TPHelpActivity.class.getName()));
				break;
			case R.id.support_center_btn:
				String URL;
				// Exact equality: only ja_JP or plain ja get the Japanese support page, and any
				// other Japanese variant gets the general forum page.
				if (Locale.getDefault().equals(Locale.JAPAN) || Locale.getDefault().equals(Locale.JAPANESE))
					URL = "http://support.example/categories/20021973?locale=67";
				else
					URL = "http://support.example/forums";
				openWebView(URL);
				break;
			case R.id.forum_btn:
				openWebView("http://community.example/forum/forumdisplay.php?9");
				break;
			case R.id.tell_friends_btn:
				tellFriends();
				break;
			case R.id.pc_btn:
				openWebView("http://www.product.example");
				break;
			case R.id.wyse_btn:
				openWebView("http://www.vendor.example");
				break;
			default:
				LogWrapper.e("HelpDialog clickHandler: should never go here.");
			}
		}
	};

	public HelpDialog(Context c)
	{
		super(c);

		context = c;

		setupViews();
	}

	private void setupViews() 
	{
		LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The layout is inflated with no parent and becomes the dialog's view in setView at the
		// end.
		ViewGroup root = (ViewGroup) mInflater.inflate(R.layout.help_page, null);

		Button tp_tips_btn = (Button) root.findViewById(R.id.tp_tips_btn);
		tp_tips_btn.setOnClickListener(clickHandler);

		Button supportCenterBtn = (Button) root.findViewById(R.id.support_center_btn);
		supportCenterBtn.setOnClickListener(clickHandler);

		Button forum_btn = (Button) root.findViewById(R.id.forum_btn);
		forum_btn.setOnClickListener(clickHandler);

		Button tell_friends_btn = (Button) root.findViewById(R.id.tell_friends_btn);
		tell_friends_btn.setOnClickListener(clickHandler);

		Button pc_btn = (Button) root.findViewById(R.id.pc_btn);
		pc_btn.setOnClickListener(clickHandler);

		switch (0) {
		  case 2:
	      pc_btn.setVisibility(View.GONE);
	      
        /*
         * Now, correct the dividers so that they aren't doubled up or
         * placed needlessly.
         */
        final View view = root.findViewById(R.id.pc_wyse_divider);
        view.setVisibility(View.GONE);
        break;
		  default:
		    break;
		}
		
    Button wyse_btn = (Button) root.findViewById(R.id.wyse_btn);
    wyse_btn.setOnClickListener(clickHandler);

		setView(root);
	}

	/**
	 * The URL is passed in the "com.welletro.pocketcloudfree.url" extra to an activity started by its
	 * class-name action.
	 */
	private void openWebView(String url)
	{
		Intent intent = new Intent(WebViewActivity.class.getName());
		intent.putExtra("com.welletro.pocketcloudfree.url", url);
		context.startActivity(intent);
	}

	/**
	 * Subject and body come from string resources and the MIME type from AppUtils. Wrapping the
	 * intent in a chooser lets the user pick the app that sends it.
	 */
	private void tellFriends()
	{
		Intent sendIntent = new Intent(Intent.ACTION_SEND);
		sendIntent.putExtra(Intent.EXTRA_SUBJECT, context.getResources().getText(R.string.recommend_pc_subject));
		sendIntent.putExtra(Intent.EXTRA_TEXT, context.getResources().getText(R.string.recommend_pc_body));
		sendIntent.setType(AppUtils.getMimeType());
		context.startActivity(Intent.createChooser(sendIntent, context.getResources().getText(R.string.recommend_pc_chooser_title)));
	}
}
