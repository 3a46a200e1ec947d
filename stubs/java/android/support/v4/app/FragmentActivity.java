// Stand-in for android.support.v4.app.FragmentActivity of the ActionBarSherlock 3.x support
// library. Fragments, menus and the action bar are the platform's (android.app); the support
// menu callbacks are reached from the platform ones.
package android.support.v4.app;

import android.app.Activity;
import android.support.v4.view.Menu;
import android.support.v4.view.MenuItem;

/**
 * The support library runs fragments in its own manager. Here the platform manager is wrapped once
 * and reused, so both getters reach the same fragments.
 */
public class FragmentActivity extends Activity implements SupportActivity {
    private FragmentManager mSupportFragmentManager;

    @Override
    public Activity asActivity() {
        return this;
    }

    public FragmentManager getSupportFragmentManager() {
        if (mSupportFragmentManager == null) {
            mSupportFragmentManager = new FragmentManager(getFragmentManager());
        }
        return mSupportFragmentManager;
    }

    public ActionBar getSupportActionBar() {
        return new ActionBar(getActionBar());
    }

    @Override
    public boolean onCreateOptionsMenu(android.view.Menu menu) {
        return onCreateOptionsMenu(SupportMenus.wrap(menu));
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(android.view.Menu menu) {
        return onPrepareOptionsMenu(SupportMenus.wrap(menu));
    }

    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(android.view.MenuItem item) {
        return onOptionsItemSelected(SupportMenus.wrap(item));
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }
}
