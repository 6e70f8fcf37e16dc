/*
 * Dismisses dialog 3 of the given Audio93504 screen, then shows a long toast saying the track info
 * could not be fetched.
 */
package com.callevio.abdolhamidkechkkhotabsawti;

import android.widget.Toast;

final class Audio93504TrackInfoErrorRunnable implements Runnable {
  final Audio93504 activity;

  @Override
  public final void run()
  {
    // removeDialog also drops the managed dialog, so a later showDialog(3) creates it afresh.
    activity.removeDialog(3);
    Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }

  Audio93504TrackInfoErrorRunnable(Audio93504 activity)
  {
    this.activity = activity;
  }
}
