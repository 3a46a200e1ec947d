/*
 * Orders files by fullJID in natural order. A null fullJID sorts first, and two null values count
 * as equal.
 */
package com.welletro.pocketcloudfree.json.sort;

import com.welletro.pocketcloudfree.json.JSONFile;

import java.util.Comparator;

public class SortByFrom implements Comparator<JSONFile> {
	@Override
	public int compare(JSONFile f1, JSONFile f2) {
		if (f1.fullJID() == null) {
			return f2.fullJID() == null ? 0 : -1;
		}
		if (f2.fullJID() == null) {
			return 1;
		}
		return f1.fullJID().compareTo(f2.fullJID());
	}
}
