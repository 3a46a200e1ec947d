/*
 * Base class for the browser fragments. It tracks whether the fragment is attached and logs attach
 * and detach. getSafeActivity falls back to a stored parent activity when getActivity() is null.
 * show and hide commit a fragment transaction while holding a static lock that every subclass
 * shares.
 */
package com.welletro.pocketcloudfree.filebrowser.fragments;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.SupportActivity;

import com.welletro.pocketcloudfree.filebrowser.utils.Constants;
import com.welletro.pocketcloudfree.helper.LogWrapper;

public abstract class ParentFragment extends Fragment {

    /**
     * Static, so one lock object is shared by every ParentFragment subclass; setLock replaces it
     * for all of them at once.
     */
    protected static Object lock = new Object();
    protected boolean isAttached = false;

    @Override
    public void onAttach(SupportActivity activity) {
        super.onAttach(activity);
        LogWrapper.d("****onAttach**** " + this + " to " + activity);
        isAttached = true;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        LogWrapper.d("****onDetach**** " + this);
        isAttached = false;
    }

    protected Activity getSafeActivity() {

        Activity activity = getActivity();
        if (activity == null) {
            LogWrapper.e("getActivity() returned null, isAttached? " + isAttached);
            // While detached, the activity stored in Constants.ParentFileBrowserActivity is
            // returned, cast to Activity.
            activity = (Activity) Constants.ParentFileBrowserActivity;
        }
        return activity;
    }

    public void show() {
        // Holding the shared lock means show and hide transactions from these fragments are
        // committed one at a time.
        synchronized (getLock()) {
            getSupportFragmentManager().beginTransaction().show(this).commit();
        }
    }

    public void hide() {
        synchronized (getLock()) {
            getSupportFragmentManager().beginTransaction().hide(this).commit();
        }
    }

    public static Object getLock() {
        return lock;
    }

    public static void setLock(Object lock) {
        ParentFragment.lock = lock;
    }
}
