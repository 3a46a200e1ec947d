/*
 * Loads a locally stored file icon, keyed by its integer index, on a background thread, either
 * into an IconCache or into an ImageView. Each static factory picks one target and starts the
 * task. doInBackground reads the icon and fills the cache, and onPostExecute, on the UI thread,
 * shows the bitmap in the view.
 */
package com.welletro.pocketcloudfree.asynctask;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.widget.ImageView;

import com.welletro.pocketcloudfree.adapters.IconCache;
import com.welletro.pocketcloudfree.helper.IOUtils;
import com.welletro.pocketcloudfree.helper.LogWrapper;

import java.lang.ref.SoftReference;

public class IconLoaderTaskFactory extends AsyncTask<Void, Void, Void> {
    private IconCache callback;
    private Bitmap icon;
    private ImageView view;
    private int iconIndex;

    public static AsyncTask<Void, Void, Void> executeFileIconLoader(IconCache callback, int iconIndex) {
        IconLoaderTaskFactory task = new IconLoaderTaskFactory(callback, iconIndex);
        // Before Honeycomb, execute is the only option. Later, cache loads are queued one at a
        // time on SERIAL_EXECUTOR, while view loads use the thread pool.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            return task.execute((Void[])null);
        }
        return task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, (Void[])null);
    }

    public static AsyncTask<Void, Void, Void> executeFileIconLoader(ImageView fileIcon, int iconIndex) {
        IconLoaderTaskFactory task = new IconLoaderTaskFactory(fileIcon, iconIndex);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            return task.execute((Void[])null);
        }
        return task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[])null);
    }

    private IconLoaderTaskFactory(IconCache fileIcons, int iconIndex) {
        super();
        this.callback = fileIcons;
        this.iconIndex = iconIndex;
    }

    private IconLoaderTaskFactory(ImageView view, int iconIndex) {
        super();
        this.view = view;
        this.iconIndex = iconIndex;
    }
    
    @Override
    protected Void doInBackground(Void... params) {
        String iconName = "" + iconIndex;
        if (IOUtils.hasIcon(iconName)) {
            icon = IOUtils.getIcon("" + iconIndex);
            // Skips indices the cache already holds, so duplicate requests do not replace a stored
            // entry.
            if (callback != null && !callback.hasBitmap(iconIndex)) {
                callback.put(iconIndex, new SoftReference<Bitmap>(icon));
            } else {
                LogWrapper.w("Ignoring icon load attempt, already loaded!");
            }
        } else if (callback != null){
            LogWrapper.w("There is no icon for " + iconName + ", using default.");
            // Records a SoftReference wrapping null, so the index has an entry even though no icon
            // file exists.
            callback.put(iconIndex, new SoftReference<Bitmap>(null));
        }
        return null;

    }

    @Override
    protected void onPostExecute(Void result) {
        if (view != null) {
            // icon stays null when no stored icon was found, in which case the view shows no
            // bitmap.
            view.setImageBitmap(icon);
            view.postInvalidate();
        }
    }
}
