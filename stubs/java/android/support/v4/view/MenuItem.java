// Stand-in for android.support.v4.view.MenuItem of the ActionBarSherlock 3.x support library:
// the platform menu item under the support type. The app receives it in
// FragmentActivity.onOptionsItemSelected and Fragment.onContextItemSelected.
package android.support.v4.view;

public interface MenuItem extends android.view.MenuItem {
}
