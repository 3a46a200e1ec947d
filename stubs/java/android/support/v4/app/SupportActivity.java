// Stand-in for android.support.v4.app.SupportActivity of the ActionBarSherlock 3.x support
// library: the host of support fragments, as handed to Fragment.onAttach(SupportActivity).
package android.support.v4.app;

import android.app.Activity;

public interface SupportActivity {
    Activity asActivity();
}
