/*
 * Base list fragment that gives the list screens the same attach tracking, activity fallback and
 * locked show and hide as ParentFragment. It does not log attach and detach, and its static lock
 * is a separate object from ParentFragment's, so transactions from the two base classes do not
 * wait on each other. isAttached becomes true in onAttach and false in onDetach.
 */
package com.welletro.pocketcloudfree.filebrowser.fragments;

import android.app.Activity;
import android.support.v4.app.ListFragment;
import android.support.v4.app.SupportActivity;

import com.welletro.pocketcloudfree.filebrowser.utils.Constants;
import com.welletro.pocketcloudfree.helper.LogWrapper;

/**
 * Base list fragment that tracks its attached state and provides
 * show and hide helpers.
 *
 */
public abstract class ParentListFragment extends ListFragment {

    /**
     * Static, so one lock object is shared by every ParentListFragment subclass; setLock swaps it
     * for all of them.
     */
    protected static Object lock = new Object();
    protected boolean isAttached = false;

    @Override
    public void onAttach(SupportActivity activity) {
        super.onAttach(activity);
        isAttached = true;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        isAttached = false;
    }

    protected Activity getSafeActivity() {

        Activity activity = getActivity();
        if (activity == null) {
            LogWrapper.e("getActivity() returned null, isAttached? " + isAttached);
            // When getActivity() is null, the parent browser activity stored in Constants is used
            // instead, cast to Activity.
            activity = (Activity) Constants.ParentFileBrowserActivity;
        }
        return activity;
    }

    public void show() {
        // Commits under the shared lock, so show and hide transactions from these list fragments
        // never overlap.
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
        ParentListFragment.lock = lock;
    }
}
