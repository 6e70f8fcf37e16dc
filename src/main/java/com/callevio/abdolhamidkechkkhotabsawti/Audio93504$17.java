package com.callevio.abdolhamidkechkkhotabsawti;

final class Audio93504$17
      implements com.callevio.abdolhamidkechkkhotabsawti.TrackInfoCallback
{
  final Audio93504 this$0;
  final AudioItem  item;

@Override
  public final void onTrackInfo(TrackInfo info)
  {
    // The fields and showingTrackInfo are set before refreshList and showDialog so both
    // read the new values. A null info blanks artist, album and year.
    this$0.removeDialog(3);
    this$0.stopRefreshAnimation();
    this$0.trackInfoTitle = item.title;
    if (info != null)
    {
      this$0.trackInfoArtist = info.artist;
      this$0.trackInfoAlbum = info.album;
      this$0.trackInfoYear = info.year;
    }
    else
    {
      this$0.trackInfoArtist = "";
      this$0.trackInfoAlbum = "";
      this$0.trackInfoYear = "";
    }
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = item.description;
    this$0.updateTrackInfoViews();
    this$0.showingTrackInfo = true;
    this$0.refreshList();
    this$0.showDialog(2);
  }

  Audio93504$17(Audio93504 this$0, AudioItem item)
  {
    super();
    this.this$0 = this$0;
    this.item = item;
  }
}
