/*
 * Stand-in for the Android support library: the members this project's code calls.
 * Written for this project; the work is handed on to the Android framework.
 */
package android.support.v7.preference;

/**
 * Wraps a framework preference.
 */
public class Preference {
	final android.preference.Preference preference;

	Preference(android.preference.Preference preference) {
		this.preference = preference;
	}

	public void setSummary(CharSequence summary) {
		preference.setSummary(summary);
	}

	/**
	 * A ListPreference wrapper for a framework list preference; null when absent.
	 */
	static Preference wrap(android.preference.Preference preference) {
		if (preference == null) {
			return null;
		}
		if (preference instanceof android.preference.ListPreference) {
			return new ListPreference((android.preference.ListPreference) preference);
		}
		return new Preference(preference);
	}
}
