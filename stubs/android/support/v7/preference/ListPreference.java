/*
 * Stand-in for the Android support library, in the obfuscated form this project's code calls.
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

	/**
	 * Entry of the current value.
	 */
	public CharSequence f() {
		return ((android.preference.ListPreference) preference).getEntry();
	}
}
