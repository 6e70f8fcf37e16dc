/*
 * Runnable bound to one Audio93503 screen that closes the dialog with id 3 and then tells the
 * user, by a long toast, that track info could not be fetched.
 */
package com.callevio.abdolhamidkechkkhotabsawti;

import android.widget.Toast;

final class Audio93503TrackInfoErrorRunnable implements Runnable
{

    final Audio93503 activity;

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        // The dialog is removed before the toast shows.
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audio93503TrackInfoErrorRunnable(final Audio93503 activity)
    {
        this.activity = activity;
    }
}
