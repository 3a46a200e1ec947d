/*
 * First page of the tablet intro chain, shown full screen with no title bar. The skip button
 * finishes with result 1, the guided button opens TabletIntroTwoActivity for a result, and Back
 * finishes with result 0. A result of 1 from the next page is passed up with setResult(1) and
 * closes this page too, so a skip deep in the chain closes every page, while 0 leaves this page
 * showing.
 */
package com.welletro.pocketcloudfree;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import com.welletro.pocketcloudfree.helper.LogWrapper;

public class TabletIntroOneActivity extends ParentActivity{

    private Button skip_this_button;
    private Button guided_setup_button;
	public void onCreate(Bundle aState) 
	{
		super.onCreate(aState);
		// Window features must be requested before setContentView, so this order has to stay.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

	    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
	    
		setContentView(R.layout.tablet_introone);
		
		skip_this_button = (Button)findViewById(R.id.skip_setup_btn);
		guided_setup_button = (Button)findViewById(R.id.guided_setup_btn);
		
		guided_setup_button.setOnClickListener(goToIntroPageTwo);
		skip_this_button.setOnClickListener(skipToConnectionList);

		
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Result 0 tells the caller the user backed out of the intro rather than skipping it.
		if(keyCode == KeyEvent.KEYCODE_BACK){
			setResult(0);
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}
	
	View.OnClickListener skipToConnectionList = 
        new View.OnClickListener() {
			public void onClick(View arg0) {
				setResult(1);
				finish();

			}
        };
	 View.OnClickListener goToIntroPageTwo =
	        new View.OnClickListener() {
				public void onClick(View arg0) {
					startActivityForResult(new Intent(TabletIntroTwoActivity.class.getName()), 1);

				}
	        };
	     
     @Override
     protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    		 // Only resultCode picks the branch; the request code is always 1 here and is not
    		 // checked.
    		 switch(resultCode){
    		 // 0 means the user pressed Back on page two, so this page stays open.
    		 case 0:
        	 break;
    		 case 1:
    			 setResult(1);
    			 finish();
    			 break;
			default:
				LogWrapper.w("Unexpected result code received : " + resultCode);
				break;
    		 }
     }
}
