package com.callevio.abdolhamidkechkkhotabsawti;

final class Audio93503TrackInfoFallback
    implements Runnable
{

    final Audio93503 activity;
    final AudioItem item;

    @Override
    public final void run()
    {
        // Fallback with no track info: only title and description are kept. Note that
        // refreshList runs here before the fields are reset.
        activity.removeDialog(3);
        activity.hideRefreshIndicator();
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

    Audio93503TrackInfoFallback(final Audio93503 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }
}
