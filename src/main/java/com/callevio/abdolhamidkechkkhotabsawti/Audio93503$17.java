package com.callevio.abdolhamidkechkkhotabsawti;

final class Audio93503$17 implements com.callevio.abdolhamidkechkkhotabsawti.TrackInfoCallback
{
    final Audio93503 this$0;
    final AudioItem item;

@Override
public final void onTrackInfo(TrackInfo trackinfo)
{
    // The fields and showingTrackInfo are set before refreshList and showDialog so both
    // read the new values. A null trackinfo blanks artist, album and year.
    this$0.removeDialog(3);
    this$0.hideRefreshIndicator();
    this$0.trackInfoTitle = item.title;
    if(trackinfo != null)
    {
        this$0.trackInfoArtist = trackinfo.artist;
        this$0.trackInfoAlbum = trackinfo.album;
        this$0.trackInfoYear = trackinfo.year;
    } else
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

    Audio93503$17(final Audio93503 this$0, AudioItem audioitem)
    {
        super();
        this.this$0 = this$0;
        item = audioitem;
    }
}
