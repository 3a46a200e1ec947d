/*
 * Checks that when LicenseCheckerService handles a successful add-license reply, it starts
 * UpdateCheckerService through an explicit component naming that class. The service is only built,
 * not created, and the reply's status carries a token object as text.
 */
package com.welletro.pocketcloudfree.services;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.robolectric.RuntimeEnvironment;

import com.welletro.pocketcloudfree.json.license.JsonLicenseCommand;
import com.welletro.pocketcloudfree.json.license.JsonStatus;
import com.welletro.pocketcloudfree.json.license.LicenseCommands;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LicenseCheckerServiceTest {

    @Test
    public void registeredLicenseStartsTheUpdateCheckByClass() {
        LicenseCheckerService service = Robolectric.buildService(LicenseCheckerService.class).get();
        String token = "{\"authToken\":\"t-1\",\"appVersion\":\"1.0\"}";

        service.handleLicenseResponse(new JsonLicenseCommand(LicenseCommands.ADD_LICENSE,
                new JsonStatus(1, token).toJsonString()));

        // The shadow application records the services started through it, and the next one
        // recorded must name UpdateCheckerService.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(UpdateCheckerService.class.getName(), started.getComponent().getClassName());
    }
}
