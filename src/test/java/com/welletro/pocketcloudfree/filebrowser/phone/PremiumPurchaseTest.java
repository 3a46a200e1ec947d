package com.welletro.pocketcloudfree.filebrowser.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.TextView;

import com.welletro.pocketcloudfree.R;
import com.welletro.pocketcloudfree.utils.AppUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Premium: a plan chosen in the browser's settings is not bought, since the market answers unpaid. */
@RunWith(RobolectricTestRunner.class)
public class PremiumPurchaseTest {

    @Rule
    public final SignedInBrowser app = new SignedInBrowser();

    /**
     * The 3-month plan of the premium pane goes to the browser's purchase; the billing stand-in
     * answers that the market cannot be reached, the browser says so, and the user stays unsubscribed.
     */
    @Test
    public void aChosenPlanEndsUnpaid() throws Exception {
        FileBrowserListActivity browser = app.open();

        shadowOf(browser).clickMenuItem(R.id.action_settings);
        Activity settings = app.driver.settle();
        assertEquals(FileBrowserSettingsActivity.class, settings.getClass());
        settings.findViewById(R.id.go_premium_btn).performClick();
        app.driver.settle();
        assertTrue(app.driver.describe(), app.driver.describe().contains(settings.getString(R.string.go3month_label)));

        settings.findViewById(R.id.go_premium_3mo_btn).performClick();
        app.driver.settle();
        assertTrue(app.driver.describe(), app.driver.describe().contains(settings.getString(R.string.cannot_connect_billing_message)));
        assertFalse(AppUtils.isSubscribed());
        assertEquals(settings.getString(R.string.go_premium), ((TextView) settings.findViewById(R.id.premium_label)).getText().toString());
    }
}
