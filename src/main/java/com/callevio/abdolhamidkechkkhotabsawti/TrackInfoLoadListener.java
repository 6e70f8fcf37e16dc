/*
 * Callback for a shoutcast track-info task: a loaded result goes to the activity's showTrackInfo
 * with this item, and errors only record HTML.
 */
package com.callevio.abdolhamidkechkkhotabsawti;

final class TrackInfoLoadListener implements ShoutcastTrackInfoTask.LoadCallback {
	final Audio93506 activity;


	final AudioItem item;

	TrackInfoLoadListener(Audio93506 activity, AudioItem item) {
		this.activity = activity;

		this.item = item;
	}

	@Override
	public final void onLoaded(LoadResult loadResult) {
		activity.showTrackInfo(item, loadResult);
	}

	@Override
	public final void onError(String resultHtml, int status) {
		// Only statuses -3 and -1 keep the returned HTML in lastBadHtml; any other error is
		// ignored.
		switch (status) {
			case -3:
			case -1:
				activity.lastBadHtml = resultHtml;
				break;
			default:
				break;
		}
	}
}
