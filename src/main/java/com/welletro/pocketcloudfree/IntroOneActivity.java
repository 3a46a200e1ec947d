/*
 * First intro page: Start Here opens page two for a result, and Skip This ends the intro with
 * result 1. Page two's result decides what happens next. 1 ends this page with success too, 0
 * leaves the user here to choose again, and any other code is only logged.
 */
package com.welletro.pocketcloudfree;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.welletro.pocketcloudfree.helper.LogWrapper;

public class IntroOneActivity extends ParentActivity
{
	private ImageView skip_this_button;
	private ImageView start_here_button;
							
	/* 
	 * Skip This Listener
	 */					
	View.OnClickListener skipthislistener =new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			setResult(1);  //Set for Success Result
			finish();
		}
	};
	/* 
	 * Start Here Listener
	 */					
	View.OnClickListener goToIntroPageTwo =new View.OnClickListener() {
		@Override
		public void onClick(View v) {						
			// The intent's action is page two's full class name. Request code 1 is not checked
			// when the result comes back.
			startActivityForResult(new Intent(IntroTwoActivity.class.getName()), 1);
		}
	};
	
	@Override
    public void onCreate(Bundle savedInstanceState) 
	{
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.introone);		
        
        /*
         * Get Widget Ids From Xml 
         */				        						
		start_here_button=(ImageView) findViewById(R.id.start_here_button_id); 
		skip_this_button=(ImageView) findViewById(R.id.skip_this_button_id);
		         
        start_here_button.setOnClickListener(goToIntroPageTwo);
        skip_this_button.setOnClickListener(skipthislistener);          
    }
	
	
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) 
    {
    	if (keyCode == KeyEvent.KEYCODE_BACK) {
    		// Back reports 0 and then still passes the key on to the default handling.
    		setResult(0);  //Set for Failed Result    		
    		finish();
    	}    	 	 
    	 return super.onKeyDown(keyCode, event);
    }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		switch(resultCode) {
			
		// 0 comes from page two's Back, so this page stays open.
		case 0:
			// do nothing
			break;
			
		case 1:
			setResult(1);  //Set for Success Result
			finish();
			break;	
			
		default:
			LogWrapper.w("Unexpected result code received : " + String.valueOf(resultCode));
		} 		
	}

}
