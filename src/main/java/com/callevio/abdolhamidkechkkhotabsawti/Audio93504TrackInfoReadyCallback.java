package com.callevio.abdolhamidkechkkhotabsawti;

final class Audio93504TrackInfoReadyCallback
      implements TrackInfoCallback
{
  final Audio93504 activity;
  final AudioItem  item;

@Override
  public final void onTrackInfo(TrackInfo info)
  {
    // The fields and showingTrackInfo are set before refreshList and showDialog so both
    // read the new values. A null info blanks artist, album and year.
    activity.removeDialog(3);
    activity.stopRefreshAnimation();
    activity.trackInfoTitle = item.title;
    if (info != null)
    {
      activity.trackInfoArtist = info.artist;
      activity.trackInfoAlbum = info.album;
      activity.trackInfoYear = info.year;
    }
    else
    {
      activity.trackInfoArtist = "";
      activity.trackInfoAlbum = "";
      activity.trackInfoYear = "";
    }
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    activity.updateTrackInfoViews();
    activity.showingTrackInfo = true;
    activity.refreshList();
    activity.showDialog(2);
  }

  Audio93504TrackInfoReadyCallback(Audio93504 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
}
