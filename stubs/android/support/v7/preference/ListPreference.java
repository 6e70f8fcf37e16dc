/*
 * Stand-in for the Android support library: the members this project's code calls.
 * Written for this project; the work is handed on to the Android framework.
 */
package android.support.v7.preference;

/**
 * Wraps a framework list preference.
 */
public class ListPreference extends Preference {
	ListPreference(android.preference.ListPreference preference) {
		super(preference);
	}

	public CharSequence getEntry() {
		return ((android.preference.ListPreference) preference).getEntry();
	}
}
