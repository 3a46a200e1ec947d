package com.welletro.pocketcloudfree.json.sort;

import com.welletro.pocketcloudfree.json.JSONFile;

import java.util.Comparator;

public class SortByName implements Comparator<JSONFile> {
	@Override
	public int compare(JSONFile f1, JSONFile f2) {
		// A null getFN orders first, two nulls are equal; otherwise natural order.
		if (f1.getFN() == null) {
			return f2.getFN() == null ? 0 : -1;
		}
		if (f2.getFN() == null) {
			return 1;
		}
		return f1.getFN().compareTo(f2.getFN());
	}
}
