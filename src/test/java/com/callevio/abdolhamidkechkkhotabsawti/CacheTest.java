/*
 * Exercises AudioCacheService through the paths the screens use: DOWNLOAD and DELETE start
 * intents, the binder's weakly held service, and the ".AudioCache.broadcast." intents that listen
 * collects into the shared broadcasts list. Each test builds its own AppHost, which serves files
 * on AppHost.PORT and hands started intents to the service, then polls with waitFor for the
 * expected broadcast or state. The tests cover saving and reloading the cache file, both ways of
 * deleting, the error messages of refused downloads, a screen's bind, sync and unbind cycle, and
 * the parcel form of AudioCacheMap.
 */
package com.callevio.abdolhamidkechkkhotabsawti;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Downloads into the cache folder and the cache file, driven through AudioCacheService's
 * intents and binder as the screens use them.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {
	private static final String PKG = AppHost.PKG;
	private static final String SERVER = "http://127.0.0.1:" + AppHost.PORT;
	/**
	 * Served by the host's web server from the same file the first test compares the downloaded
	 * bytes against.
	 */
	private static final String REMOTE = SERVER + "/audio/remote_1.wav";

	/**
	 * Filled on the main looper as the receiver runs; tests clear it before a second round so
	 * broadcast finds that round's intent, not an earlier one.
	 */
	private final List<Intent> broadcasts = new ArrayList<>();

	/** Collects the cache service's broadcasts, as a screen's receiver would get them. */
	private void listen(AppHost host) {
		final IntentFilter filter = new IntentFilter();
		for (String name : new String[] {"DOWNLOADED", "DELETED", "ERROR", "LOADED"}) {
			filter.addAction(PKG + ".AudioCache.broadcast." + name);
		}
		// The service adds CATEGORY_DEFAULT to its broadcasts, and a filter lacking that category
		// would match none of them.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		host.app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcasts.add(intent);
			}
		}, filter, Context.RECEIVER_NOT_EXPORTED);
	}

	/**
	 * The first intent of that action in arrival order, or null while none has come; a later one
	 * of the same action stays hidden until the list is cleared.
	 */
	private Intent broadcast(String name) {
		for (Intent intent : broadcasts) {
			if (intent.getAction().equals(PKG + ".AudioCache.broadcast." + name)) {
				return intent;
			}
		}
		return null;
	}

	/** The screens' download handler without a bound service (AUTOPLAY true; the queue handler sends false). */
	private void sendDownload(AppHost host, String uri) {
		// The explicit component lets AppHost.idle route the recorded intent to the one
		// AudioCacheService it created.
		final Intent intent = new Intent(PKG + ".AudioCache.action.DOWNLOAD", null, host.app, AudioCacheService.class);
		intent.putExtra(PKG + ".extra.FROM_URI", uri);
		intent.putExtra(PKG + ".extra.AUTOPLAY", true);
		// Only queued here; the service gets the intent on the next idle or waitFor.
		host.app.startService(intent);
	}

	@Test
	public void downloadIsRecordedSavedAndLoadedBackByTheNextStart() throws Exception {
		final AppHost host = new AppHost();
		listen(host);
		final AudioCacheService cache = host.service(AudioCacheService.class);
		// As a screen's cache connection does: the cache file is loaded (missing at first) and kept.
		cache.loadCache("Audio93503_cache.dat");
		// LOADED is awaited even though no cache file exists yet, so the load must finish before
		// the download is recorded.
		assertTrue(host.waitFor(() -> broadcast("LOADED") != null));

		sendDownload(host, REMOTE);
		assertTrue(host.waitFor(() -> broadcast("DOWNLOADED") != null));
		// The download lands directly in the cache directory and keeps the remote file's ".wav"
		// extension.
		final String path = cache.getPath(REMOTE);
		assertEquals(new File(cache.getDirectory()), new File(path).getParentFile());
		assertTrue(path.endsWith(".wav"));
		assertArrayEquals(Files.readAllBytes(new File("stubs/standin/www/audio/remote_1.wav").toPath()),
				Files.readAllBytes(new File(path).toPath()));
		assertTrue(cache.isCached(REMOTE));
		assertEquals(CacheItem.CacheStatus.DOWNLOADED, cache.getStatus(REMOTE));
		assertEquals(path, broadcast("DOWNLOADED").getStringExtra(PKG + ".extra.TO_PATH"));
		assertTrue(broadcast("DOWNLOADED").getBooleanExtra(PKG + ".extra.AUTOPLAY", false));
		// State and position are set after the download so the saved file must carry them beyond
		// the download's own fields.
		cache.setState(REMOTE, CacheItem.CacheState.PAUSED);
		cache.setPlaybackPosition(REMOTE, 1234);

		// The system destroys the service when its last client unbinds: it saves the cache file.
		cache.onDestroy();
		final File saved = host.app.getFileStreamPath("Audio93503_cache.dat");
		assertTrue(host.waitFor(saved::exists));

		// A fresh instance outside the host, sharing nothing with the first but the file in the
		// app's files directory.
		final AudioCacheService next = Robolectric.buildService(AudioCacheService.class).create().get();
		next.loadCache("Audio93503_cache.dat");
		assertTrue(host.waitFor(() -> next.isCached(REMOTE)));
		final CacheItem item = next.getItem(REMOTE);
		assertEquals(path, item.path);
		assertEquals(CacheItem.CacheStatus.DOWNLOADED, item.status);
		assertEquals(CacheItem.CacheState.PAUSED, item.state);
		assertEquals(1234, item.position);
	}

	@Test
	public void deleteIntentAndBoundDeleteRemoveFileAndRecord() throws Exception {
		final AppHost host = new AppHost();
		listen(host);
		// A one-slot array lets the anonymous connection hand the service out.
		final AudioCacheService[] bound = new AudioCacheService[1];
		host.app.bindService(new Intent(PKG + ".AudioCache.action.START", null, host.app, AudioCacheService.class),
				new ServiceConnection() {
					@Override
					public void onServiceConnected(ComponentName name, IBinder binder) {
						// AppHost keeps the created service in its map, so the binder's weak
						// reference still yields it.
						bound[0] = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
					}

					@Override
					public void onServiceDisconnected(ComponentName name) {
					}
				}, Context.BIND_AUTO_CREATE);
		// The connection callback is delivered on the main looper, so bound[0] is null until this
		// idle.
		host.idle();
		final AudioCacheService cache = bound[0];
		assertNotNull(cache);

		// AppHost keeps one instance per class, so this started intent reaches the bound service.
		sendDownload(host, REMOTE);
		assertTrue(host.waitFor(() -> cache.isCached(REMOTE)));
		final File file = new File(cache.getPath(REMOTE));
		assertTrue(file.exists());
		final Intent delete = new Intent(PKG + ".AudioCache.action.DELETE", null, host.app, AudioCacheService.class);
		delete.putExtra(PKG + ".extra.FROM_URI", REMOTE);
		host.app.startService(delete);
		assertTrue(host.waitFor(() -> broadcast("DELETED") != null));
		assertFalse(file.exists());
		assertFalse(cache.isCached(REMOTE));
		// DELETED names the removed file in TO_PATH.
		assertEquals(file.getPath(), broadcast("DELETED").getStringExtra(PKG + ".extra.TO_PATH"));

		// No longer cached, so the next request fetches it again; then the bound service deletes it.
		broadcasts.clear();
		sendDownload(host, REMOTE);
		assertTrue(host.waitFor(() -> cache.isCached(REMOTE) && file.exists()));
		// True because a record and file were removed; the repeat below finds nothing and returns
		// false.
		assertTrue(cache.deleteCachedFile(REMOTE));
		assertTrue(host.waitFor(() -> broadcast("DELETED") != null));
		assertFalse(file.exists());
		assertFalse(cache.isCached(REMOTE));
		assertFalse(cache.deleteCachedFile(REMOTE));
	}

	@Test
	public void refusedDownloadsEndInTheErrorBroadcastWithTheirMessage() throws Exception {
		final AppHost host = new AppHost();
		listen(host);
		final AudioCacheService cache = host.service(AudioCacheService.class);
		// A 404, and a page served as text/html (an unacceptable type for audio).
		for (String uri : new String[] {SERVER + "/audio/missing.wav", SERVER + "/7.html"}) {
			broadcasts.clear();
			sendDownload(host, uri);
			// The uri is the assertion message, so a timeout names the download that never failed.
			assertTrue(uri, host.waitFor(() -> broadcast("ERROR") != null));
			final String message = broadcast("ERROR").getStringExtra(PKG + ".extra.ERROR_MESSAGE");
			// The 404 must show in the missing file's message and the content type in the page's.
			assertTrue(uri + ": " + message, message != null && message.contains(uri.endsWith("wav") ? "404" : "text/html"));
			// A refused download leaves an ERROR status, no cached flag and no file at the path it
			// would have used.
			assertEquals(CacheItem.CacheStatus.ERROR, cache.getStatus(uri));
			assertFalse(cache.isCached(uri));
			assertFalse(new File(cache.getPath(uri)).exists());
		}
	}

	@Test
	public void screenBindsLoadsItsCacheFileSyncsAndUnbinds() throws Exception {
		final AppHost host = new AppHost();
		listen(host);
		final AudioCacheService cache = host.service(AudioCacheService.class);
		// A stale record: flagged as cached, but its file is gone. The sync task clears the flag.
		cache.setPath(REMOTE, cache.getDirectory() + "/gone.wav");
		cache.setFlag(REMOTE, true);

		// Launching via the launcher intent and setup binds the screen to both services AppHost
		// registered.
		final ActivityController<Audio93503> controller = Robolectric.buildActivity(Audio93503.class, AppHost.launcher(Audio93503.class)).setup();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, shadowOf(host.app).getBoundServiceConnections().size());
		// The private cacheSyncTask field is read by reflection to wait on the task itself.
		final Field field = Audio93503.class.getDeclaredField("cacheSyncTask");
		field.setAccessible(true);
		final AsyncTask<?, ?, ?> task = (AsyncTask<?, ?, ?>) field.get(controller.get());
		assertNotNull("sync task started on connect", task);
		// Throws if the task failed; the loader has not been handed its intent yet.
		assertEquals(Boolean.TRUE, task.get(10, TimeUnit.SECONDS));
		assertFalse(cache.isCached(REMOTE));

		// LOADED only comes once waitFor hands the screen's load intent to the service.
		assertTrue(host.waitFor(() -> broadcast("LOADED") != null));
		assertEquals("Audio93503_cache.dat", broadcast("LOADED").getStringExtra(PKG + ".extra.FILENAME"));
		assertNull(broadcast("ERROR"));

		// Stopping the screen must release both connections.
		controller.pause().stop();
		assertTrue(shadowOf(host.app).getBoundServiceConnections().isEmpty());
	}

	@Test
	public void cacheMapParcelCarriesEveryFieldAndUnknownUrisAreEmpty() {
		final AudioCacheMap map = new AudioCacheMap();
		final List<String> changes = new ArrayList<>();
		map.setStatusListener((id, status) -> changes.add(status.name()));
		// Setting DOWNLOADING twice notifies once, and flag, path, state and position changes
		// notify nothing, as the one-entry list below checks.
		map.setStatus(REMOTE, 40, CacheItem.CacheStatus.DOWNLOADING);
		map.setStatus(REMOTE, CacheItem.CacheStatus.DOWNLOADING);
		map.setFlag(REMOTE, true);
		map.setPath(REMOTE, "/x/a.wav");
		map.setState(REMOTE, CacheItem.CacheState.QUEUED);
		map.setPlaybackPosition(REMOTE, 777);
		assertEquals(List.of("DOWNLOADING"), changes);

		final Parcel parcel = Parcel.obtain();
		map.writeToParcel(parcel, 0);
		// Rewound to the start so CREATOR reads what writeToParcel just wrote.
		parcel.setDataPosition(0);
		final AudioCacheMap copy = AudioCacheMap.CREATOR.createFromParcel(parcel);
		parcel.recycle();
		final CacheItem item = copy.getItem(REMOTE);
		assertEquals("/x/a.wav", item.path);
		assertEquals(CacheItem.CacheStatus.DOWNLOADING, item.status);
		assertTrue(item.cached);
		assertEquals(40, item.progress);
		assertEquals(CacheItem.CacheState.QUEUED, item.state);
		assertEquals(777, item.position);

		// An unknown uri yields an empty item with status NONE and not cached, never null, and an
		// empty path.
		final String other = SERVER + "/audio/remote_2.wav";
		assertFalse(copy.contains(other));
		assertEquals(CacheItem.CacheStatus.NONE, copy.getItem(other).status);
		assertFalse(copy.getItem(other).cached);
		assertEquals(CacheItem.CacheStatus.NONE, copy.getStatus(other));
		assertEquals("", copy.getPath(other));
	}
}
