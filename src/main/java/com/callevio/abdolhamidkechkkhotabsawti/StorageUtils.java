/*
 * Reports external storage writable only when its state is MEDIA_MOUNTED, not read-only.
 */
package com.callevio.abdolhamidkechkkhotabsawti;

import android.os.Environment;

/**
 * External storage checks.
 */
public class StorageUtils {
	public static boolean isStorageWritable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
