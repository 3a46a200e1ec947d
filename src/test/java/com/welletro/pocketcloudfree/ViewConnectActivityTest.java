/*
 * Saves a View entry with an empty server, taps it in the home list, and checks two things: the
 * connect screen stays on top instead of moving on, and it shows the missing-data error.
 */
package com.welletro.pocketcloudfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ListView;

import com.welletro.pocketcloudfree.connection.ConnectionManager;
import com.welletro.pocketcloudfree.connection.types.ViewSessionInfo;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Connecting a View entry from the home list: what the broker step refuses. */
@RunWith(RobolectricTestRunner.class)
public class ViewConnectActivityTest {

    @Rule
    public final StandInServices services = new StandInServices();

    @Test
    public void viewEntryWithoutServerGivesTheMissingDataError() throws Exception {
        // Every other field is filled, so the empty viewServer is the case under test.
        ConnectionManager.getInstance(RuntimeEnvironment.getApplication()).save(new ViewSessionInfo.Builder()
                .name("Broker").viewServer("").viewPort(443).viewUsername("alice").viewPassword("secret")
                .domain("CORP").desktop("alice-desktop").build());
        AppDriver driver = new AppDriver();

        Activity home = ViewEditActivityTest.showsEntry(driver, "Broker");
        ListView list = home.findViewById(android.R.id.list);
        list.performItemClick(list.getChildAt(0), 0, 0);
        Activity top = driver.settle();

        // The connect screen is still on top rather than a session, and the error text has to
        // appear in the driver's screen description.
        assertEquals(ViewConnectActivity.class, top.getClass());
        assertTrue(driver.describe(), driver.describe().contains(top.getString(R.string.view_err_data_missing)));
    }

}
