/*
 * Stand-in for the Android support library, in the obfuscated form this project's code calls.
 * Written for this project; the work is handed on to the Android framework.
 */
package android.support.v7.app;

/**
 * Wraps the framework action bar.
 */
public class ActionBar {
	private final android.app.ActionBar actionBar;

	ActionBar(android.app.ActionBar actionBar) {
		this.actionBar = actionBar;
	}

	/**
	 * No logo.
	 */
	public void a() {
		actionBar.setDisplayUseLogoEnabled(false);
	}

	/**
	 * No home icon.
	 */
	public void b() {
		actionBar.setDisplayShowHomeEnabled(false);
	}

	/**
	 * Up arrow.
	 */
	public void a(boolean show) {
		actionBar.setDisplayHomeAsUpEnabled(show);
	}

	/**
	 * Title shown.
	 */
	public void b(boolean show) {
		actionBar.setDisplayShowTitleEnabled(show);
	}

	/**
	 * Custom view shown.
	 */
	public void c(boolean show) {
		actionBar.setDisplayShowCustomEnabled(show);
	}

	public void a(int titleRes) {
		actionBar.setTitle(titleRes);
	}
}
