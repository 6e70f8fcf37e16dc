/*
 * Shows the podcast preference screen and keeps each list preference's summary set to its chosen
 * entry. onCreatePreferences inflates the screen by hand through the preference manager's fields
 * and keeps a reference to the play mode preference. onResume refreshes that summary and starts
 * listening for changes, and onPause stops listening, so edits made while paused appear only
 * through the onResume refresh.
 */
package com.callevio.abdolhamidkechkkhotabsawti;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat
    implements SharedPreferences.OnSharedPreferenceChangeListener {
  private ListPreference modePreference;

  @Override
  public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
    if (mPreferenceManager == null)
      throw new RuntimeException("This should be called after super.onCreate.");

    // Inflates into the current screen, then swaps screens only if a different object came back,
    // detaching the old one first.
    PreferenceScreen preferenceScreen = mPreferenceManager.inflateFromResource(mStyledContext, R.xml.podcast_preferences, mPreferenceManager.mPreferenceScreen);
    PreferenceManager preferenceManager = mPreferenceManager;
    boolean screenChanged;
    if (preferenceScreen != preferenceManager.mPreferenceScreen) {
      if (preferenceManager.mPreferenceScreen != null) {
        preferenceManager.mPreferenceScreen.onDetached();
      }
      preferenceManager.mPreferenceScreen = preferenceScreen;
      screenChanged = true;
    } else {
      screenChanged = false;
    }

    if (screenChanged && (preferenceScreen != null)) {
      mHavePrefs = true;
      // Posts message code 1 only once init is done and none is already queued, so at most one
      // waits at a time.
      if (mInitDone && !mHandler.hasMessages(1))
        mHandler.obtainMessage(1).sendToTarget();
    }

    modePreference = (ListPreference) mPreferenceManager.mPreferenceScreen.findPreference("DEFAULT_PLAY_MODE");
  }

  @Override
  public void onPause() {
    super.onPause();

    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
    if (preferences != null)
      preferences.unregisterOnSharedPreferenceChangeListener(this);
  }

  @Override
  public void onResume() {
    super.onResume();

    modePreference.setSummary(modePreference.getEntry().toString());

    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
    if (preferences != null)
      preferences.registerOnSharedPreferenceChangeListener(this);
  }

  @Override
  public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
    Preference preference = a(key);
    // Other preference types keep their summaries unchanged.
    if (preference instanceof ListPreference) {
      ListPreference listPreference = (ListPreference) preference;
      preference.setSummary(listPreference.getEntry());
    }
  }
}
