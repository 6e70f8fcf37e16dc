package com.callevio.abdolhamidkechkkhotabsawti;

/**
 * Passes loaded track info to the activity. Error codes -1 and -3 keep the returned HTML in
 * lastBadHtml, and other codes are ignored.
 */
final class Audio93504$16 implements com.callevio.abdolhamidkechkkhotabsawti.ShoutcastTrackInfoTask.LoadCallback {
  final Audio93504 this$0;
  final AudioItem  item;

  @Override
  public final void onLoaded(LoadResult result)
  {
    this$0.showTrackInfo(item, result);
  }

  @Override
  public final void onError(String html, int responseCode)
  {
    switch (responseCode)
    {
      case -1:
      case -3:
        this$0.lastBadHtml = html;
    }
  }

  Audio93504$16(Audio93504 this$0, AudioItem item)
  {
    super();
    this.this$0 = this$0;
    this.item = item;
  }
}
