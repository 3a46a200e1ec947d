/*
 * Orders files by getDate in ascending natural order. A null file sorts before any non-null one,
 * and two nulls compare equal.
 */
package com.welletro.pocketcloudfree.json.sort;

import com.welletro.pocketcloudfree.json.JSONFile;

import java.util.Comparator;

public class SortByDate implements Comparator<JSONFile> {
	@Override
	public int compare(JSONFile f1, JSONFile f2) {
		if (f1 == null) {
			return f2 == null ? 0 : -1;
		}
		if (f2 == null) {
			return 1;
		}
		return f1.getDate().compareTo(f2.getDate());
	}
}
