/*
 * Searches the local file system below a start folder on its own thread and posts the found files
 * to the browser as a "local" search result. Static state ties instances together: RUNNING is a
 * shared flag, self holds the newest instance, and SERCH_ID holds the id of the newest run. When
 * several searches overlap, only the latest one that matches the last search sequence number
 * publishes results. Create is the intended way to start a search.
 */
package com.welletro.pocketcloudfree.asynctask;

import com.welletro.pocketcloudfree.R;
import com.welletro.pocketcloudfree.browser.BrowserInterface;
import com.welletro.pocketcloudfree.connection.SessionInfo;
import com.welletro.pocketcloudfree.filebrowser.utils.AndroidSessionInfo;
import com.welletro.pocketcloudfree.filebrowser.utils.RequestMoreListener;
import com.welletro.pocketcloudfree.filebrowser.utils.SearchResult;
import com.welletro.pocketcloudfree.helper.IOUtils;
import com.welletro.pocketcloudfree.helper.LogWrapper;
import com.welletro.pocketcloudfree.json.JSONFile;
import com.welletro.pocketcloudfree.xmpp.XmppMessages;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.UUID;

public class LocalFileSearch extends Thread {
    private File startFolder;
    private List<JSONFile> foundFiles;
    private String searchTag;
    private BrowserInterface mInterface;
    private int attributes;
    private int seqId;
    private UUID local;
    /**
     * Shared by every instance: cancel, onCancelled and Create clear it, while the constructor and
     * run set it again.
     */
    public static boolean RUNNING = false;

    private static UUID SERCH_ID;
    public static LocalFileSearch self = null;

    public static void cancel() {
        RUNNING = false;
    }

    /**
     * Prefered method for creating the search class, which will
     * automatically stop any running searches from this class.
     * @param browserinterface
     * @param searchTag
     * @param att
     * @param startFolder
     * @param seqNo
     * @return
     */
    public static LocalFileSearch Create(BrowserInterface browserinterface, String searchTag, int att, File startFolder, int seqNo) {
        if (self != null) {
            // Clears the flag for the earlier search, though the constructor below sets it true
            // again at once; older runs are mainly filtered out by SERCH_ID.
            RUNNING = false;
        }
        self = new LocalFileSearch(browserinterface, searchTag, att, startFolder, seqNo);
        return self;
    }

    /**
     * Constructor.
     * @param browserinterface
     * @param searchTag
     * @param att
     * @param startFolder
     * @param seqNo
     */
    private LocalFileSearch(BrowserInterface browserinterface, String searchTag, int att, File startFolder, int seqNo) {
        super("LocalFileSearch");
        this.searchTag = searchTag;
        mInterface = browserinterface;
        attributes = att;
        this.startFolder = startFolder;
        seqId = seqNo;
        LocalFileSearch.RUNNING = true;
    }

    protected void onCancelled() {
        LocalFileSearch.RUNNING = false;
    }

    public boolean isRunning() {
        return LocalFileSearch.RUNNING;
    }

    /** {@inheritDoc} */
    @Override
    public void run() {
        local = UUID.randomUUID();
        // Each run overwrites the shared id with its own, so an earlier run still in progress no
        // longer matches it when it posts.
        SERCH_ID = local;
        LocalFileSearch.RUNNING = true;
        LogWrapper.v("Local search is running in: " + startFolder.getAbsolutePath());
        // The search receives this instance along with the start folder, attribute filter and tag.
        foundFiles = IOUtils.searchLocal(this, startFolder, attributes, searchTag, 1, mInterface);
        mInterface.getBrowserHandler().post(run);
    }

    private Runnable run = new Runnable() {
        @Override
        public void run() {
            // Publishes only when all four hold: no cancel cleared RUNNING, and no newer run
            // replaced SERCH_ID, a reference comparison that works because SERCH_ID was assigned
            // this same object. Also, seqId must equal the last search sequence from XmppMessages,
            // and a "local" search must be pending.
            if (RUNNING && SERCH_ID == local
                    && seqId == XmppMessages.getLastSearchSeq()
                    && mInterface.getPendingSearch().containsKey("local")) {
                mInterface.getPendingSearch().put("local", true);
                SearchResult search_result;
                // When a "local" result already exists, that stored object is passed on as it is;
                // foundFiles is used only when building a new one.
                if (mInterface.getSearchResults().containsKey("local")) {
                    search_result = (SearchResult) mInterface.getSearchResults().get("local");
                    mInterface.updateSearchResults(search_result);
                } else {
                    final String name = mInterface.getBrowserActivityContext().getResources().getString(R.string.my_device);
                    SessionInfo connection = AndroidSessionInfo.create(name);
                    RequestMoreListener listener = new RequestMoreListener(null, null, null, null, null, null, 0, false);
                    Date utilDate = null;
                    try {
                        // A fixed date is parsed from a literal for the new result; if parsing
                        // throws, utilDate stays null and is passed on as null.
                        utilDate = new SimpleDateFormat("yyyy/MM/dd").parse("2000/01/01");
                    } catch (Exception e) {
                        LogWrapper.e("Failed to format date.", e);
                    }
                    search_result = new SearchResult("local"
                            , connection
                            , foundFiles
                            , listener
                            , utilDate, mInterface);
                    mInterface.getSearchResults().put("local", search_result);
                    mInterface.updateSearchResults(search_result);
                }
            }
        }
    };
}
