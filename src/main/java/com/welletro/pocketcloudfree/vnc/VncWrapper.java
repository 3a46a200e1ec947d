package com.welletro.pocketcloudfree.vnc;

import com.welletro.pocketcloudfree.VncSessionActivity;
import com.welletro.pocketcloudfree.helper.LogWrapper;

/**
 * Bridge between native VNC code and VncSessionActivity. Most callbacks catch exceptions from the
 * activity, so they do not propagate back into the native caller.
 */
public class VncWrapper {

    private VncSessionActivity activity;

    // adjust BUFFER_SIZE for number of pixels if resolution is larger than expected
    public static final int BUFFER_SIZE = 20000;

    /**
     * Sized by pixel count per the note above: 20000 entries cover a 100x200 region.
     */
    public int[] colors = new int[BUFFER_SIZE];

    public int pxwidth;
    public int width;
    public int screen_width;
    public int height;
    public int screen_height;
    public int top;
    public int left;
    public int bottom;
    public int right;

    public int srcx;
    public int srcy;
    public int dstx;
    public int dsty;
    public int function;
    public int color;

    public static final int GDI_BITMAP = 1;

    public VncWrapper(VncSessionActivity activity) {
        this.activity = activity;
    }

    public void gdi_data() {
        try {
            activity.gdi_data();
        } catch (Exception ex) {
        }
    }

    /**
     * The session size is set before the drawing objects and toolbar are rebuilt; any failure is
     * only logged.
     */
    public void updateResolution(final int width, final int height) {
        LogWrapper.d("updateResolution().");
        try {
            activity.setSessionWidth(width);
            activity.setSessionHeight(height);
            activity.createDrawingObjects();
            activity.setupToolBar();
            LogWrapper.w("set resolution to " + width + "x" + height);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Both rectangles are marked dirty as (x, y, x+w, y+h); x 10, y 20, w 5, h 5 gives
     * 10,20,15,25.
     */
    public void copyRect(int orgx1, int orgy1, int orgx2, int orgy2, int w, int h) {
        try {
            activity.copyRect(orgx1, orgy1, orgx2, orgy2, w, h);
            // Both are added under one hold of the lock, so code holding it sees both or neither.
            synchronized (activity.getDirtyLock()) {
                activity.addDirtyRect(orgx1, orgy1, orgx1 + w, orgy1 + h);
                activity.addDirtyRect(orgx2, orgy2, orgx2 + w, orgy2 + h);
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Called from native code to indicate that a connection has failed to
     * establish.
     */
    public void connectionFailed() {
        // Posted to the activity's handler, so the activity call runs on that handler's thread
        // rather than the native caller's.
        activity.getHandler().post(new Runnable(){
            @Override
            public void run() {
                try {
                    if (activity != null) {
                        activity.connectionFailed();
                    }
                } catch (Exception ex) {
                }
            }
        });
    }

    /**
     * Called from native code to indicate that a connection has been
     * disconnected. This is triggered sometimes when the user disconnects, but
     * it may also be because the disconnect() call was made.
     *
     * It seems that this callback does not necessarily happen in the UI thread,
     * or as part of various run() calls; hence the "Runnable" behavior.
     */
    public void disconnected() {
        LogWrapper.i("disconnected() called by the native code, triggered by disconnect().");
        activity.getHandler().post(new Runnable(){
            @Override
            public void run() {
                try {
                    if (activity != null) {
                        activity.disconnected();
                    }
                } catch (Exception ex) {
                }
            }
        });
    }

    /**
     * Called from native code to indicate that authentication has failed.
     */
    public void authenticationFailed() {
        LogWrapper.e("Authentication failed");
        activity.getHandler().post(new Runnable(){
            @Override
            public void run() {
                try {
                    if (activity != null) {
                        activity.loginFailed();
                    }
                } catch (Exception ex) {
                }
            }
        });
    }

    // native methods
    public native void configure(String host, int port, String username, String password);
    public native void connect();
    public native void disconnect();
    public native int isDrawing();
    public native int cacheGDI(int imageid);
    public native void processTouch(int x, int y, int type);
    public native void sendKeyEvent(int key, int state);
    public native void updateGraphics(int updateFlag);
    public native int hasError();
    public native void resume();
    public native String getError();

	public boolean primaryMouseButtonDown = false;
}
