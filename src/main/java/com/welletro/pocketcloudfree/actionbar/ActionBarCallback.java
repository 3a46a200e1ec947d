package com.welletro.pocketcloudfree.actionbar;

/**
 * Implemented by the file-browser host activity; fragments and tasks use it to update its action
 * bar.
 */
public interface ActionBarCallback {

    /**
     * Rebuilds the action bar items for what is showing now.
     */
    void prepareMenuItems();

    /**
     * Shows or hides the busy indicator in the action bar.
     */
    void setProgressIndicatorEnabled(boolean enabled);
}
