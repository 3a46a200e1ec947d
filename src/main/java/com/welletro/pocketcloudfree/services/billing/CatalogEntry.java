package com.welletro.pocketcloudfree.services.billing;

/**
 * An item that can be bought in the market. CATALOG holds one entry per ITEM, in ITEM order, so
 * CATALOG[item.ordinal()] is that item's entry.
 */
public class CatalogEntry {

	public enum ITEM {
		android_test_purchased,
		android_test_refunded,
		fb_sub_01_3months,
		fb_sub_01_12months
	}

	/** Market reserved test product ids, then the premium subscriptions. */
	public static final CatalogEntry[] CATALOG = new CatalogEntry[] {
		new CatalogEntry("android.test.purchased"),
		new CatalogEntry("android.test.refunded"),
		new CatalogEntry("fb_sub_01_3months"),
		new CatalogEntry("fb_sub_01_12months")
	};

	public final String sku;

	public CatalogEntry(String sku) {
		this.sku = sku;
	}
}
