// Stand-in for android.support.v4.app.Fragment of the ActionBarSherlock 3.x support library:
// a platform android.app.Fragment that also calls the support callbacks (onAttach with the
// SupportActivity, onContextItemSelected with a support MenuItem).
package android.support.v4.app;

import android.app.Activity;
import android.support.v4.view.MenuItem;

public class Fragment extends android.app.Fragment {

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof SupportActivity) {
            onAttach((SupportActivity) activity);
        }
    }

    public void onAttach(SupportActivity activity) {
    }

    public FragmentManager getSupportFragmentManager() {
        android.app.FragmentManager manager = getFragmentManager();
        return manager == null ? null : new FragmentManager(manager);
    }

    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        return onContextItemSelected(SupportMenus.wrap(item));
    }

    public boolean onContextItemSelected(MenuItem item) {
        return false;
    }
}
