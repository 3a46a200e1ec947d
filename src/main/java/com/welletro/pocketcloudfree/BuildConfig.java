package com.welletro.pocketcloudfree;

public final class BuildConfig {
	public final static boolean DEBUG = false;
}
