package com.callevio.abdolhamidkechkkhotabsawti;

final class Audio93504TrackInfoFallback implements Runnable {
  final Audio93504 activity;
  final AudioItem  item;

  @Override
  public final void run()
  {
    // Fallback with no track info: only title and description are kept, and refreshList
    // runs before the fields are reset.
    activity.removeDialog(3);
    activity.stopRefreshAnimation();
    activity.refreshList();
    activity.trackInfoTitle = item.title;
    activity.trackInfoArtist = "";
    activity.trackInfoAlbum = "";
    activity.trackInfoYear = "";
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    activity.updateTrackInfoViews();
    activity.showingTrackInfo = true;
    activity.showDialog(2);
  }

  Audio93504TrackInfoFallback(Audio93504 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
}
