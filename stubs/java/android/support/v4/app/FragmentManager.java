// Stand-in for android.support.v4.app.FragmentManager of the ActionBarSherlock 3.x support
// library: a thin wrapper over the platform android.app.FragmentManager.
package android.support.v4.app;

/**
 * Lookups go to the platform manager, while the support library keeps support fragments in its
 * own, separate manager.
 */
public class FragmentManager {
    final android.app.FragmentManager mManager;

    FragmentManager(android.app.FragmentManager manager) {
        mManager = manager;
    }

    public FragmentTransaction beginTransaction() {
        return new FragmentTransaction(mManager.beginTransaction());
    }

    public Fragment findFragmentById(int id) {
        return support(mManager.findFragmentById(id));
    }

    public Fragment findFragmentByTag(String tag) {
        return support(mManager.findFragmentByTag(tag));
    }

    public boolean executePendingTransactions() {
        return mManager.executePendingTransactions();
    }

    private static Fragment support(android.app.Fragment fragment) {
        return fragment instanceof Fragment ? (Fragment) fragment : null;
    }
}
