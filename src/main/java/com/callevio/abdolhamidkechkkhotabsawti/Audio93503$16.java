package com.callevio.abdolhamidkechkkhotabsawti;

/**
 * Passes loaded track info to the activity. Error codes -1 and -3 keep the returned HTML in
 * lastHtml, and other codes are ignored.
 */
final class Audio93503$16 implements com.callevio.abdolhamidkechkkhotabsawti.ShoutcastTrackInfoTask.LoadCallback
{
    final Audio93503 this$0;
    final AudioItem item;

@Override
public final void onLoaded(LoadResult result)
{
    this$0.showTrackInfo(item, result);
}

@Override
public final void onError(String html, int responseCode)
{
    switch(responseCode)
    {
        default:
            break;

        case -3: 
        case -1: 
            this$0.lastHtml = html;
            break;
    }
}

    Audio93503$16(final Audio93503 this$0, AudioItem audioitem)
    {
        super();
        this.this$0 = this$0;
        item = audioitem;
    }
}
