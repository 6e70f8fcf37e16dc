package com.callevio.abdolhamidkechkkhotabsawti;

import android.widget.Toast;

final class Audio93503$19 implements Runnable
{

    final Audio93503 this$0;

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG, and the dialog is removed before the toast shows.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }

    Audio93503$19(final Audio93503 this$0)
    {
        super();
        this.this$0 = this$0;
    }
}
