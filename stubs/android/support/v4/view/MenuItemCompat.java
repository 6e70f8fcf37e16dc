/*
 * Stand-in for the Android support library, in the obfuscated form this project's code calls.
 * Written for this project; the work is handed on to the Android framework.
 */
package android.support.v4.view;

import android.view.MenuItem;
import android.view.View;

import com.callevio.abdolhamidkechkkhotabsawti.R;

/**
 * Swaps a menu item's action view for the refresh spinner and back.
 */
public class MenuItemCompat {
	/**
	 * Shows the refresh spinner in place of the item.
	 */
	public static MenuItem b(MenuItem item) {
		return item.setActionView(R.layout.refresh_progress);
	}

	/**
	 * Restores the item.
	 */
	public static MenuItem a(MenuItem item) {
		return item.setActionView((View) null);
	}
}
