/*
 * Stand-in for the Android support library, in the obfuscated form this project's code calls.
 * Written for this project; the work is handed on to the Android framework.
 */
package android.support.v7.preference;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceFragment;

/**
 * Framework preference fragment with the obfuscated fields and hooks its subclass uses.
 */
public abstract class PreferenceFragmentCompat extends PreferenceFragment {
	/**
	 * Preference manager.
	 */
	public PreferenceManager a_4;
	/**
	 * Set once a screen is in place.
	 */
	public boolean b;
	/**
	 * Set once the activity is created.
	 */
	public boolean c_3;
	/**
	 * Styled context.
	 */
	public Context d_3;
	/**
	 * Bind handler; message 1 needs no handling, the framework binds its own screen.
	 */
	public Handler e;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		a_4 = new PreferenceManager(this);
		d_3 = getActivity();
		e = new Handler();
		a();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		c_3 = true;
	}

	/**
	 * Creates the preferences.
	 */
	public abstract void a();

	public Preference a(CharSequence key) {
		return Preference.wrap(findPreference(key));
	}
}
