// Stand-in for android.support.v4.app.ActionBar of the ActionBarSherlock 3.x support library:
// hands on to the platform action bar, and does nothing when the window has none. Tabs are the
// platform's tabs; their listener gets the support Tab and FragmentTransaction.
package android.support.v4.app;

/**
 * Only the window's platform action bar is used, while ActionBarSherlock 3.x draws its own where
 * the platform has none. Here, without one, each Tab wraps null, so its text and listener are
 * dropped and it is never added or selected.
 */
public class ActionBar {
    public static final int NAVIGATION_MODE_STANDARD = android.app.ActionBar.NAVIGATION_MODE_STANDARD;
    public static final int NAVIGATION_MODE_TABS = android.app.ActionBar.NAVIGATION_MODE_TABS;

    private final android.app.ActionBar mActionBar;

    ActionBar(android.app.ActionBar actionBar) {
        mActionBar = actionBar;
    }

    public void setDisplayHomeAsUpEnabled(boolean showHomeAsUp) {
        if (mActionBar != null) {
            mActionBar.setDisplayHomeAsUpEnabled(showHomeAsUp);
        }
    }

    public void setNavigationMode(int mode) {
        if (mActionBar != null) {
            mActionBar.setNavigationMode(mode);
        }
    }

    public Tab newTab() {
        return new Tab(mActionBar == null ? null : mActionBar.newTab());
    }

    public void addTab(Tab tab) {
        if (mActionBar != null && tab.mTab != null) {
            mActionBar.addTab(tab.mTab);
        }
    }

    public void selectTab(Tab tab) {
        if (mActionBar != null && tab.mTab != null) {
            mActionBar.selectTab(tab.mTab);
        }
    }

    public static class Tab {
        final android.app.ActionBar.Tab mTab;

        Tab(android.app.ActionBar.Tab tab) {
            mTab = tab;
        }

        public Tab setText(int resId) {
            if (mTab != null) {
                mTab.setText(resId);
            }
            return this;
        }

        public Tab setTabListener(final TabListener listener) {
            if (mTab != null) {
                mTab.setTabListener(new android.app.ActionBar.TabListener() {
                    @Override
                    public void onTabSelected(android.app.ActionBar.Tab tab, android.app.FragmentTransaction ft) {
                        listener.onTabSelected(Tab.this, new FragmentTransaction(ft));
                    }

                    @Override
                    public void onTabUnselected(android.app.ActionBar.Tab tab, android.app.FragmentTransaction ft) {
                        listener.onTabUnselected(Tab.this, new FragmentTransaction(ft));
                    }

                    @Override
                    public void onTabReselected(android.app.ActionBar.Tab tab, android.app.FragmentTransaction ft) {
                        listener.onTabReselected(Tab.this, new FragmentTransaction(ft));
                    }
                });
            }
            return this;
        }
    }

    public interface TabListener {
        void onTabSelected(Tab tab, FragmentTransaction ft);

        void onTabUnselected(Tab tab, FragmentTransaction ft);

        void onTabReselected(Tab tab, FragmentTransaction ft);
    }
}
