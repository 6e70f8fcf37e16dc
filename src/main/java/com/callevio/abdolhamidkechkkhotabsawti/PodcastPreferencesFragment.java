package com.callevio.abdolhamidkechkkhotabsawti;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;

/**
 * Keeps each list preference's summary showing its current entry.
 */
public class PodcastPreferencesFragment extends PreferenceFragmentCompat
    implements SharedPreferences.OnSharedPreferenceChangeListener {
  private ListPreference modePreference;

  @Override
  public final void a() {
    if (a_4 == null)
      throw new RuntimeException("This should be called after super.onCreate.");

    PreferenceScreen preferenceScreen = a_4.a(d_3, a_4.c);
    PreferenceManager preferenceManager = a_4;
    boolean result;
    if (preferenceScreen != preferenceManager.c) {
      if (preferenceManager.c != null) {
        preferenceManager.c.l();
      }
      preferenceManager.c = preferenceScreen;
      result = true;
    } else {
      result = false;
    }

    // The bind message is posted only for a new, non-null screen and only if none is queued, so
    // repeated calls add no duplicates.
    if (result && (preferenceScreen != null)) {
      b = true;
      if (c_3 && !e.hasMessages(1))
        e.obtainMessage(1).sendToTarget();
    }

    // Uses the same key getDefaultPlayMode reads; the screen must define it, or onResume fails on
    // null.
    modePreference = (ListPreference) a_4.c.b("DEFAULT_PLAY_MODE");
  }

  @Override
  public void onPause() {
    super.onPause();

    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
    // Paired with the registration in onResume, so no change callbacks arrive while paused.
    if (preferences != null)
      preferences.unregisterOnSharedPreferenceChangeListener(this);
  }

  @Override
  public void onResume() {
    super.onResume();

    // Refreshed here because changes made while paused were not delivered.
    modePreference.a((CharSequence) modePreference.f().toString());

    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
    if (preferences != null)
      preferences.registerOnSharedPreferenceChangeListener(this);
  }

  @Override
  public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
    Preference preference = a(key);
    // Only list preferences get their summary updated; other keys are ignored.
    if (preference instanceof ListPreference) {
      ListPreference listPreference = (ListPreference) preference;
      preference.a(listPreference.f());
    }
  }
}
