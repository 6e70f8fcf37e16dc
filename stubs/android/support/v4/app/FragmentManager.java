/*
 * Stand-in for the Android support library: the members this project's code calls.
 * Written for this project; the work is handed on to the Android framework.
 */
package android.support.v4.app;

/**
 * Wraps the activity's framework fragment manager.
 */
public class FragmentManager {
	private final android.app.FragmentManager manager;

	public FragmentManager(android.app.FragmentManager manager) {
		this.manager = manager;
	}

	public FragmentTransaction beginTransaction() {
		return new FragmentTransaction(manager.beginTransaction());
	}
}
