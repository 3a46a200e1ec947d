/*
 * Clears the isAdMobValidated setting and runs the ad validator twice against the StandInServices
 * rule. It checks that only the first run sends a request and that the setting then reads as
 * validated.
 */
package com.welletro.pocketcloudfree.asynctask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.welletro.pocketcloudfree.StandInServices;
import com.welletro.pocketcloudfree.settings.Settings;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AndroidAdMobValidatorTest {

    @Rule
    public final StandInServices server = new StandInServices();

    @Test
    public void freeStartPingsTheAdStandInOnceAndRemembersIt() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Settings.getInstance(context).getEditor().putBoolean(Settings.Key.isAdMobValidated.name(), false).commit();

        new AndroidAdMobValidator(context).execute((Void[]) null).get();
        // The second run must find the flag saved by the first and send nothing, so exactly one
        // request is recorded.
        new AndroidAdMobValidator(context).execute((Void[]) null).get();

        List<String> requests = server.requests();
        assertEquals(1, requests.size());
        // The request must be a GET of /f0 with isu as 32 lowercase hex digits, then md5=1 and the
        // package name as app_id. The request text serves as the failure message.
        assertTrue(requests.get(0), requests.get(0).matches(
                "GET /f0\\?isu=[0-9a-f]{32}&md5=1&app_id=com\\.welletro\\.pocketcloudfree"));
        assertTrue(Settings.getInstance(context).adMobValidated());
    }
}
