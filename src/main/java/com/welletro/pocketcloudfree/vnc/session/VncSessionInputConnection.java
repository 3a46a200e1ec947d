/*
 * Turns a delete-character request from the session's text input into a backspace sent over the
 * VNC connection. The activity passed to the constructor has to be a VncSessionActivity, because
 * deleteChar casts it to reach the VNC wrapper.
 */
package com.welletro.pocketcloudfree.vnc.session;

import android.view.View;

import com.welletro.pocketcloudfree.VncSessionActivity;
import com.welletro.pocketcloudfree.helper.LogWrapper;
import com.welletro.pocketcloudfree.session.AbstractSessionActivity;
import com.welletro.pocketcloudfree.session.SessionInputConnection;

public class VncSessionInputConnection extends SessionInputConnection
{   	

	public VncSessionInputConnection(AbstractSessionActivity activity, View targetView, boolean fullEditor) 
	{
		super(activity, targetView, fullEditor);
		
	}
	
    public void deleteChar()
    {
    	LogWrapper.w("delete char");
		((VncSessionActivity)activity).getVncWrapper().sendKeyEvent(0xff08, 1);

    	((VncSessionActivity)activity).getVncWrapper().sendKeyEvent(0xff08, 0);//an 0xff08 is the X11 keysym for backspace
    }
}
