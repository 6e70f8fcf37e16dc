package com.callevio.abdolhamidkechkkhotabsawti;

/**
 * Cache settings read by the activities' sync task. Both are on; nothing in the app changes them.
 */
public class CachePreferences {
	private static volatile boolean cachingEnabled = true;
	private static volatile boolean queueDownloadsEnabled = true;

	public static boolean isCachingEnabled() {
		return cachingEnabled;
	}

	public static boolean isQueueDownloadsEnabled() {
		return queueDownloadsEnabled;
	}
}
