package com.callevio.abdolhamidkechkkhotabsawti;

final class Audio93503$18
    implements Runnable
{

    final Audio93503 this$0;
    final AudioItem item;

    @Override
    public final void run()
    {
        // Fallback with no track info: only title and description are kept. Note that
        // refreshList runs here before the fields are reset.
        this$0.removeDialog(3);
        this$0.hideRefreshIndicator();
        this$0.refreshList();
        this$0.trackInfoTitle = item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        this$0.updateTrackInfoViews();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

    Audio93503$18(final Audio93503 this$0, AudioItem audioitem)
    {
        super();
        this.this$0 = this$0;
        item = audioitem;
    }
}
