package com.welletro.pocketcloudfree.asynctask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.welletro.pocketcloudfree.Conf;
import com.welletro.pocketcloudfree.settings.Settings;
import com.welletro.pocketcloudfree.standin.ServiceStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AndroidAdMobValidatorTest {

    private final ServiceStandIn server = new ServiceStandIn();

    @Before
    public void setUp() throws Exception {
        server.start();
        System.setProperty(Conf.SERVICE_HOST_PROPERTY, server.url());
    }

    @After
    public void tearDown() {
        System.clearProperty(Conf.SERVICE_HOST_PROPERTY);
        server.stop();
    }

    @Test
    public void freeStartPingsTheAdStandInOnceAndRemembersIt() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Settings.getInstance(context).getEditor().putBoolean(Settings.Key.isAdMobValidated.name(), false).commit();

        new AndroidAdMobValidator(context).execute((Void[]) null).get();
        new AndroidAdMobValidator(context).execute((Void[]) null).get();

        List<String> requests = server.requests();
        assertEquals(1, requests.size());
        assertTrue(requests.get(0), requests.get(0).matches(
                "GET /f0\\?isu=[0-9a-f]{32}&md5=1&app_id=com\\.welletro\\.pocketcloudfree"));
        assertTrue(Settings.getInstance(context).adMobValidated());
    }
}
