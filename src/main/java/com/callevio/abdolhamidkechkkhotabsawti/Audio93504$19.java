package com.callevio.abdolhamidkechkkhotabsawti;

import android.widget.Toast;

final class Audio93504$19 implements Runnable {
  final Audio93504 this$0;

  @Override
  public final void run()
  {
    // The dialog is removed before the long toast shows.
    this$0.removeDialog(3);
    Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }

  Audio93504$19(Audio93504 this$0)
  {
    super();
    this.this$0 = this$0;
  }
}
