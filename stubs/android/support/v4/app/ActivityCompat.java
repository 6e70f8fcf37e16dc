/*
 * Stand-in for the Android support library: the members this project's code calls.
 * Written for this project; the work is handed on to the Android framework.
 */
package android.support.v4.app;

import android.app.Activity;
import android.os.Build;
import android.os.Process;

/**
 * Runtime permission requests.
 */
public class ActivityCompat {
	public static boolean shouldShowRequestPermissionRationale(Activity activity, String permission) {
		return Build.VERSION.SDK_INT >= 23 && activity.shouldShowRequestPermissionRationale(permission);
	}

	/**
	 * Below API 23 the result is the install-time grant, delivered at once.
	 */
	public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
		if (Build.VERSION.SDK_INT >= 23) {
			activity.requestPermissions(permissions, requestCode);
			return;
		}
		final int[] results = new int[permissions.length];
		for (int i = 0; i < permissions.length; i++) {
			results[i] = activity.checkPermission(permissions[i], Process.myPid(), Process.myUid());
		}
		activity.onRequestPermissionsResult(requestCode, permissions, results);
	}
}
