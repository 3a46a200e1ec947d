package com.welletro.pocketcloudfree;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import com.welletro.pocketcloudfree.standin.ServiceStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GoogleCredentialValidatorTest {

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
    public void wrongPasswordIsReportedAsBadCredential() {
        Context context = RuntimeEnvironment.getApplication();
        server.setGooglePassword("me@example.com", "right");

        new GoogleCredentialValidator(context, "me@example.com", "wrong").run();

        assertEquals(Arrays.asList("POST /accounts/ClientLogin"), server.requests());
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        Intent last = sent.get(sent.size() - 1);
        assertEquals("com.welletro.pocketcloudfree.services.jingleservice.connection", last.getAction());
        assertEquals(-52, last.getIntExtra(Conf.JINGLE_STOP_CODE, 0));
    }
}
