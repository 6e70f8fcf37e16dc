/*
 * Stand-in for the Android support library: the members this project's code calls.
 * Written for this project; the work is handed on to the Android framework.
 */
package android.support.v7.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceFragment;

/**
 * Inflates the fragment's preference screen and holds the current one.
 */
public class PreferenceManager {
	/**
	 * Current screen.
	 */
	public PreferenceScreen mPreferenceScreen;
	private final PreferenceFragment fragment;

	PreferenceManager(PreferenceFragment fragment) {
		this.fragment = fragment;
	}

	public static SharedPreferences getDefaultSharedPreferences(Context context) {
		return android.preference.PreferenceManager.getDefaultSharedPreferences(context);
	}

	/**
	 * Inflates the preference screen into the fragment and returns it.
	 */
	public PreferenceScreen inflateFromResource(Context context, int resId, PreferenceScreen rootScreen) {
		fragment.addPreferencesFromResource(resId);
		return new PreferenceScreen(fragment.getPreferenceScreen());
	}
}
