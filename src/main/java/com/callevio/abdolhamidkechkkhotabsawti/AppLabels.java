package com.callevio.abdolhamidkechkkhotabsawti;

import android.content.Context;

/** The application label from the manifest. */
public class AppLabels {
	public static int getLabelResId(Context context) {
		return context.getApplicationInfo().labelRes;
	}

	/** The text of labelResId, or the application label when the id is 0. */
	public static String getLabel(Context context, int labelResId) {
		if (labelResId == 0) return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
		return context.getString(labelResId);
	}
}
