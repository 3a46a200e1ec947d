package com.welletro.pocketcloudfree.filebrowser.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.welletro.pocketcloudfree.AppDriver;
import com.welletro.pocketcloudfree.Conf;
import com.welletro.pocketcloudfree.R;
import com.welletro.pocketcloudfree.WizardActivity;
import com.welletro.pocketcloudfree.services.AutoDiscovery;
import com.welletro.pocketcloudfree.standin.ServiceStandIn;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.rules.ExternalResource;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The way to the file browser for its tests (a @Rule): the app starts from the launcher with the
 * web-service stand-in, one computer in the roster served by the companion stand-in from a
 * temporary folder, the user signs in with Google in the wizard and the browser is opened by its
 * action. Android
 * creates the AutoDiscovery service that the splash screen starts; Robolectric only records the
 * start, so it is created here.
 */
public class SignedInBrowser extends ExternalResource {

    public static final String COMPUTER = "Office PC";

    private final TemporaryFolder tmp = new TemporaryFolder();
    public final ServiceStandIn services = new ServiceStandIn();
    public final AppDriver driver = new AppDriver();

    /** Puts a file at path (e.g. "docs/report.txt") in the folder the computer serves. */
    public void serve(String path, byte[] content) throws IOException {
        File file = new File(folder(), path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content);
    }

    public FileBrowserListActivity open() throws Exception {
        File folder = folder();
        File roster = tmp.newFile("roster");
        Files.write(roster.toPath(), ("office@example.com/pc1 online, 00:11:22:33:44:55, " + COMPUTER
                + ", 3389, 5900, win-2.2.22\n").getBytes(StandardCharsets.UTF_8));
        System.setProperty("pocketcloud.roster.file", roster.getPath());
        System.setProperty("pocketcloud.companion.root", folder.getPath());
        services.setCompanionFolder(folder);
        services.start();
        System.setProperty(Conf.SERVICE_HOST_PROPERTY, services.url());

        Activity wizard = driver.start(AppDriver.launcherIntent());
        wizard.findViewById(R.id.wizard_setup).performClick();
        driver.settle();
        View login = wizard.findViewById(R.id.login);
        ((TextView) login.findViewById(R.id.wizard_username)).setText("me@example.com");
        ((TextView) login.findViewById(R.id.wizard_password)).setText("secret");
        ((CheckBox) login.findViewById(R.id.check_agree)).setChecked(true);
        login.findViewById(R.id.wizard_login_gmail_btn).performClick();
        waitFor(wizard.getString(R.string.install_pocketcloud_on_computers));
        wizard.findViewById(R.id.wizard_completed).performClick();
        Activity home = driver.settle();
        assertTrue(driver.describe(), driver.describe().contains(COMPUTER));

        home.startActivity(new Intent(FileBrowserListActivity.class.getName()));
        return (FileBrowserListActivity) driver.settle();
    }

    /** Opens the computer, then its folder, and long-presses the file there: the file options. */
    public void pressFile(FileBrowserListActivity browser, String folder, String file) throws InterruptedException {
        click((ListView) browser.findViewById(android.R.id.list), COMPUTER);
        waitFor(folder);
        ListView files = (ListView) browser.findViewById(R.id.file_browser_fileslist_id);
        click(files, folder);
        waitFor(file);
        longPress(files, file);
        driver.settle();
    }

    private File folder() {
        File folder = new File(tmp.getRoot(), "companion");
        folder.mkdir();
        return folder;
    }

    @Override
    protected void before() throws Throwable {
        tmp.create();
    }

    @Override
    protected void after() {
        services.stop();
        System.clearProperty(Conf.SERVICE_HOST_PROPERTY);
        System.clearProperty("pocketcloud.roster.file");
        System.clearProperty("pocketcloud.companion.root");
        tmp.delete();
    }


    /** Lets the app run until the screen or its dialog shows text (replies come from other threads). */
    public void waitFor(String text) throws InterruptedException {
        for (int i = 0; i < 100 && !driver.describe().contains(text); i++) {
            driver.settle();
            Thread.sleep(100);
        }
        assertTrue(driver.describe(), driver.describe().contains(text));
    }

    /** Taps the row of list that shows text. */
    public static void click(ListView list, String text) {
        View row = row(list, text);
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
    }

    /** Long-presses the row of list that shows text (its context menu). */
    public static void longPress(ListView list, String text) {
        list.showContextMenuForChild(row(list, text));
    }

    /** Taps the item of the open list dialog that shows text. */
    public void choose(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        click(list(dialog.getWindow().getDecorView()), text);
        driver.settle();
    }

    public static View row(ListView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (text(list.getChildAt(i)).contains(text)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("No row shows " + text);
    }

    private static String text(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText() + "|";
        }
        StringBuilder text = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                text.append(text(((ViewGroup) view).getChildAt(i)));
            }
        }
        return text.toString();
    }

    private static ListView list(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView list = list(((ViewGroup) view).getChildAt(i));
                if (list != null) {
                    return list;
                }
            }
        }
        return null;
    }
}
