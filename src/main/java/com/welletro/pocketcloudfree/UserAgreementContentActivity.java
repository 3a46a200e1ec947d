/*
 * Shows one of three agreement texts taken from parallel string arrays, with three index labels
 * acting as tabs. onCreate picks a portrait-locked phone layout or a tablet layout, loads the
 * titles, subtitles and bodies, wires each label to onClick and opens on the first entry.
 * setupContent then recolours the labels and fills the content views for the chosen index.
 */
package com.welletro.pocketcloudfree;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.welletro.pocketcloudfree.helper.LogWrapper;
import com.welletro.pocketcloudfree.utils.DeviceUtils;

public class UserAgreementContentActivity extends Activity implements View.OnClickListener{

	/**
	 * Slot order matches the index constants and the positions in the three string arrays.
	 */
	private TextView mIndex[]=new TextView[3];
	private TextView mTitle;
	private TextView mSubtitle;
	private TextView mText;
	private String[] mContentTitles;
	private String[] mContentSubTitles;
	private String[] mContentText;
	
	/**
	 * The constants double as indexes into mIndex and into each string array, so every array needs
	 * at least three entries.
	 */
	private final int ON_TOS_CLICKED=0, ON_PP_CLICKED=1, ON_EULA_CLICKED=2;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		LogWrapper.d("DeviceUtils.isPhone():"+DeviceUtils.isPhone());
		if (DeviceUtils.isPhone()){
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			setContentView(R.layout.phone_useragreement);
		}else{
			setContentView(R.layout.tablet_useragreement);
		}
		
		mContentTitles = getResources().getStringArray(R.array.user_agreement_titles);
		mContentSubTitles = getResources().getStringArray(R.array.user_agreement_subtitles);
		mContentText = getResources().getStringArray(R.array.user_agreement_text);
		
		mIndex[0]=(TextView)findViewById(R.id.termsofservice);
		mIndex[0].setOnClickListener(this);
		mIndex[1]=(TextView)findViewById(R.id.privacypolicy);
		mIndex[1].setOnClickListener(this);
		mIndex[2]=(TextView)findViewById(R.id.eula);
		mIndex[2].setOnClickListener(this);
		
		mTitle=(TextView)findViewById(R.id.content_title);
		mSubtitle=(TextView)findViewById(R.id.content_subtitle);
		mText=(TextView)findViewById(R.id.content_text);
		
		setupContent(ON_TOS_CLICKED);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onClick(View v) {
		// Compared by reference against the stored label views.
		if ( v == mIndex[0] )
			setupContent(ON_TOS_CLICKED);
		if ( v == mIndex[1] )
			setupContent(ON_PP_CLICKED);
		if ( v == mIndex[2] )
			setupContent(ON_EULA_CLICKED);
	}
	
	private void setupContent(int onContent){
		// Every label is reset to black first, so only the chosen one ends up highlighted.
		for (TextView tv : mIndex){
			tv.setTextColor(getResources().getColor(R.color.black));
		}

		switch (onContent){
		case ON_TOS_CLICKED:
		case ON_PP_CLICKED:
		case ON_EULA_CLICKED:
			mIndex[onContent].setTextColor(getResources().getColor(R.color.ccm_blue));
			mTitle.setText(mContentTitles[onContent]);
			
			mSubtitle.setText(mContentSubTitles[onContent]);
			// The body is parsed as HTML, and LinkMovementMethod makes any links in it clickable.
			mText.setText(Html.fromHtml(mContentText[onContent]));
			mText.setMovementMethod(LinkMovementMethod.getInstance());
			break;
		// Values outside 0 to 2 change nothing except the label colours, which are already reset
		// to black.
		default:
			LogWrapper.d("setupContent does not prepare the action code.");
		};
	}
}
