/*
 * Runs GoogleCredentialValidator directly on the calling thread against a server account set to
 * another password, then checks the single request it sent and the last broadcast it left.
 */
package com.welletro.pocketcloudfree;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;


import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GoogleCredentialValidatorTest {

    @Rule
    public final StandInServices server = new StandInServices();

    @Test
    public void wrongPasswordIsReportedAsBadCredential() {
        Context context = RuntimeEnvironment.getApplication();
        // The server accepts only "right" for this account, so the validator's "wrong" is
        // rejected.
        server.setGooglePassword("me@example.com", "right");

        new GoogleCredentialValidator(context, "me@example.com", "wrong").run();

        // Exactly one request is expected, so a retry after the rejection would fail here.
        assertEquals(Arrays.asList("POST /accounts/ClientLogin"), server.requests());
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        Intent last = sent.get(sent.size() - 1);
        assertEquals("com.welletro.pocketcloudfree.services.jingleservice.connection", last.getAction());
        // The test expects stop code -52; the 0 fallback, read when the extra is missing, fails
        // the check.
        assertEquals(-52, last.getIntExtra(Conf.JINGLE_STOP_CODE, 0));
    }
}
