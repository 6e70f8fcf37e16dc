/*
 * Passes a loaded track-info result for its item to the activity's showTrackInfo; on error code -1
 * or -3 it stores the returned HTML in the activity's lastHtml, and it ignores other codes.
 */
package com.callevio.abdolhamidkechkkhotabsawti;

final class Audio93503ShoutcastLoadCallback implements ShoutcastTrackInfoTask.LoadCallback
{
    final Audio93503 activity;
    final AudioItem item;

@Override
public final void onLoaded(LoadResult result)
{
    activity.showTrackInfo(item, result);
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
            activity.lastHtml = html;
            break;
    }
}

    Audio93503ShoutcastLoadCallback(final Audio93503 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }
}
