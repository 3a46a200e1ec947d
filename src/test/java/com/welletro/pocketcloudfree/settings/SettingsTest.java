/*
 * Checks that Settings keeps values without an explicit commit. Credentials set through the editor
 * and rate-reminder counts must read back after Settings is initialised again. The test also reads
 * the shared preferences directly to show that the stored Google password differs from its plain
 * text. tearDown shuts Settings down after each test.
 */
package com.welletro.pocketcloudfree.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotEquals;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        Settings.shutdown();
    }

    @Test
    public void credentialsAreKeptWithoutCommitAndStoredObscured() {
        Settings.initialize(context);
        // As JingleLoginActivity and WizardActivity do: no commit after the credential setters.
        Settings.getInstance(context).getEditor().putCredentials("me@example.com", "pw-1");
        Settings.getInstance(context).getEditor().putCCMCredentials("admin@example.com", "pw-2");

        // Calling initialize again before reading checks that the values outlast a fresh
        // initialisation, not just the instance that set them.
        Settings.initialize(context);
        Settings settings = Settings.getInstance(context);
        assertEquals("me@example.com", settings.getString(Settings.Key.GoogleEmail));
        assertEquals("pw-1", settings.getString(Settings.Key.GooglePassword));
        assertEquals("pw-2", settings.getString(Settings.Key.CCMPassword));

        String raw = context.getSharedPreferences(Settings.key, Context.MODE_PRIVATE)
                .getString(Settings.Key.GooglePassword.name(), null);
        assertNotNull(raw);
        // Checks only that the raw value exists and is not the plain password; the form it takes
        // is not tested.
        assertNotEquals("pw-1", raw);
    }

    @Test
    public void rateCountersSurviveAsNumbers() {
        Settings.initialize(context);
        Settings.getInstance(context).incrementRateReminder();
        Settings.getInstance(context).incrementRateReminder();

        Settings.initialize(context);
        // Two increments must read back as the int 2 through getInt.
        assertEquals(2, Settings.getInstance(context).getInt(Settings.Key.RateAppCount, 0));
    }
}
