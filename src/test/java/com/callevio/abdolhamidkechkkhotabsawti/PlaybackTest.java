/*
 * Robolectric tests that launch each playback screen through AppHost and drive it with row taps,
 * button and menu clicks, seek-bar touches and main-looper time. Each test then checks
 * AudioService's state, current index, position and repeat mode, together with the play/pause
 * buttons and labels on the screen. launch sets the host and service fields the helpers depend on,
 * so a test calls it before any helper. Each helper idles the host after acting, so work it posts
 * has run before the assertions. ShadowMediaPlayer's static media info provider decides each
 * track's length and any scheduled error.
 */
package com.callevio.abdolhamidkechkkhotabsawti;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;

/**
 * The screens play through AudioService. Each screen's playback code is driven by one
 * test: tap and controls (93503), previous/next (93504), end of track under the repeat modes
 * (93505), unplayable tracks (93506).
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
	/**
	 * These are the two remote URIs that the unplayable-track test matches through DataSource to
	 * attach its failures.
	 */
	private static final String REMOTE_1 = "http://127.0.0.1:48765/audio/remote_1.wav";
	private static final String REMOTE_2 = "http://127.0.0.1:48765/audio/remote_2.wav";
	/**
	 * launch sets this field, or a test does so directly; it stays null until then, and every
	 * helper that idles uses it.
	 */
	private AppHost host;
	/**
	 * This is the service instance the host started for the launched screen.
	 */
	private AudioService service;

	/** Starts the screen as the launcher does; every track lasts 5 s for the host's player. */
	private <T extends Activity> T launch(Class<T> cls, int rows) throws Exception {
		host = new AppHost();
		// MediaInfo(5000, 0) means a 5000 ms duration with no preparation delay. The provider is
		// static, so it applies to every player created after this call.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
		final T activity = host.launch(cls, rows);
		service = host.service(AudioService.class);
		return activity;
	}

	private void tapRow(Activity a, int row) {
		// The row is a child index, so it matches the adapter position only while the list is
		// unscrolled and every row is attached.
		AppHost.list(a).getChildAt(row).performClick();
		host.idle();
	}

	private void click(Activity a, int id) {
		a.findViewById(id).performClick();
		host.idle();
	}

	/** Lets the main looper clock run, as the host's player and the screen's updaters need. */
	private void advance(long ms) {
		// idleFor moves the paused main looper's clock forward and runs the messages that come due
		// within that span.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
		host.idle();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static String rowTitle(Activity a, int row) {
		return ((TextView) AppHost.list(a).getChildAt(row).findViewById(R.id.row_title)).getText().toString();
	}

	private static boolean shown(Activity a, int id) {
		return a.findViewById(id).getVisibility() == View.VISIBLE;
	}

	private void assertPlaying(Activity a, int row, String title) {
		assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
		assertEquals(row, service.getPlaylist().getCurrentIndex());
		assertEquals(title, text(a, R.id.track_title));
		assertTrue(shown(a, R.id.pause));
		assertTrue(!shown(a, R.id.play));
	}

	private void assertStopped(Activity a) {
		assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
		assertTrue(shown(a, R.id.play));
		assertTrue(!shown(a, R.id.pause));
	}

	@Test
	public void tapPlaysAndTheControlsPauseSeekAndStop() throws Exception {
		final Audio93503 a = launch(Audio93503.class, 3);
		final SeekBar bar = a.findViewById(R.id.seekbar);
		tapRow(a, 1);
		assertPlaying(a, 1, "Track 2");
		// 2100 ms puts playback past the two-second mark, so progress is at least 2000 and the
		// elapsed label reads 0:02. The 5000 ms duration from launch gives max 5000 and the 0:05
		// total.
		advance(2100);
		assertEquals(5000, bar.getMax());
		assertTrue(bar.getProgress() >= 2000);
		assertEquals("0:02", text(a, R.id.time_current));
		assertEquals("0:05", text(a, R.id.time_total));

		click(a, R.id.pause);
		assertEquals(AudioService.PlaybackState.Paused, service.getPlaybackState());
		assertTrue(shown(a, R.id.play) && !shown(a, R.id.pause));
		final int paused = service.getCurrentPosition();
		// While paused for 600 ms the position must not move, and at that moment the elapsed label
		// is expected to be invisible.
		advance(600);
		assertEquals(paused, service.getCurrentPosition());
		assertEquals(View.INVISIBLE, a.findViewById(R.id.time_current).getVisibility());
		click(a, R.id.play);
		assertPlaying(a, 1, "Track 2");
		assertTrue(shown(a, R.id.time_current));

		// A touch at 90 % of the bar seeks the service there.
		final float x = bar.getPaddingLeft() + 0.9f * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight());
		final long now = SystemClock.uptimeMillis();
		bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, bar.getHeight() / 2f, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, bar.getHeight() / 2f, 0));
		host.idle();
		assertEquals(4500, service.getCurrentPosition(), 100);
		assertEquals("0:04", text(a, R.id.time_current));

		// Stop is an options-menu item, so the shadow's clickMenuItem sends it through the
		// menu-item path instead of a view click.
		shadowOf(a).clickMenuItem(R.id.stop);
		host.idle();
		assertStopped(a);
		assertEquals(0, bar.getProgress());
		assertEquals("0:00", text(a, R.id.time_current));
	}

	@Test
	public void previousAndNextMoveThroughTheList() throws Exception {
		final Audio93504 a = launch(Audio93504.class, 3);
		final String[] titles = {rowTitle(a, 0), rowTitle(a, 1), "Track 1"};
		tapRow(a, 1);
		assertPlaying(a, 1, titles[1]);
		click(a, R.id.next);
		assertPlaying(a, 2, titles[2]);
		click(a, R.id.prev);
		click(a, R.id.prev);
		assertPlaying(a, 0, titles[0]);
		// Repeat off: before the first stays on it, past the last stops.
		click(a, R.id.prev);
		assertPlaying(a, 0, titles[0]);
		// Tapping the last row and pressing next with repeat off runs past the end, which stops
		// playback.
		tapRow(a, 2);
		click(a, R.id.next);
		assertStopped(a);
	}

	@Test
	public void endOfTrackFollowsTheRepeatMode() throws Exception {
		final Audio93505 a = launch(Audio93505.class, 2);
		// Off: the next track, then a stop after the last.
		tapRow(a, 0);
		assertPlaying(a, 0, "Live stream");
		// 5100 ms is just past the 5000 ms track length, so exactly one completion has fired.
		advance(5100);
		assertPlaying(a, 1, "Track 2");
		advance(5100);
		assertStopped(a);
		// The repeat button cycles off -> one track -> all tracks.
		click(a, R.id.indicator_repeat);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
		tapRow(a, 0);
		advance(5100);
		assertPlaying(a, 0, "Live stream");
		// Under ONE_TRACK the finished row starts again from the beginning, so its position is
		// back under a second.
		assertTrue(service.getCurrentPosition() < 1000);
		click(a, R.id.indicator_repeat);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
		// Row 1 is the last of the two rows, so under ALL_TRACKS its completion wraps to row 0.
		tapRow(a, 1);
		advance(5100);
		assertPlaying(a, 0, "Live stream");
	}

	/** The player's state broadcasts reach only the app's own receivers: each screen's and the interstitial helper's. */
	@Test
	public void stateReceiversAreNotExported() throws Exception {
		host = new AppHost();
		host.launch(Audio93503.class, 3);
		host.launch(Audio93504.class, 3);
		host.launch(Audio93505.class, 2);
		host.launch(Audio93506.class, 2);
		// The helper's receiver is registered on the application, so the finally block unregisters
		// it even when an assertion fails.
		InterstitialHelperBase.registerStateReceiver(host.app);
		try {
			int receivers = 0;
			for (ShadowApplication.Wrapper wrapper : shadowOf(host.app).getRegisteredReceivers()) {
				if (wrapper.getIntentFilter().hasAction(AppHost.PKG + ".broadcast.STATE_CHANGED")) {
					// The mask isolates the RECEIVER_NOT_EXPORTED bit, so other flags on the
					// registration do not matter.
					assertEquals(Context.RECEIVER_NOT_EXPORTED, wrapper.flags & Context.RECEIVER_NOT_EXPORTED);
					receivers++;
				}
			}
			// The four screens plus the helper give five receivers for the state action.
			assertEquals(5, receivers);
		} finally {
			InterstitialHelperBase.unregisterStateReceiver(host.app);
		}
	}

	@Test
	public void unplayableTrackShowsItsError() throws Exception {
		final Audio93506 a = launch(Audio93506.class, 2);
		// The host refuses remote_2 at once, and remote_1 fails after a second of play.
		ShadowMediaPlayer.addException(DataSource.toDataSource(REMOTE_2), new IOException("refused"));
		final ShadowMediaPlayer.MediaInfo failing = new ShadowMediaPlayer.MediaInfo(5000, 0);
		// The error is scheduled 1000 ms into playback, and the provider below returns this info
		// only for REMOTE_1.
		failing.scheduleErrorAtOffset(1000, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		ShadowMediaPlayer.setMediaInfoProvider(source -> source.equals(DataSource.toDataSource(REMOTE_1))
				? failing : new ShadowMediaPlayer.MediaInfo(5000, 0));
		tapRow(a, 1);
		assertStopped(a);
		// The title field is expected to show no_audio_source formatted with the URI that failed.
		assertEquals(a.getString(R.string.no_audio_source, REMOTE_2), text(a, R.id.track_title));
		tapRow(a, 0);
		assertPlaying(a, 0, rowTitle(a, 0));
		// 1100 ms passes the 1000 ms error offset, so the error has been delivered.
		advance(1100);
		assertStopped(a);
		assertEquals(a.getString(R.string.no_audio_source, REMOTE_1), text(a, R.id.track_title));
	}
}
