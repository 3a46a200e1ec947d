package com.welletro.pocketcloudfree;

import android.content.Intent;
import android.net.Uri;

import com.welletro.pocketcloudfree.standin.ServiceStandIn;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The README's start command: starts the app under Robolectric as Android's launcher would, with
 * its web services answered by the stand-in server on this machine, and prints each screen it
 * reaches. Options (system properties): app.qualifiers (e.g. a tablet screen), app.data (a VIEW
 * intent's URI instead of the launcher), app.debug (launch with FLAG_DEBUG_LOG_RESOLUTION),
 * app.folder (the folder the stand-in server serves).
 */
@RunWith(RobolectricTestRunner.class)
public class AppRun {

    @Test
    public void run() throws Exception {
        String folder = System.getProperty("app.folder");
        ServiceStandIn services = folder == null ? new ServiceStandIn() : new ServiceStandIn(new File(folder));
        services.start();
        System.setProperty(Conf.SERVICE_HOST_PROPERTY, services.url());
        try {
            String qualifiers = System.getProperty("app.qualifiers");
            if (qualifiers != null) {
                RuntimeEnvironment.setQualifiers(qualifiers);
            }
            Intent intent = AppDriver.launcherIntent();
            String data = System.getProperty("app.data");
            if (data != null) {
                intent.setAction(Intent.ACTION_VIEW).setData(Uri.parse(data));
            }
            if (Boolean.getBoolean("app.debug")) {
                intent.addFlags(Intent.FLAG_DEBUG_LOG_RESOLUTION);
            }
            AppDriver driver = new AppDriver();
            driver.trace(System.out);
            driver.start(intent);
        } finally {
            services.stop();
        }
    }
}
