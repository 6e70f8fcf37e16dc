/*
 * Stand-in for the Android support library: the members this project's code calls.
 * Written for this project; the work is handed on to the Android framework.
 */
package android.support.v4.content;

import android.content.Context;
import android.os.Process;

/**
 * Permission check for this process.
 */
public class ContextCompat {
	public static int checkSelfPermission(Context context, String permission) {
		return context.checkPermission(permission, Process.myPid(), Process.myUid());
	}
}
