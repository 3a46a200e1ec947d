// Stand-in for android.support.v4.app.ActionBar of the ActionBarSherlock 3.x support library:
// hands on to the platform action bar, and does nothing when the window has none.
package android.support.v4.app;

public class ActionBar {
    private final android.app.ActionBar mActionBar;

    ActionBar(android.app.ActionBar actionBar) {
        mActionBar = actionBar;
    }

    public void setDisplayHomeAsUpEnabled(boolean showHomeAsUp) {
        if (mActionBar != null) {
            mActionBar.setDisplayHomeAsUpEnabled(showHomeAsUp);
        }
    }
}
