// Stand-in for android.support.v4.view.Menu of the ActionBarSherlock 3.x support library:
// the platform menu under the support type. The app receives it in
// FragmentActivity.onCreateOptionsMenu/onPrepareOptionsMenu.
package android.support.v4.view;

public interface Menu extends android.view.Menu {
}
