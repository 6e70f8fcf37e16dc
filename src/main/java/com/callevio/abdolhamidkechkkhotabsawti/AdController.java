package com.callevio.abdolhamidkechkkhotabsawti;

import android.app.Activity;
import android.content.Context;
import android.widget.LinearLayout;

/**
 * Ad stand-in: the app ships with no ad network, so every call does nothing and the ad container
 * stays empty.
 */
public class AdController {
	public static void loadAd(Activity activity, LinearLayout container) {
	}

	public static void onActivityRestart() {
	}

	public static void release(Context context) {
	}

	public static void onAdFlowComplete() {
	}
}
