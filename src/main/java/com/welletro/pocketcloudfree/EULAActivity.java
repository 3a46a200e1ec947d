/*
 * Shows the end-user license agreement full-screen without a title bar, reading the bundled
 * eula.txt asset line by line as UTF-8 into a TextView. A read failure is logged and leaves
 * whatever text was already appended; the stream is closed in every case. Pressing the accept
 * button returns Conf.EULA_RESULT_ACCEPT to the caller and finishes.
 */
package com.welletro.pocketcloudfree;

import android.content.Intent;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.welletro.pocketcloudfree.helper.IOUtils;
import com.welletro.pocketcloudfree.helper.LogWrapper;
import com.welletro.pocketcloudfree.licensing.AuthorizedActivity;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

public class EULAActivity extends AuthorizedActivity{
	
	private TextView eulaText;
	private Button accept_button;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to run before setContentView, as Android requires.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.eula);
		this.getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		eulaText = (TextView) findViewById(R.id.eula_text);
		AssetManager assetManager = getAssets();
		InputStream is = null;
		try
		{
			is = assetManager.open("eula.txt");
			// We have to read the text file. 
			BufferedReader in=new BufferedReader(new InputStreamReader(is, "UTF-8"));
			String strLine;  
			while ((strLine = in.readLine()) != null)
			{
				// readLine strips line endings, so each line gets its newline back.
				eulaText.append(strLine + "\n");
			}
		}
		catch (Exception e)
		{
			LogWrapper.e("Read Exception : " + e.getMessage() + "\n", e);
		}
		finally
		{
			IOUtils.closeQuietly(is);
		}
		
		accept_button = (Button)findViewById(R.id.eula_accept_button);
		accept_button.setOnClickListener(clickHandler);
		findViewById(R.id.app_icon).setOnClickListener(aboutDialog);
	}
	
	View.OnClickListener aboutDialog = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// about dialog
			showDialog(10);
		}
	};
	
	View.OnClickListener clickHandler = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.eula_accept_button:
				// The caller sees this code in onActivityResult; leaving by the back button
				// instead yields the platform default RESULT_CANCELED.
				setResult(Conf.EULA_RESULT_ACCEPT, new Intent());
				finish();				
				break;

			default:
				break;
			}
			
		}
	};
}
