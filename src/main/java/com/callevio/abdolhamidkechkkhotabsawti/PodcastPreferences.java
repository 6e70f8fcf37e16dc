/*
 * Hosts PodcastPreferencesFragment in a toolbar activity whose up arrow closes it, and offers
 * getDefaultPlayMode so other code can read the saved play mode. The key it reads,
 * DEFAULT_PLAY_MODE, is the one the fragment's list preference edits.
 */
package com.callevio.abdolhamidkechkkhotabsawti;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class PodcastPreferences extends AppCompatActivity {
  protected Toolbar toolbar;

  public static PlayMode getDefaultPlayMode(Context context) {
    PlayMode result = PlayMode.STREAM;

    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
    // Falls back to STREAM when nothing is stored; a stored string that isn't a PlayMode name
    // makes valueOf throw.
    if (preferences != null)
      result = PlayMode.valueOf(preferences.getString("DEFAULT_PLAY_MODE",
          PlayMode.STREAM.name()));

    return result;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.podcast_preferences_layout);
    getSupportFragmentManager().
        beginTransaction().
        replace(R.id.podcast_pref_content, new PodcastPreferencesFragment()).
        commit();

    toolbar = (Toolbar) findViewById(R.id.toolbar);
    // Without a toolbar view in the layout, any existing action bar is configured instead.
    if (toolbar != null)
      setSupportActionBar(toolbar);

    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      actionBar.setDisplayUseLogoEnabled(false);
      actionBar.setDisplayShowCustomEnabled(false);
      actionBar.setDisplayShowHomeEnabled(false);
      actionBar.setDisplayHomeAsUpEnabled(true);
      actionBar.setDisplayShowTitleEnabled(true);
      actionBar.setTitle(R.string.options_menu_preferences);
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Up finishes the activity, but the item is still passed to the superclass afterwards.
    if (item.getItemId() == android.R.id.home)
      finish();
    return super.onOptionsItemSelected(item);
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  protected void onStart() {
    super.onStart();
  }

  @Override
  protected void onStop() {
    super.onStop();
    // Runs after super.onStop on every stop, not only when the activity is finishing.
    AdController.release(this);
  }

}
