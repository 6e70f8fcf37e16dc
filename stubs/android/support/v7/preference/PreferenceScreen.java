/*
 * Stand-in for the Android support library: the members this project's code calls.
 * Written for this project; the work is handed on to the Android framework.
 */
package android.support.v7.preference;

/**
 * Wraps a framework preference screen.
 */
public class PreferenceScreen extends Preference {
	PreferenceScreen(android.preference.PreferenceScreen screen) {
		super(screen);
	}

	/**
	 * Detaches a replaced screen; nothing to do, the framework owns it.
	 */
	public void onDetached() {
	}

	public Preference findPreference(CharSequence key) {
		return wrap(((android.preference.PreferenceScreen) preference).findPreference(key));
	}
}
