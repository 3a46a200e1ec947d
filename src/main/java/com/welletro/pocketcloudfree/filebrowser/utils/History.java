/*
 * Snapshot of one browsing location: the path plus the path-bar entries shown for it.
 */
package com.welletro.pocketcloudfree.filebrowser.utils;

import com.welletro.pocketcloudfree.fileoperations.Pair;

import java.util.ArrayList;
import java.util.List;

public class History {
    private String path;
    private List<Pair<String, String>> topPathBar;

    public History(String path, List<Pair<String, String>> incomingtopPathBar) {
        this.path = path;
        // Copies the incoming list, so later changes to the caller's list do not alter this
        // snapshot.
        topPathBar = new ArrayList<Pair<String, String>>(incomingtopPathBar);
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public List<Pair<String, String>> getTopPathBar() {
        return topPathBar;
    }

    /**
     * Unlike the constructor, this stores the given list itself without copying.
     */
    public void setTopPathBar(List<Pair<String, String>> topPathBar) {
        this.topPathBar = topPathBar;
    }
}
