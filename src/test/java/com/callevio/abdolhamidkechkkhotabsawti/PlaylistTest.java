/*
 * Robolectric unit tests on Playlist, its Builder and PlaylistStore, with no screen or service
 * involved. The tests cover stepping with moveToNext and moveToPrevious under each repeat and
 * shuffle mode, the three comparisons isSamePlaylist, contentEquals and hasSameOrder, the JSON
 * round trip in the app's files directory, and builds that yield null. The tracks and build
 * helpers give every row the ASSET type, and tracks names the rows uri0 to uriN-1. Only the
 * builder test touches the network, through AppHost's local server.
 */
package com.callevio.abdolhamidkechkkhotabsawti;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/**
 * The rules the playlist jobs rest on: play order under repeat and shuffle, playlist sameness, the
 * playlist file, and a failed or cancelled build.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void playOrderFollowsRepeatMode() {
		final Playlist list = tracks("p", 3);
		// A new playlist starts before row 0 (index -1, as the shuffle test shows), so the first
		// next lands on row 0.
		assertTrue(list.moveToNext(Playlist.AdvanceReason.MANUAL));
		assertEquals(0, list.getCurrentIndex());
		list.moveToNext(Playlist.AdvanceReason.COMPLETED);
		list.moveToNext(Playlist.AdvanceReason.MANUAL);
		assertEquals(2, list.getCurrentIndex());
		// Repeat off: the end and the start stay where they are.
		assertFalse(list.moveToNext(Playlist.AdvanceReason.COMPLETED));
		assertEquals(2, list.getCurrentIndex());
		list.setCurrentIndex(0);
		assertFalse(list.moveToPrevious());
		assertEquals(0, list.getCurrentIndex());

		// One track: a completed track plays again; a manual next moves on.
		list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		// Under ONE_TRACK a completion returns true but keeps index 0.
		assertTrue(list.moveToNext(Playlist.AdvanceReason.COMPLETED));
		assertEquals(0, list.getCurrentIndex());
		assertTrue(list.moveToNext(Playlist.AdvanceReason.MANUAL));
		assertEquals(1, list.getCurrentIndex());
		assertTrue(list.moveToPrevious());
		assertEquals(0, list.getCurrentIndex());

		// All tracks: both ends wrap.
		list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		// From row 0, previous wraps to the last row, index 2.
		assertTrue(list.moveToPrevious());
		assertEquals(2, list.getCurrentIndex());
		assertTrue(list.moveToNext(Playlist.AdvanceReason.COMPLETED));
		assertEquals(0, list.getCurrentIndex());
	}

	@Test
	public void shuffleVisitsEveryRowOnceAndGoesBackTheSameWay() {
		final Playlist list = tracks("p", 8);
		list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		// shuffle changes only the play order: row 0 still holds uri0, and the index stays -1.
		list.shuffle();
		assertEquals(-1, list.getCurrentIndex());
		assertEquals("uri0", list.getItemUri(0));
		final List<Integer> played = new ArrayList<>();
		while (list.moveToNext(Playlist.AdvanceReason.MANUAL)) {
			played.add(list.getCurrentIndex());
		}
		// Eight moves give eight distinct rows, so every row was visited exactly once.
		assertEquals(8, played.size());
		assertEquals(8, new HashSet<>(played).size());
		// Starting from played[7], each previous step retraces the shuffled order back to
		// played[0].
		for (int i = 6; i >= 0; i--) {
			assertTrue(list.moveToPrevious());
			assertEquals(played.get(i).intValue(), list.getCurrentIndex());
		}
		// With repeat off there is nothing before the first shuffled row.
		assertFalse(list.moveToPrevious());
		list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		// ALL_TRACKS wraps from the first shuffled row to the last one, played[7].
		assertTrue(list.moveToPrevious());
		assertEquals(played.get(7).intValue(), list.getCurrentIndex());
	}

	@Test
	public void samenessComparesIdThenRowsThenPlayOrder() {
		final Playlist list = tracks("p", 8);
		// Only the id decides sameness here: 8 rows and 2 rows with the same id "p" count as the
		// same playlist.
		assertTrue(list.isSamePlaylist(tracks("p", 2)));
		assertFalse(list.isSamePlaylist(tracks("q", 8)));
		assertFalse(list.isSamePlaylist(null));

		final Playlist copy = tracks("p", 8);
		assertTrue(list.contentEquals(copy));
		assertFalse(list.contentEquals(tracks("p", 7)));
		assertFalse(list.contentEquals(tracks("q", 8)));
		assertFalse(list.contentEquals("p"));
		// The same id and URIs in reversed row order are not equal, because rows are compared by
		// position.
		assertFalse(tracks("p", 2).contentEquals(build("p", new String[] {"uri1", "uri0"})));

		assertTrue(list.hasSameOrder(copy));
		assertTrue(list.hasSameOrder(list));
		// A shuffle can reproduce the same order by chance, about 1 in 40320 for 8 rows, so up to
		// 100 tries make a lasting match negligible.
		for (int i = 0; i < 100 && copy.hasSameOrder(list); i++) {
			copy.shuffle();
		}
		assertFalse(copy.hasSameOrder(list));
		// Shuffling changed the play order but not the rows, so content is still equal.
		assertTrue(copy.contentEquals(list));
	}

	@Test
	public void storeRoundTripsThePlaylistAndReportsMissingOrBadFiles() throws Exception {
		final Playlist list = tracks("p", 10);
		list.title = "Title";
		list.audioFolder = "audio";
		list.source = Playlist.PlaylistSource.AUTOMATIC;
		list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		list.playbackState = AudioService.PlaybackState.Paused;
		list.shuffle();
		// Shuffling first and then setting the current index checks that the store keeps both the
		// play order and the position.
		list.setCurrentIndex(4);
		list.getItem(1).artist = "Artist";
		final Playlist.PlaylistStore saver = new Playlist.PlaylistStore(list);
		final long before = System.currentTimeMillis();
		saver.save(context, "x_playlist.json");
		assertTrue(saver.timestampMillis >= before && saver.timestampMillis <= System.currentTimeMillis());

		final Playlist.PlaylistStore loader = new Playlist.PlaylistStore();
		loader.load(context, "x_playlist.json");
		assertEquals(saver.timestampMillis, loader.timestampMillis);
		final Playlist loaded = loader.toPlaylist(context);
		// hasSameOrder confirms the shuffled order came back from the file.
		assertTrue(loaded.hasSameOrder(list));
		assertEquals("Title", loaded.title);
		assertEquals("audio", loaded.audioFolder);
		assertEquals(Playlist.PlaylistSource.AUTOMATIC, loaded.source);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
		assertEquals(AudioService.PlaybackState.Paused, loaded.playbackState);
		assertEquals(4, loaded.getCurrentIndex());
		assertEquals("Artist", loaded.getItem(1).artist);
		assertEquals(AudioItem.SourceType.ASSET, loaded.getItem(1).sourceType);

		try {
			// A missing file makes load throw FileNotFoundException, unlike the malformed file
			// below.
			new Playlist.PlaylistStore().load(context, "missing_playlist.json");
			fail("a missing file loads");
		} catch (FileNotFoundException expected) {
			// The managers report NOT_FOUND.
		}
		try (OutputStream out = context.openFileOutput("bad_playlist.json", Context.MODE_PRIVATE)) {
			// Truncated JSON is expected to make load mark the store failed instead of throwing,
			// and toPlaylist then returns null.
			out.write("{\"items\": [".getBytes("UTF-8"));
		}
		final Playlist.PlaylistStore bad = new Playlist.PlaylistStore();
		bad.load(context, "bad_playlist.json");
		assertTrue(bad.isFailed());
		assertNull(bad.toPlaylist(context));
	}

	@Test
	public void builderExpandsOnlyFeedsThatLoadAndBuildsNullOnFailureOrCancel() throws Exception {
		// This starts the local server that serves the audio files on AppHost.PORT.
		AppHost.startServer();
		// The check is expected to be true for the arrays the managers expand from a feed and
		// false for the arrays built straight into rows.
		assertTrue(Playlist.isExpandable(context, R.array.Audio93504_track_types, R.array.Audio93504_track_files));
		assertFalse(Playlist.isExpandable(context, R.array.Audio93503_track_types, R.array.Audio93503_track_files));

		final String server = "http://127.0.0.1:" + AppHost.PORT;
		// A path the server lacks and a WAV file that is not a feed must each make build return
		// null.
		for (String feed : new String[] {"/missing.xml", "/audio/remote_1.wav"}) {
			// The titles and descriptions arrays are empty, so the builder accepts fewer of them
			// than files.
			assertNull(feed, new Playlist.Builder("p", "t")
					.addTracks(new String[] {server + feed}, new String[0], new String[0], new String[] {"FEED"}).build());
		}
		final Playlist.Builder cancelled = new Playlist.Builder("p", "t");
		cancelled.addTracks(new String[] {"a.wav"}, new String[0], new String[0], new String[] {"ASSET"});
		// A cancel before build makes the result null even for a single asset row that needs no
		// network.
		cancelled.cancel();
		assertNull(cancelled.build());
	}

	private static Playlist tracks(String id, int count) {
		final String[] files = new String[count];
		for (int i = 0; i < count; i++) {
			files[i] = "uri" + i;
		}
		return build(id, files);
	}

	private static Playlist build(String id, String[] files) {
		final String[] types = new String[files.length];
		// Every row is typed ASSET, so building these playlists never uses the network.
		Arrays.fill(types, "ASSET");
		return new Playlist.Builder(id, "t").addTracks(files, new String[0], new String[0], types).build();
	}
}
