package com.callevio.abdolhamidkechkkhotabsawti;

final class Audio93503TrackInfoReadyCallback implements TrackInfoCallback
{
    final Audio93503 activity;
    final AudioItem item;

@Override
public final void onTrackInfo(TrackInfo trackInfo)
{
    // The fields and showingTrackInfo are set before refreshList and showDialog so both
    // read the new values. A null trackInfo blanks artist, album and year.
    activity.removeDialog(3);
    activity.hideRefreshIndicator();
    activity.trackInfoTitle = item.title;
    if(trackInfo != null)
    {
        activity.trackInfoArtist = trackInfo.artist;
        activity.trackInfoAlbum = trackInfo.album;
        activity.trackInfoYear = trackInfo.year;
    } else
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

    Audio93503TrackInfoReadyCallback(final Audio93503 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }
}
