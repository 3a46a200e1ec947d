/*
 * Second intro page, shown full screen with no title bar; in the free build it swaps the
 * explanatory text. The manual button finishes with result 1, the auto-discovery button opens
 * TabletIntroThreeActivity for a result, and Back finishes with 0. Results from page three use the
 * same codes that page one expects: 1 is passed up so the whole chain closes, and 0 keeps this
 * page showing.
 */
package com.welletro.pocketcloudfree;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.welletro.pocketcloudfree.helper.LogWrapper;
import com.welletro.pocketcloudfree.utils.AppUtils;

public class TabletIntroTwoActivity extends ParentActivity{
    private Button manually_setup;
    private Button auto_setup;
    private TextView user_for_vnc_rdp_vmwareview_text;
	public void onCreate(Bundle aState) 
	{
		super.onCreate(aState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);		

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		setContentView(R.layout.tablet_introtwo);
		
		user_for_vnc_rdp_vmwareview_text = (TextView)findViewById(R.id.user_for_vnc_rdp_vmwareview);		
		
		 // Only the free build replaces the text; otherwise the layout's own string stays.
		 if(AppUtils.isFree()){
			 user_for_vnc_rdp_vmwareview_text.setText(R.string.user_for_vnc_rdp);
		 }		
		 
		auto_setup = (Button)findViewById(R.id.autodisc_setup_btn);
		manually_setup = (Button)findViewById(R.id.manual_setup_btn);
		
		auto_setup.setOnClickListener(goToIntroPageThree);

		manually_setup.setOnClickListener(skipToConnectionList);		
		
	}

    View.OnClickListener skipToConnectionList =
        new View.OnClickListener() {
			public void onClick(View arg0) {
				setResult(1);
				finish();
			}
        };
    View.OnClickListener goToIntroPageThree =
        new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The request code 1 is not checked on return; onActivityResult branches on
				// resultCode alone.
				startActivityForResult(new Intent(TabletIntroThreeActivity.class.getName()), 1);	
			}
        };
    
 
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK){
			setResult(0);
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}
	
     @Override
     protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    		 switch(resultCode){
    		 // 0 means the user backed out of page three, so this page stays open.
    		 case 0:
        	 break;
    		 case 1:
    			 setResult(1);
    			 finish();
    			 break;
			// Codes other than 0 and 1 are only logged, and this page stays open.
			default:
				LogWrapper.w("Unexpected result code received : " + resultCode);
				break;
    		 }
     }
}
