/*
 * Passes a Shoutcast track-info result to the activity: a loaded result is shown for the item.
 */
package com.callevio.abdolhamidkechkkhotabsawti;

final class ShoutcastLoadCallback
implements ShoutcastTrackInfoTask.LoadCallback {

	final Audio93505 activity;
	final AudioItem item;

	ShoutcastLoadCallback(final Audio93505 activity, final AudioItem item) {

		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onLoaded(final LoadResult content) {

		this.activity.showTrackInfo(
				this.item,
				content);
	}

	@Override
	public final void onError(final String url, final int status) {

		// For status -3 or -1 the URL is stored in lastErrorHtml; every other status is ignored.
		switch (status) {
			case -3:
			case -1:
			this.activity.lastErrorHtml = url;
			break;
			default:
			break;
		}

	}
}
