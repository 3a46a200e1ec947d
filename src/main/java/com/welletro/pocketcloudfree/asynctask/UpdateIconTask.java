/*
 * Stores one icon from an icon reply and refreshes the browser. run parses the reply through
 * addIcon, which sets iconIndex and writes the icon file unless one with that index already
 * exists. On success the bitmap is read back from disk into the cache as a soft reference and the
 * callback is told to redraw; on failure the index is recorded as an error in the cache.
 */
package com.welletro.pocketcloudfree.asynctask;

import android.graphics.Bitmap;

import com.welletro.pocketcloudfree.adapters.IconCache;
import com.welletro.pocketcloudfree.browser.BrowserInterface;
import com.welletro.pocketcloudfree.helper.IOUtils;
import com.welletro.pocketcloudfree.helper.LogWrapper;
import com.welletro.pocketcloudfree.json.JsonIconResponse;

import java.lang.ref.SoftReference;

/**
 * This class is in charge of storing the icon returned by an icon request
 * on the filesystem and in the icon cache, and notifying the browser that
 * it should update the visible icons.
 */
public class UpdateIconTask extends Thread {
    private String data;
    private BrowserInterface callback;
    /**
     * Set by addIcon only when the reply carries an icon; run reads it afterwards.
     */
    private Integer iconIndex;
    /**
     * Static, so every instance of this task handles its reply one at a time under the same lock.
     */
    private static Object updateLock = new Object();
    private IconCache cache;

    public UpdateIconTask(String data, BrowserInterface callback, IconCache cache) {
        super("UpdateIconTask");
        this.data = data;
        this.callback = callback;
        this.cache = cache;
    }

    @Override
    public void run() {
        synchronized (updateLock) {
            if (addIcon(data)) {
                if (cache != null) {
                    Bitmap icon = IOUtils.getIcon("" + iconIndex);
                    LogWrapper.i("Icon was downloaded and cached, notifying adapter.");
                    cache.put(iconIndex, new SoftReference<Bitmap>(icon));
                }
                else
                    LogWrapper.i("There is no callback for UpdateIconTask, was user searching?");
                callback.notifyChanges();
            }
            else {
                LogWrapper.w("Failed to write icon to filesystem! (Low memory or disk space?)");
                if (cache != null) {
                    LogWrapper.w("Failed to add icon, adding error to cache for "+iconIndex);
                    cache.putError(iconIndex);
                }
            }
        }
    }

    private boolean addIcon(String command) {
        JsonIconResponse jsonicon = new JsonIconResponse(command);
        boolean result = false;
        if (jsonicon.getIcon() != null) {
            iconIndex = jsonicon.getIconIndex();
            // An icon already on disk counts as success and is not rewritten.
            if (IOUtils.hasIcon("" + jsonicon.getIconIndex())) {
                LogWrapper.w("Already have this icon! (do we replace it?)");
                result = true;
            } else {
                if (IOUtils.writeIcon("" + jsonicon.getIconIndex(), jsonicon.getIcon()))
                    result = true;
                else
                    result = false;
            }
        } 
        return result;
    }
}
