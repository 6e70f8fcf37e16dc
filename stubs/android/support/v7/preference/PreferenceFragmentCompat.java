/*
 * Stand-in for the Android support library: the members this project's code calls.
 * Written for this project; the work is handed on to the Android framework.
 */
package android.support.v7.preference;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceFragment;

/**
 * Framework preference fragment with the fields and hooks its subclass uses.
 */
public abstract class PreferenceFragmentCompat extends PreferenceFragment {
	/**
	 * Preference manager.
	 */
	public PreferenceManager mPreferenceManager;
	/**
	 * Set once a screen is in place.
	 */
	public boolean mHavePrefs;
	/**
	 * Set once the activity is created.
	 */
	public boolean mInitDone;
	/**
	 * Styled context.
	 */
	public Context mStyledContext;
	/**
	 * Bind handler; message 1 needs no handling, the framework binds its own screen.
	 */
	public Handler mHandler;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mPreferenceManager = new PreferenceManager(this);
		mStyledContext = getActivity();
		mHandler = new Handler();
		onCreatePreferences(savedInstanceState, null);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mInitDone = true;
	}

	public abstract void onCreatePreferences(Bundle savedInstanceState, String rootKey);

	/**
	 * findPreference, under another name: the framework fragment this stand-in extends already
	 * has a findPreference that returns the framework's Preference.
	 */
	public Preference a(CharSequence key) {
		return Preference.wrap(findPreference(key));
	}
}
