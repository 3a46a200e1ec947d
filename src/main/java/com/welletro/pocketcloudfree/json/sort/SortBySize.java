/*
 * Orders files by ascending getFS, using comparisons rather than subtraction so no arithmetic
 * overflow can occur.
 */
package com.welletro.pocketcloudfree.json.sort;

import com.welletro.pocketcloudfree.json.JSONFile;

import java.util.Comparator;

public class SortBySize implements Comparator<JSONFile> {
	@Override
	public int compare(JSONFile f1, JSONFile f2) {
		return f1.getFS() < f2.getFS() ? -1 : (f1.getFS() == f2.getFS() ? 0 : 1);
	}
}
