/*
 * Starts the app on a fresh install in the first-run wizard and checks four things: skipping it,
 * the Google page's refusal of empty fields and of a failed login, the user agreement screen, and
 * the explanation dialogs and account link. Its static helpers and data are shared with the
 * sign-in test classes. ROSTER and CCM_LIST are written to temporary files by write,
 * signInWithGoogle and signInWithCCM fill in and submit the wizard's pages, and awaitText lets the
 * app run until a text shows. Each helper ends with a settle so the next step sees the result.
 */
package com.welletro.pocketcloudfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.welletro.pocketcloudfree.jingle.JingleWrapper;
import com.welletro.pocketcloudfree.services.AutoDiscovery;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * First-run wizard from the app's start on a fresh install: skip, the Google page's explanations
 * and account link, and sign-in refused. The sign-ins that succeed are in their own classes (the
 * native stand-ins keep a sign-in per JVM).
 */
@RunWith(RobolectricTestRunner.class)
public class WizardActivityTest {

    /**
     * One computer per line; the Google sign-in test expects the online pc1 listed as "[Office PC]
     * [Available]" and the offline pc2 as "[Home Mac] [Unavailable]".
     */
    static final String ROSTER =
        "office@example.com/pc1 online, 00:11:22:33:44:55, Office PC, 3389, 5900, win-2.0.14, 5900\n"
        + "office@example.com/pc2 offline, 00:11:22:33:44:66, Home Mac, 3389, 5900, mac-2.0.14, 5900\n";
    /**
     * A one-item list whose configuration items give the host under "full address" and the name
     * the home list shows as "[Managed Desk]".
     */
    static final String CCM_LIST =
        "[{\"configurationItems\":[{\"itemKey\":\"full address\",\"itemValue\":\"ccm-host1\",\"valueType\":1},"
        + "{\"itemKey\":\"name\",\"itemValue\":\"Managed Desk\",\"valueType\":1}]}]";

    @Rule
    public final StandInServices services = new StandInServices();
    private final AppDriver driver = new AppDriver();

    @Test
    public void skipReachesTheHomeScreen() {
        Activity wizard = driver.start(AppDriver.launcherIntent());
        wizard.findViewById(R.id.skip_wizard).performClick();

        assertEquals(ConnectionListActivity.class, driver.settle().getClass());
    }

    @Test
    public void missingCredentialsAreRefusedAndAFailedLoginShowsInvalidCredentials() {
        Activity wizard = driver.start(AppDriver.launcherIntent());
        // An empty user name is refused first with a toast, then a filled user name with an empty
        // password, and neither attempt logs in.
        signInWithGoogle(driver, "", "");
        assertEquals(wizard.getString(R.string.username_required), ShadowToast.getTextOfLatestToast());
        signInWithGoogle(driver, "office@example.com", "");
        assertEquals(wizard.getString(R.string.password_required), ShadowToast.getTextOfLatestToast());
        assertFalse(JingleWrapper.getInstance().isLoggedIn());

        // What the service reports when the Jingle login fails; ClientLogin then refuses the password.
        services.setGooglePassword("office@example.com", "right");
        // The status arrives as it would from the running service and carries a password that
        // differs from the one registered just above.
        Robolectric.buildService(AutoDiscovery.class).get().statusNotification(-2, "office@example.com", "wrong");
        awaitText(driver, wizard.getString(R.string.invalid_password_or_username));
    }

    @Test
    public void userAgreementLinkShowsTheAgreements() {
        driver.start(AppDriver.launcherIntent()).findViewById(R.id.wizard_setup).performClick();
        driver.settle().findViewById(R.id.user_agreement).performClick();
        Activity agreement = driver.settle();

        assertEquals(UserAgreementContentActivity.class, agreement.getClass());
        String[] titles = agreement.getResources().getStringArray(R.array.user_agreement_titles);
        TextView title = (TextView) agreement.findViewById(R.id.content_title);
        // The first title shows on opening; tapping eula switches to the third.
        assertEquals(titles[0], title.getText().toString());
        agreement.findViewById(R.id.eula).performClick();
        assertEquals(titles[2], title.getText().toString());
    }

    @Test
    public void googlePageExplainsGoogleAndLinksToANewAccount() {
        Activity wizard = driver.start(AppDriver.launcherIntent());
        wizard.findViewById(R.id.wizard_setup).performClick();
        driver.settle();

        wizard.findViewById(R.id.whygoogle).performClick();
        driver.settle();
        assertTrue(driver.describe(), driver.describe().contains(wizard.getString(R.string.jingle_google_login_exp)));
        // The first explanation dialog is dismissed so it does not stay open under the second one.
        ShadowDialog.getLatestDialog().dismiss();
        wizard.findViewById(R.id.wizard_why_google).performClick();
        driver.settle();
        assertTrue(driver.describe(), driver.describe().contains(wizard.getString(R.string.why_google_explanation)));

        TextView account = (TextView) wizard.findViewById(R.id.wizard_create_account);
        assertTrue(account.isShown());
        assertEquals(1, ((Spanned) account.getText()).getSpans(0, account.length(), URLSpan.class).length);
    }

    /** Fills in the wizard's Google page (reached from the intro, user agreement ticked) and signs in. */
    static void signInWithGoogle(AppDriver driver, String user, String password) {
        Activity wizard = driver.top();
        // The login page is opened from the intro only when it is not already showing, so the
        // helper also works when the page is already up, as when it is reached from Settings.
        if (!wizard.findViewById(R.id.login).isShown()) {
            wizard.findViewById(R.id.wizard_setup).performClick();
            driver.settle();
        }
        // The agreement box is ticked on every call, whatever its state before.
        View login = wizard.findViewById(R.id.login);
        ((CheckBox) login.findViewById(R.id.check_agree)).setChecked(true);
        ((TextView) login.findViewById(R.id.wizard_username)).setText(user);
        ((TextView) login.findViewById(R.id.wizard_password)).setText(password);
        login.findViewById(R.id.wizard_login_gmail_btn).performClick();
        driver.settle();
    }

    /** Fills in the wizard's CCM page, with the server address field the developer setting shows. */
    static void signInWithCCM(AppDriver driver, String url, String user, String password) {
        // The address field shows only with the developer setting on, so callers turn that setting
        // on first.
        View ccm = driver.top().findViewById(R.id.login_ccm);
        ((TextView) ccm.findViewById(R.id.stratus_url)).setText(url);
        ((TextView) ccm.findViewById(R.id.wizard_username)).setText(user);
        ((TextView) ccm.findViewById(R.id.wizard_password)).setText(password);
        ccm.findViewById(R.id.wizard_login_ccm_btn).performClick();
        driver.settle();
    }

    /** Sign-in work polls for seconds: lets the app run until the screen shows the text. */
    static void awaitText(AppDriver driver, String text) {
        // At most 40 settles; the loop stops early once the text is there, and the assertion
        // reports the screen description if it never appears.
        for (int i = 0; i < 40 && !driver.describe().contains(text); i++) {
            driver.settle();
        }
        assertTrue(driver.describe(), driver.describe().contains(text));
    }

    static String write(String name, String content) throws Exception {
        // A fresh temporary file named after the prefix is written in UTF-8 and removed when the
        // JVM exits; the tests put its path into the file system properties.
        File file = File.createTempFile(name, ".txt");
        file.deleteOnExit();
        Files.write(file.toPath(), content.getBytes("UTF-8"));
        return file.getPath();
    }
}
