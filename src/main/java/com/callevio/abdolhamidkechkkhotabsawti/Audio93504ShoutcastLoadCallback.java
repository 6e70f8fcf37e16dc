/*
 * Passes a loaded track-info result for its item to the activity's showTrackInfo; on error code -1
 * or -3 it keeps the HTML in lastBadHtml, and it ignores other codes.
 */
package com.callevio.abdolhamidkechkkhotabsawti;

final class Audio93504ShoutcastLoadCallback implements ShoutcastTrackInfoTask.LoadCallback {
  final Audio93504 activity;
  final AudioItem  item;

  @Override
  public final void onLoaded(LoadResult result)
  {
    activity.showTrackInfo(item, result);
  }

  @Override
  public final void onError(String html, int responseCode)
  {
    switch (responseCode)
    {
      case -1:
      case -3:
        activity.lastBadHtml = html;
    }
  }

  Audio93504ShoutcastLoadCallback(Audio93504 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
}
