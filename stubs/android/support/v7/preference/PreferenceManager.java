/*
 * Stand-in for the Android support library, in the obfuscated form this project's code calls.
 * Written for this project; the work is handed on to the Android framework.
 */
package android.support.v7.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceFragment;

import com.callevio.abdolhamidkechkkhotabsawti.R;

/**
 * Inflates the fragment's preference screen and holds the current one.
 */
public class PreferenceManager {
	/**
	 * Current screen.
	 */
	public PreferenceScreen c;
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
	public PreferenceScreen a(Context context, PreferenceScreen rootScreen) {
		fragment.addPreferencesFromResource(R.xml.podcast_preferences);
		return new PreferenceScreen(fragment.getPreferenceScreen());
	}
}
