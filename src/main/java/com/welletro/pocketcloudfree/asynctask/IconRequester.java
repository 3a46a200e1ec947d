package com.welletro.pocketcloudfree.asynctask;

import android.content.Context;

import com.welletro.pocketcloudfree.adapters.FileArrayAdapter;
import com.welletro.pocketcloudfree.helper.IOUtils;
import com.welletro.pocketcloudfree.json.JSONFile;
import com.welletro.pocketcloudfree.xmpp.XmppMessages;

import java.util.ArrayList;
import java.util.List;

/**
 * Automatically requests icons from a remote xmpp peer, given the list
 * of files which need to have them downloaded.
 */
public class IconRequester extends Thread {

    private final Context context;
    private List<JSONFile> files;
    /**
     * Static, so every requester instance sends its batch one at a time.
     */
    private static Object iconLock = new Object();

    public IconRequester(FileArrayAdapter fileAdapter, Context context) {
        this.context = context;
        // Copies the adapter's items now, so later adapter changes do not affect this batch.
        files = new ArrayList<JSONFile>();
        for (int i=0;i<fileAdapter.getCount();i++) {
            files.add(fileAdapter.getItem(i));
        }
    }

    /**
     * Constructor.
     */
    public IconRequester(List<JSONFile> files, Context context) {
        super("IconRequester");
        // Copied so that changes to the caller's list after construction do not affect the run.
        this.files = new ArrayList<JSONFile>();
        this.files.addAll(files);
        this.context = context;
    }

    /** {@inheritDoc} */
    @Override
    public void run() {
        synchronized (iconLock) {
            for (JSONFile file:files) {
                if (!hasIcon(file)) {
                    XmppMessages.sendIconRequest(context, file.getII(), file.fullJID());
                }
            }
        }
    }

    /**
     * Determines if the file has an icon, but also whether the icon is outdated
     * based on FT attribute.
     * @param file
     * @return true if the file has an icon which is stored locally and
     * is not flagged as outdated.
     */
    private boolean hasIcon(JSONFile file) {
        // A request is sent when the file reports no icon, no local icon is stored, or FT is 1,
        // which flags the icon as outdated.
        return file.hasIcon() && IOUtils.hasIcon(""+file.getII()) && file.getFT() != 1;
    }
}
