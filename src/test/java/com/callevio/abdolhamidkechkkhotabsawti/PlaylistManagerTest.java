/*
 * Robolectric tests for the four playlist manager services. Each manager is driven either by
 * launching its screen, which is enough for it to expand and save a playlist, or by sending it
 * LOAD, SAVE, EXPAND or CANCEL intents directly. The tests check the status the manager records,
 * the broadcasts it sends, the JSON file in the app's files directory and the rows the screen
 * lists. The cancel test shows the expansion running on a thread other than the test's, so each
 * check first polls the application's broadcast log with host.waitFor, then idles the host so
 * receivers run. Actions and broadcasts share the naming pattern PKG.screen.PlaylistManager.action
 * or broadcast plus a name, and extras use the EXTRA prefix.
 */
package com.callevio.abdolhamidkechkkhotabsawti;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.IOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The four playlist managers load, expand (from the stand-in's feed), save and cancel,
 * driven by the screens or sent the intents the screens send.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	/**
	 * This is the prefix of every extra key the managers read or send; the suffix names the value,
	 * such as FILENAME or STATUS.
	 */
	private static final String EXTRA = AppHost.PKG + ".PlaylistManager.extra.";
	/**
	 * These are the two remote track URIs the feed is expected to expand into, in this order.
	 */
	private static final String FEED_1 = "http://127.0.0.1:48765/audio/remote_1.wav";
	private static final String FEED_2 = "http://127.0.0.1:48765/audio/remote_2.wav";

	private AppHost host;

	@Test
	public void audio93504FirstStartExpandsTheFeedAndSavesSecondStartLoadsTheFile() throws Exception {
		host = new AppHost();
		// Taken before the launch so the saved timestamp can be bounded on both sides.
		final long before = System.currentTimeMillis();
		final ActivityController<Audio93504> first = launch(Audio93504.class);
		// On a first start with no file, the expected sequence is NOT_LOADED with NOT_FOUND, then
		// EXPANDED, then SAVED.
		await("Audio93504", "PLAYLIST_SAVED", 1);
		assertEquals(PlaylistStatus.SAVED, Audio93504_PlaylistManager.readStatus(host.app));
		assertEquals("NOT_FOUND", last("Audio93504", "PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
		assertEquals("Audio93504/playlist_525315_550641_93504",
				last("Audio93504", "PLAYLIST_EXPANDED").getStringExtra(EXTRA + "PLAYLIST_ID"));
		assertEquals("Audio93504_playlist.json", last("Audio93504", "PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));
		// The feed's entries come first, followed by the screen's asset track.
		assertEquals(Arrays.asList(FEED_1, FEED_2, "audio/track_1.wav"), uris(first.get()));
		assertEquals("Remote track 1", AppHost.item(first.get(), 0).title);
		assertEquals(AudioItem.SourceType.REMOTE, AppHost.item(first.get(), 1).sourceType);
		final long savedAt = savedAt("Audio93504_playlist.json");
		assertTrue(savedAt >= before && savedAt <= System.currentTimeMillis());

		// The first screen is fully torn down, while the saved file stays in the files directory
		// for the second launch.
		first.pause().stop().destroy();
		host.idle();
		final Audio93504 second = launch(Audio93504.class).get();
		await("Audio93504", "PLAYLIST_LOADED", 1);
		assertEquals("Audio93504_playlist.json", last("Audio93504", "PLAYLIST_LOADED").getStringExtra(EXTRA + "FILENAME"));
		// The broadcast log spans both launches, so a count still at one means the second start
		// loaded the file without expanding again.
		assertEquals(1, broadcasts("Audio93504", "PLAYLIST_EXPANDED").size());
		assertEquals(Arrays.asList(FEED_1, FEED_2, "audio/track_1.wav"), uris(second));
		// Different item objects show the second screen's rows were read back from the file, not
		// shared with the first.
		assertNotSame(AppHost.item(first.get(), 0), AppHost.item(second, 0));
	}

	@Test
	public void audio93506StartsItsManagerAndRestartLoadsTheSavedFile() throws Exception {
		host = new AppHost();
		final ActivityController<Audio93506> screen = launch(Audio93506.class);
		await("Audio93506", "PLAYLIST_SAVED", 1);
		assertEquals(PlaylistStatus.SAVED, Audio93506_PlaylistManager.readStatus(host.app));
		assertEquals(Arrays.asList(FEED_1, FEED_2), uris(screen.get()));
		assertTrue(new File(host.app.getFilesDir(), "Audio93506_playlist.json").isFile());

		// Back to the screen: onRestart reads the persisted SAVED status and loads the file.
		screen.pause().stop();
		// Stopping the screen leads to a second SAVED broadcast, which is awaited before the
		// restart so the load reads that save.
		await("Audio93506", "PLAYLIST_SAVED", 2);
		screen.restart().resume();
		await("Audio93506", "PLAYLIST_LOADED", 1);
		assertEquals(Arrays.asList(FEED_1, FEED_2), uris(screen.get()));
		assertEquals(1, broadcasts("Audio93506", "PLAYLIST_EXPANDED").size());
	}

	@Test
	public void audio93503LoadIsFreshWithinMaxAgeStalePastItAndNotFoundWithoutFile() throws Exception {
		host = new AppHost();
		// The playlist is built straight from the screen's resource arrays, with no feed, so SAVE
		// is tested on its own.
		final Playlist.Builder builder = new Playlist.Builder(host.app);
		builder.id = "Audio93503/playlist_525315_550641_93503";
		final Playlist saved = builder.fromResources(host.app, R.array.Audio93503_track_files, R.array.Audio93503_track_titles,
				R.array.Audio93503_track_descriptions, R.array.Audio93503_track_types).build();
		// SAVE writes the manager's static current playlist.
		Audio93503_PlaylistManager.setCurrentPlaylist(saved);
		send(new Intent(AppHost.PKG + ".Audio93503.PlaylistManager.action.SAVE", null, host.app, Audio93503_PlaylistManager.class)
				.putExtra(EXTRA + "FILENAME", "Audio93503_playlist.json"));
		await("Audio93503", "PLAYLIST_SAVED", 1);
		assertEquals(PlaylistStatus.SAVED, Audio93503_PlaylistManager.getStatus(host.app));

		// With the static playlist cleared, any playlist present after LOAD must have come from
		// the file.
		Audio93503_PlaylistManager.setCurrentPlaylist(null);
		// The max age is one day (86400000 ms) and the file is seconds old, so the status is
		// FRESH.
		load93503(86400000L, PlaylistStatus.FRESH);
		assertEquals("Audio93503_playlist.json", last("Audio93503", "PLAYLIST_LOADED").getStringExtra(EXTRA + "FILENAME"));
		final Playlist loaded = Audio93503_PlaylistManager.getCurrentPlaylist();
		assertNotSame(saved, loaded);
		// contentEquals holds for a distinct object that has the same id and the same rows in the
		// same order.
		assertTrue(loaded.contentEquals(saved));
		assertEquals("Track 1", loaded.getItem(0).title);

		// As if it had been saved two days ago.
		final File file = new File(host.app.getFilesDir(), "Audio93503_playlist.json");
		final JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
		// Moving the stored timestamp back two days makes the file about 48 h old against a 24 h
		// max age, so the load reports STALE.
		json.put("timestampMillis", json.getLong("timestampMillis") - 2 * 86400000L);
		Files.write(file.toPath(), json.toString().getBytes("UTF-8"));
		load93503(86400000L, PlaylistStatus.STALE);
		assertEquals("STALE", last("Audio93503", "PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));

		assertTrue(file.delete());
		// With the file deleted, the status is NOT_FOUND whatever the max age.
		load93503(0L, PlaylistStatus.NOT_FOUND);
		final Intent notLoaded = last("Audio93503", "PLAYLIST_NOT_LOADED");
		assertEquals("NOT_FOUND", notLoaded.getStringExtra(EXTRA + "STATUS"));
		assertEquals("Audio93503_playlist.json", notLoaded.getStringExtra(EXTRA + "FILENAME"));
		// Of the three LOAD requests, only the first produced PLAYLIST_LOADED.
		assertEquals(1, broadcasts("Audio93503", "PLAYLIST_LOADED").size());
	}

	@Test
	public void unreadablePlaylistFileIsAnErrorLoadingOnEveryManager() throws Exception {
		host = new AppHost();
		for (String screen : new String[] {"Audio93503", "Audio93504", "Audio93505", "Audio93506"}) {
			// Each manager reads its own screen_playlist.json, and "not json" cannot be parsed as
			// JSON.
			Files.write(new File(host.app.getFilesDir(), screen + "_playlist.json").toPath(), "not json".getBytes("UTF-8"));
			// The manager class is found by name because all four follow the screen +
			// "_PlaylistManager" pattern.
			send(new Intent(AppHost.PKG + "." + screen + ".PlaylistManager.action.LOAD", null, host.app,
					Class.forName(AppHost.PKG + "." + screen + "_PlaylistManager")).putExtra(EXTRA + "FILENAME", screen + "_playlist.json"));
			await(screen, "PLAYLIST_NOT_LOADED", 1);
			// The screen name is the assertion message, so a failure names the manager.
			assertEquals(screen, "ERROR_LOADING", last(screen, "PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
		}
	}

	@Test
	public void audio93505ExpandsItsArraysAndSavesAfterExpanding() throws Exception {
		host = new AppHost();
		// The template supplies only the id and an AUTOMATIC source; EXPAND fills in the rows from
		// the arrays and is expected to keep both.
		final Playlist.Builder template = new Playlist.Builder(host.app);
		template.id = "Audio93505/playlist_525315_550641_93505";
		template.source = Playlist.PlaylistSource.AUTOMATIC;
		Audio93505_PlaylistManager.setCurrentPlaylist(template.build());
		// expand sets SAVE_AFTER_EXPANDING, so the manager writes the file after expanding, and
		// the SAVED broadcast awaited next confirms it.
		send(expand("Audio93505", Audio93505_PlaylistManager.class, R.array.Audio93505_track_files, R.array.Audio93505_track_titles,
				R.array.Audio93505_track_descriptions, R.array.Audio93505_track_types));
		await("Audio93505", "PLAYLIST_SAVED", 1);
		assertEquals(PlaylistStatus.SAVED, Audio93505_PlaylistManager.readStatus(host.app));
		assertEquals(template.id, last("Audio93505", "PLAYLIST_EXPANDED").getStringExtra(EXTRA + "PLAYLIST_ID"));
		final Playlist expanded = Audio93505_PlaylistManager.getCurrentPlaylist();
		assertEquals(template.id, expanded.id);
		assertEquals(Playlist.PlaylistSource.AUTOMATIC, expanded.source);
		assertEquals(AudioItem.SourceType.LIVE_STREAM, expanded.getItem(0).sourceType);
		assertEquals("Track 2", expanded.getItem(1).title);
		// Reading the file back with a separate store checks that what was saved equals the
		// expanded playlist.
		final Playlist.PlaylistStore store = new Playlist.PlaylistStore();
		store.load(host.app, "Audio93505_playlist.json");
		assertTrue(store.toPlaylist(host.app).contentEquals(expanded));
	}

	@Test
	public void cancelStopsARunningExpansion() throws Exception {
		host = new AppHost();
		// fetching reaches zero once the feed request is under way; release lets that request go
		// on.
		final CountDownLatch fetching = new CountDownLatch(1);
		final CountDownLatch release = new CountDownLatch(1);
		// The default selector is JVM-wide, so it is kept here and restored in the finally block
		// to avoid leaking into other tests.
		final ProxySelector system = ProxySelector.getDefault();
		// The host's network holds the feed request until the cancel has been sent.
		ProxySelector.setDefault(new ProxySelector() {
			@Override
			public List<Proxy> select(URI uri) {
				// Proxy selection runs on the connecting thread, so only the feed request blocks
				// here while the test thread goes on.
				if (uri.getPath().endsWith("/feed.xml")) {
					fetching.countDown();
					try {
						// The wait is bounded at 10 s, so a failed test cannot leave the
						// connecting thread waiting forever.
						release.await(10, TimeUnit.SECONDS);
					} catch (InterruptedException e) {
						// This restores the interrupt flag that await cleared when it threw.
						Thread.currentThread().interrupt();
					}
				}
				// NO_PROXY makes every request, the released feed request included, connect
				// directly.
				return Collections.singletonList(Proxy.NO_PROXY);
			}

			@Override
			public void connectFailed(URI uri, SocketAddress address, IOException e) {
			}
		});
		try {
			final Audio93506 screen = launch(Audio93506.class).get();
			// The wait ends once the manager is inside the feed request, so the CANCEL arrives in
			// the middle of the expansion.
			assertTrue(host.waitFor(() -> fetching.getCount() == 0));
			assertEquals(PlaylistStatus.EXPANDING, Audio93506_PlaylistManager.readStatus(host.app));
			send(new Intent(AppHost.PKG + ".Audio93506.PlaylistManager.action.CANCEL", null, host.app, Audio93506_PlaylistManager.class));
			// Releasing only after the CANCEL has been handled lets the expansion resume into an
			// already cancelled state.
			release.countDown();
			await("Audio93506", "ERROR", 1);
			final Intent error = last("Audio93506", "ERROR");
			assertEquals("CANCELLED_EXPANDING", error.getStringExtra(EXTRA + "STATUS"));
			assertEquals("Audio93506/playlist_525315_550641_93506", error.getStringExtra(EXTRA + "PLAYLIST_ID"));
			// settle gives any late work time to finish before the checks that nothing was
			// expanded, saved or listed.
			host.settle(200);
			assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio93506_PlaylistManager.readStatus(host.app));
			assertTrue(broadcasts("Audio93506", "PLAYLIST_EXPANDED").isEmpty());
			assertFalse(new File(host.app.getFilesDir(), "Audio93506_playlist.json").exists());
			assertTrue(uris(screen).isEmpty());
		} finally {
			// A second countDown has no effect at zero, and it frees the connecting thread if an
			// assertion failed before the first one.
			release.countDown();
			ProxySelector.setDefault(system);
		}
	}

	private <T extends Activity> ActivityController<T> launch(Class<T> cls) {
		// AppHost.launcher supplies the intent the launcher would send, and setup runs the
		// activity through create, start and resume.
		return Robolectric.buildActivity(cls, AppHost.launcher(cls)).setup();
	}

	private void send(Intent intent) {
		// startService hands the intent to the manager service, and host.idle runs whatever that
		// posts to the main thread.
		host.app.startService(intent);
		host.idle();
	}

	/** Waits until the manager has sent the broadcast so often, then lets the screen receive it. */
	private void await(String screen, String name, int count) throws InterruptedException {
		assertTrue(name, host.waitFor(() -> broadcasts(screen, name).size() >= count));
		host.idle();
	}

	private void load93503(long maxAge, PlaylistStatus expected) throws InterruptedException {
		// The answers are counted before sending, so the wait below detects the reply to this
		// LOAD, loaded or not.
		final int answers = broadcasts("Audio93503", "PLAYLIST_LOADED").size() + broadcasts("Audio93503", "PLAYLIST_NOT_LOADED").size();
		send(new Intent(AppHost.PKG + ".Audio93503.PlaylistManager.action.LOAD", null, host.app, Audio93503_PlaylistManager.class)
				.putExtra(EXTRA + "FILENAME", "Audio93503_playlist.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge));
		assertTrue(host.waitFor(() -> broadcasts("Audio93503", "PLAYLIST_LOADED").size()
				+ broadcasts("Audio93503", "PLAYLIST_NOT_LOADED").size() > answers));
		assertEquals(expected, Audio93503_PlaylistManager.getStatus(host.app));
	}

	private Intent expand(String screen, Class<?> manager, int files, int titles, int descriptions, int types) {
		// This builds the EXPAND intent with all four resource array ids, the target file name and
		// the save-after-expanding flag.
		return new Intent(AppHost.PKG + "." + screen + ".PlaylistManager.action.EXPAND", null, host.app, manager)
				.putExtra(EXTRA + "FILES_RES_ID", files).putExtra(EXTRA + "TITLES_RES_ID", titles)
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", descriptions).putExtra(EXTRA + "TRACK_TYPES_RES_ID", types)
				.putExtra(EXTRA + "FILENAME", screen + "_playlist.json").putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
	}

	private List<Intent> broadcasts(String screen, String name) {
		final String action = AppHost.PKG + "." + screen + ".PlaylistManager.broadcast." + name;
		final List<Intent> found = new ArrayList<>();
		// The log is copied before the loop because managers may add broadcasts from other threads
		// while it is being read.
		for (Intent intent : new ArrayList<>(shadowOf(host.app).getBroadcastIntents())) {
			if (action.equals(intent.getAction())) {
				found.add(intent);
			}
		}
		return found;
	}

	private Intent last(String screen, String name) {
		final List<Intent> found = broadcasts(screen, name);
		assertFalse(name + " not sent", found.isEmpty());
		// This returns the newest matching broadcast, and the assertion above fails with a message
		// when there is none.
		return found.get(found.size() - 1);
	}

	private static List<String> uris(Activity screen) {
		final RecyclerView list = screen.findViewById(R.id.recycler);
		final List<String> uris = new ArrayList<>();
		// A null adapter counts as an empty list, which the cancel test relies on when nothing was
		// expanded.
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getItemCount(); i++) {
			uris.add(AppHost.item(screen, i).uri);
		}
		return uris;
	}

	private long savedAt(String fileName) throws Exception {
		final File file = new File(host.app.getFilesDir(), fileName);
		assertTrue(fileName, file.isFile());
		return new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8")).getLong("timestampMillis");
	}
}
