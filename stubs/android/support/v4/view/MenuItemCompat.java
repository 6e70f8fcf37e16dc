/*
 * Stand-in for the Android support library: the members this project's code calls.
 * Written for this project; the work is handed on to the Android framework.
 */
package android.support.v4.view;

import android.view.MenuItem;
import android.view.View;

/**
 * Sets a menu item's action view.
 */
public class MenuItemCompat {
	public static MenuItem setActionView(MenuItem item, int resId) {
		return item.setActionView(resId);
	}

	public static MenuItem setActionView(MenuItem item, View view) {
		return item.setActionView(view);
	}
}
