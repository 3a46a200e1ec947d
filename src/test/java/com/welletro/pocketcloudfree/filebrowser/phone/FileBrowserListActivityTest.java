/*
 * Runs the file browser end to end against the StandInServices rule. setUp writes a served folder
 * and a one-line roster, points system properties at both, signs in and opens the roster's Office
 * PC. Each test drives the UI only through the helpers at the bottom, which find rows, dialog
 * lists, text fields and buttons by their text and settle the AppDriver after every action. The
 * companion answers asynchronously, so screen checks go through shown(text), which settles until
 * the text appears. The tests cover browsing, download, rotation, a missing file, new folders,
 * rename and delete, copy and upload, and search.
 */
package com.welletro.pocketcloudfree.filebrowser.phone;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.welletro.pocketcloudfree.AppDriver;
import com.welletro.pocketcloudfree.R;
import com.welletro.pocketcloudfree.StandInServices;
import com.welletro.pocketcloudfree.cloud.SharedDialog;
import com.welletro.pocketcloudfree.fileoperations.ActiveFile;
import com.welletro.pocketcloudfree.fileoperations.queues.QueueManager;
import com.welletro.pocketcloudfree.helper.IOUtils;
import com.welletro.pocketcloudfree.jingle.JingleWrapper;
import com.welletro.pocketcloudfree.services.AutoDiscovery;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The file browser, started by its action after a Google sign-in: the sign-in stand-in's roster
 * names one computer, whose companion stand-in serves a temporary folder.
 */
@RunWith(RobolectricTestRunner.class)
public class FileBrowserListActivityTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Rule
    public final StandInServices services = new StandInServices();
    private final AppDriver driver = new AppDriver();
    /**
     * The folder the companion serves; tests inspect its files to confirm what the UI did.
     */
    private File served;
    private FileBrowserListActivity browser;

    @Before
    public void setUp() throws Exception {
        served = tmp.newFolder("served");
        new File(served, "docs").mkdir();
        write(new File(served, "docs/report.txt"), "quarterly report");
        write(new File(served, "notes.txt"), "note bytes");
        File roster = tmp.newFile("roster.txt");
        // The single roster line names the only computer, Office PC, which setUp and the copy test
        // select by that text.
        write(roster, "office@example.com/pc1 online, 00:11:22:33:44:55, Office PC, 3389, 5900, win-2.2.22\n");
        System.setProperty("pocketcloud.roster.file", roster.getPath());
        System.setProperty("pocketcloud.companion.root", served.getPath());

        driver.start(AppDriver.launcherIntent());
        // The Google sign-in as the wizard does it.
        JingleWrapper.getInstance().login(RuntimeEnvironment.getApplication(), "me@example.com", "secret");
        // Settles so that sign-in has finished before the browser activity is started.
        driver.settle();
        browser = (FileBrowserListActivity) driver.start(new Intent(FileBrowserListActivity.class.getName()));
        // Opening the computer leaves every test on its root folder, which lists docs and
        // notes.txt.
        click(browser.getComputerList().getListView(), "Office PC");
    }

    @Test
    public void theRosterComputerOpensOnItsFoldersAndBackGoesUp() {
        String root = shown("[notes.txt]");
        assertTrue(root, root.contains("[docs]"));

        click(files(), "docs");
        String docs = shown("[report.txt]");
        assertFalse(docs, docs.contains("[notes.txt]"));

        // The first back press returns from docs to the root. The second leaves the computer for
        // the discovered computers list.
        browser.onBackPressed();
        String back = shown("[notes.txt]");
        assertFalse(back, back.contains("[report.txt]"));

        browser.onBackPressed();
        driver.settle();
        assertTrue(shown(), shown().contains("Discovered computers (online)] [Office PC]"));
    }

    @Test
    public void aDownloadedFileMatchesAndIsListedAsCompletedTransfer() throws Exception {
        fileMenu("notes.txt", R.string.transfer, R.string.download);

        File downloaded = new File(IOUtils.getDownloadHome(), "notes.txt");
        // notes.txt holds the 10 bytes of "note bytes", so a length of 10 means the download has
        // finished.
        await(() -> downloaded.length() == 10);
        assertArrayEquals(Files.readAllBytes(new File(served, "notes.txt").toPath()), Files.readAllBytes(downloaded.toPath()));
        browser.showDownloadStatus();
        // The transfer list shows the file as 10 B of 10 B, and the first UI queue entry must be
        // COMPLETED.
        String transfers = shown("[notes.txt] [(10 B/10 B)]");
        assertTrue(transfers, transfers.contains("[notes.txt] [(10 B/10 B)]"));
        assertEquals(ActiveFile.FileState.COMPLETED, QueueManager.getInstance().getUIQueue().getQueue().get(0).getFileState());
    }

    @Test
    public void theDialogShownWhileALinkIsPreparedIsShownAgainAfterARotation() {
        // Shows the preparing dialog, then recreates the activity as a rotation does. The fragment
        // must come back under the tag "dialog" and still show the preparing text.
        browser.showDialogFragment(SharedDialog.PREPARING);
        driver.settle();

        Activity rotated = driver.recreate();

        assertTrue(rotated.getFragmentManager().findFragmentByTag("dialog") instanceof SharedDialog);
        String dialog = shown();
        assertTrue(dialog, dialog.contains(browser.getString(R.string.preparing)));
    }

    @Test
    public void aFileGoneFromTheComputerIsReportedWithTheCompanionsError() throws Exception {
        // With the file deleted first, the download draws the companion's file-record-not-found
        // error. The browser shows it under the remote error title, and nothing is written to the
        // download folder.
        new File(served, "notes.txt").delete();
        fileMenu("notes.txt", R.string.transfer, R.string.download);

        String error = "dialog: [" + browser.getString(R.string.err_from_remote_title) + "] ["
                + browser.getString(R.string.err_from_remote_103_file_record_not_found) + "]";
        assertTrue(shown(error), shown().contains(error));
        assertFalse(new File(IOUtils.getDownloadHome(), "notes.txt").exists());
    }

    @Test
    public void aNewFolderIsMadeAndAnInvalidNameIsRefusedWithItsMessage() {
        click(files(), "docs");
        menu(R.id.action_newfolder, "fresh");
        assertTrue(shown("[fresh]"), shown().contains("[fresh]"));
        assertTrue(new File(served, "docs/fresh").isDirectory());

        // A name containing : and ? is refused. docs then still holds only report.txt and fresh,
        // which gives the count of 2.
        menu(R.id.action_newfolder, "bad:name?");
        String refused = "[" + browser.getString(R.string.invalid_folder_name) + "]";
        assertTrue(shown(refused), shown().contains(refused));
        assertEquals(2, new File(served, "docs").list().length);
    }

    @Test
    public void renameAndDeleteChangeTheServedFolder() {
        // Renames through the edit menu, then deletes the renamed file. The await waits until the
        // row is gone and the root list, with docs, is shown again.
        fileMenu("notes.txt", R.string.edit, R.string.rename);
        type("renamed.txt");
        button(DialogInterface.BUTTON_POSITIVE);
        String renamed = shown("[renamed.txt]");
        assertFalse(renamed, renamed.contains("[notes.txt]"));
        assertTrue(new File(served, "renamed.txt").exists());

        fileMenu("renamed.txt", R.string.edit, R.string.delete);
        button(DialogInterface.BUTTON_POSITIVE);
        await(() -> !shown().contains("[renamed.txt]") && shown().contains("[docs]"));
        assertFalse(shown(), shown().contains("[renamed.txt]"));
        assertFalse(new File(served, "renamed.txt").exists());
    }

    @Test
    public void aCopyAndAnUploadLandInTheServedFolder() throws Exception {
        // copy_to opens a second browser as the target. Choosing Office PC, then docs, then the
        // drop button returns to the first browser and copies the file, leaving the source in
        // place.
        fileMenu("notes.txt", R.string.transfer, R.string.copy_to);
        FileBrowserListActivity target = (FileBrowserListActivity) driver.top();
        click(target.getComputerList().getListView(), "Office PC");
        click((ListView) target.findViewById(R.id.file_browser_fileslist_id), "docs");
        target.findViewById(R.id.drop_here_button).performClick();
        driver.settle();
        assertEquals(browser, driver.top());
        File copy = new File(served, "docs/notes.txt");
        await(copy::exists);
        assertArrayEquals("note bytes".getBytes(StandardCharsets.UTF_8), Files.readAllBytes(copy.toPath()));
        assertTrue(new File(served, "notes.txt").exists());

        click(files(), "docs");
        // The image comes from a file written to the download home. receiveResult hands its uri
        // back as the chooser's result, and the same seven bytes must land in docs.
        File photo = new File(IOUtils.getDownloadHome(), "photo.jpg");
        Files.write(photo.toPath(), new byte[] {1, 2, 3, 4, 5, 6, 7});
        shadowOf(browser).clickMenuItem(R.id.action_upload);
        driver.settle();
        choose(R.string.image);
        // The picker the chooser opens hands back the photo.
        shadowOf(browser).receiveResult(new Intent(Intent.ACTION_CHOOSER), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        assertTrue(shown("[photo.jpg]"), shown().contains("[photo.jpg]"));
        assertArrayEquals(new byte[] {1, 2, 3, 4, 5, 6, 7}, Files.readAllBytes(new File(served, "docs/photo.jpg").toPath()));
    }

    @Test
    public void aSearchFromTheComputerListFindsAFileByName() {
        // Search starts from the computer list, so the test first backs out of the computer.
        // Searching "report" must find report.txt but not notes.txt.
        browser.onBackPressed();
        driver.settle();
        menu(R.id.action_search, "report");
        String found = shown("[report.txt]");
        assertFalse(found, found.contains("[notes.txt]"));
    }

    private String shown() {
        return driver.describe();
    }

    /** What the screen shows once it holds the text (the companion answers a moment later). */
    private String shown(String text) {
        await(() -> shown().contains(text));
        return shown();
    }

    /**
     * Settles up to 40 times until done holds, and returns without failing on timeout. Callers
     * therefore assert afterwards and put the screen text in the message.
     */
    private void await(BooleanSupplier done) {
        for (int i = 0; i < 40 && !done.getAsBoolean(); i++) {
            driver.settle();
        }
    }

    private ListView files() {
        return (ListView) browser.findViewById(R.id.file_browser_fileslist_id);
    }

    /**
     * Waits for the text and finds the first row containing it. It fails with the screen text if
     * there is none, otherwise it clicks that row and settles.
     */
    private void click(ListView list, String text) {
        shown(text);
        int i = shadowOf(list).findIndexOfItemContainingText(text);
        assertTrue(text + " in " + shown(), i >= 0);
        shadowOf(list).performItemClick(i);
        driver.settle();
    }

    /** Long-presses a file, then picks the entries of the menus that open. */
    private void fileMenu(String file, int... entries) {
        shown(file);
        int i = shadowOf(files()).findIndexOfItemContainingText(file);
        assertTrue(file + " in " + shown(), i >= 0);
        // getChildAt indexes the visible children, so the adapter index is shifted by the first
        // visible position. The long press opens the file menu.
        files().getChildAt(i - files().getFirstVisiblePosition()).performLongClick();
        driver.settle();
        for (int entry : entries) {
            choose(entry);
        }
    }

    private void choose(int entry) {
        // Clicks the row whose text matches that string resource, in the first list of the latest
        // dialog.
        click(find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class), browser.getString(entry));
    }

    /** Picks an action bar item and answers the dialog it opens. */
    private void menu(int item, String text) {
        shadowOf(browser).clickMenuItem(item);
        driver.settle();
        type(text);
        button(DialogInterface.BUTTON_POSITIVE);
    }

    /**
     * Sets the text of the first EditText found in the latest dialog.
     */
    private void type(String text) {
        find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), EditText.class).setText(text);
    }

    private void button(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        driver.settle();
    }

    /**
     * Depth-first search from view, the view itself included, for the first view of the given
     * type. Returns null if none is found.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void write(File file, String text) throws Exception {
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }
}
