/*
 * Last intro page: a full-screen page whose Done image ends it with result 1, while Back logs out
 * of the jingle session, stops the AutoDiscovery service and ends it with result 0. The caller,
 * page three, turns 1 into a successful end of the whole intro and 0 into a full disconnect.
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
import com.welletro.pocketcloudfree.jingle.JingleWrapper;
import com.welletro.pocketcloudfree.services.AutoDiscovery;

public class IntroFourActivity extends ParentActivity
{
			
	/* 
	 * Done Listener
	 */					
	View.OnClickListener finishEvent =new View.OnClickListener() {	        	
		@Override
		public void onClick(View v) {
			// Result 1 travels back through pages three, two and one, and each of them finishes
			// with 1 in turn.
			setResult(1);  //Set for Success Result
			finish();
		}
	};		


	@Override
    public void onCreate(Bundle savedInstanceState) 
	{
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to run before setContentView, or the platform throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.introfour);

        /*
         * Get Widget Ids From Xml 
         */				        						
        ImageView finish = (ImageView) findViewById(R.id.done_image_id); 

        finish.setOnClickListener(finishEvent);      
    }


	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{ 	 
		// Any result handed back here, whatever its code, is treated as success.
		LogWrapper.v(getClass().getName() + " requestCode: " + requestCode + " resultCode: " + resultCode);
		setResult(1);  //Set for Success Result
		finish();		
    }

	
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) 
    {
       	boolean result=false;
       	
    	// Returns true so the key is consumed and the default Back handling does not also run.
    	if (keyCode == KeyEvent.KEYCODE_BACK) {
			JingleWrapper.getInstance().logoutJingle(getApplicationContext());
			stopService(new Intent(this, AutoDiscovery.class));
    		setResult(0);  //Set for Failed Result    		
    		finish();
    		result = true;
    	}    	 	
        else
           	result = super.onKeyDown(keyCode, event);
        
    	return result;
    }
	
}
