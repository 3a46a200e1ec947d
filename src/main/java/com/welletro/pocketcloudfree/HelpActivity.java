/*
 * Help screen whose six buttons share one click handler: the tips button opens TPHelpActivity,
 * four link buttons set url and open it in WebViewActivity, and the tell-friends button opens a
 * share chooser. Activities are started by intents whose action is the target class name, so the
 * manifest must declare those actions for them to resolve.
 */
package com.welletro.pocketcloudfree;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.welletro.pocketcloudfree.licensing.AuthorizedActivity;
import com.welletro.pocketcloudfree.utils.AppUtils;

import java.util.Locale;

public class HelpActivity extends AuthorizedActivity {
	private Button tp_tips_btn;
	private Button supportCenterBtn;
	private Button forum_btn;
	private Button wyse_btn;
	private Button pc_btn;
	private Button tell_friends_btn;
	/**
	 * Shared between the click handler and openWebView: each link case assigns it right before
	 * calling openWebView, which reads it.
	 */
	private String url;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.help_page);
		tp_tips_btn = (Button)findViewById(R.id.tp_tips_btn);
		tp_tips_btn.setOnClickListener(clickHandler);
		supportCenterBtn = (Button)findViewById(R.id.support_center_btn);
		supportCenterBtn.setOnClickListener(clickHandler);
		forum_btn = (Button)findViewById(R.id.forum_btn);
		forum_btn.setOnClickListener(clickHandler);
		tell_friends_btn = (Button)findViewById(R.id.tell_friends_btn);
		tell_friends_btn.setOnClickListener(clickHandler);
		pc_btn = (Button)findViewById(R.id.pc_btn);
		pc_btn.setOnClickListener(clickHandler);
		wyse_btn = (Button)findViewById(R.id.wyse_btn);
		wyse_btn.setOnClickListener(clickHandler);
		// hides the product web site link for application id 2
		switch(0){
		case 2:
			pc_btn.setVisibility(View.GONE);
			findViewById(R.id.pc_wyse_divider).setVisibility(View.GONE);
			break;
		default:
			break;
		}
	}


	View.OnClickListener clickHandler = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.tp_tips_btn:
				startActivity(new Intent(TPHelpActivity.class.getName()));
				break;
			case R.id.support_center_btn:
				// Locale.equals compares language, country and variant, so ja_JP and plain ja
				// match, while ja with any other country does not.
				if((Locale.getDefault().equals(Locale.JAPAN)) || (Locale.getDefault().equals(Locale.JAPANESE))){
					url = "http://support.example/categories/20021973?locale=67";
				}
				else{
					url = "http://support.example/forums";
				}
				openWebView();
				break;
			case R.id.forum_btn:
				url = "http://forum.example/forumdisplay.php?9";
				openWebView();
				break;
			case R.id.tell_friends_btn:
				tellFriends();
				break;
			case R.id.pc_btn:
				url = "http://www.app.example";
				openWebView();
				break;
			case R.id.wyse_btn:
				url = "http://www.vendor.example";
				openWebView();
				break;

			default:
				break;
			}
		}
	};
	
	private void openWebView() {
		Intent intent = new Intent(WebViewActivity.class.getName());
		// The receiving activity must read the address under this same extra key.
		intent.putExtra("com.welletro.pocketcloudfree.url", url);
		startActivity(intent);
	}
	
	private void tellFriends(){
		Intent sendIntent = new Intent(Intent.ACTION_SEND);
		sendIntent.putExtra(Intent.EXTRA_SUBJECT, getResources()
				.getText(R.string.recommend_pc_subject));
		sendIntent.putExtra(Intent.EXTRA_TEXT, getResources().getText(
					R.string.recommend_pc_body));
			
		// The MIME type decides which apps the ACTION_SEND chooser lists.
		sendIntent.setType(AppUtils.getMimeType());
		startActivity(Intent.createChooser(sendIntent, getResources().getText(
				R.string.recommend_pc_chooser_title)));
	}
}
