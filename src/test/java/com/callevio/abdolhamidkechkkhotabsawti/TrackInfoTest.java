/*
 * Checks the context menu's "Track info" on each kind of track: a live stream whose server status
 * is read, bundled assets and remote files with or without a title tag, and missing assets. Tests
 * choose the entry through AppHost, then wait for the dialog with a title_text view and read its
 * sections, where a hidden section counts as null. Metadata is planted in Robolectric's retriever
 * shadow before the screen asks for it, and live counts are read from the local server's status
 * page for comparison. The last test runs ShoutcastTrackInfoTask directly against a throwaway HTTP
 * server to check how status lines of different shapes become a LoadResult.
 */
package com.callevio.abdolhamidkechkkhotabsawti;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** The context menu's "Track info" runs a track-info task and shows its result in the audio_track_info dialog. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
	/**
	 * The dialog sections are expected joined with the platform line separator: a tagged title is
	 * the item title, an empty line, then the tag.
	 */
	private static final String NL = System.lineSeparator();

	@Test
	public void liveStreamShowsTheStatusOfItsServer() throws Exception {
		final AppHost host = new AppHost();
		final Audio93505 screen = host.launch(Audio93505.class, 2);
		host.chooseFromContextMenu(screen, 0, R.string.audio_context_menu_track_info);
		// Status text before any listener joins, kept to show the later reading changed.
		final String before = text(infoDialog(host), R.id.shoutcast_text);
		close(infoDialog(host));
		// One listener joins, so the server has listeners to count, and the same dialog shows the new answer.
		try (InputStream listener = new URL("http://127.0.0.1:" + AppHost.PORT + "/stream").openStream()) {
			// Reading one byte ensures the connection is open, so the server counts it before the
			// next lookup.
			listener.read();
			host.chooseFromContextMenu(screen, 0, R.string.audio_context_menu_track_info);
			// The progress dialog shows while the task runs; infoDialog then waits for the info
			// dialog to replace it as the latest.
			final Dialog progress = ShadowDialog.getLatestDialog();
			assertTrue(progress instanceof ProgressDialog && progress.isShowing());
			final Dialog info = infoDialog(host);

			// current, status, peak, max, unique, bitrate, song title, as the server counts them now
			final String[] status = read(new URL("http://127.0.0.1:" + AppHost.PORT + "/7.html")).replaceAll("<[^>]*>", "").split(",", 7);
			assertEquals("Live stream" + NL + NL + status[6], text(info, R.id.title_text));
			// Online when the status field is non-zero; current listeners are shown with the
			// unique count from field 4, then peak, max and bitrate, one per line.
			assertEquals(String.join(NL,
					screen.getString(Integer.parseInt(status[1]) != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline),
					screen.getString(R.string.metadata_current_listeners, Integer.parseInt(status[0]), Integer.parseInt(status[4])),
					screen.getString(R.string.metadata_peak_listeners, Integer.parseInt(status[2])),
					screen.getString(R.string.metadata_max_listeners, Integer.parseInt(status[3])),
					screen.getString(R.string.metadata_bitrate, Integer.parseInt(status[5]))), text(info, R.id.shoutcast_text));
			assertTrue(text(info, R.id.shoutcast_text).endsWith("Bitrate: 128 kbps"));
			// With a listener connected, the counts differ from the earlier reading.
			assertNotEquals(before, text(info, R.id.shoutcast_text));
			assertEquals("A live stream from the local server.", text(info, R.id.description_text));
			// Sections the live stream does not fill stay hidden, so text returns null.
			assertNull(text(info, R.id.artist_text));
		}
	}

	@Test
	public void assetTrackShowsItsTitleTag() throws Exception {
		final AppHost host = new AppHost();
		// The host's retriever knows the asset by its place in the app's package.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		try (AssetFileDescriptor asset = host.app.getAssets().openFd("audio/track_1.wav")) {
			ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength()),
					MediaMetadataRetriever.METADATA_KEY_TITLE, "First tone");
		}
		final Audio93503 screen = host.launch(Audio93503.class, 3);
		host.chooseFromContextMenu(screen, 0, R.string.audio_context_menu_track_info);
		final AlertDialog info = infoDialog(host);
		// With a tag, the title section holds the item title, an empty line, then the tag.
		assertEquals("Track 1" + NL + NL + "First tone", text(info, R.id.title_text));
		assertEquals("A short tone bundled with the app.", text(info, R.id.description_text));
		assertNull(text(info, R.id.year_text));

		// A second track on the same screen: the open dialog shows it, by its title alone as it has no tag.
		close(info);
		host.chooseFromContextMenu(screen, 1, R.string.audio_context_menu_track_info);
		// Track 2 has no tag added, so its title section holds the item title alone.
		assertEquals("Track 2", text(infoDialog(host), R.id.title_text));
		assertEquals("Another short tone bundled with the app.", text(infoDialog(host), R.id.description_text));
	}

	@Test
	public void remoteTrackShowsItsTitleTagOrOnlyItsTitle() throws Exception {
		final AppHost host = new AppHost();
		// Remote tracks are keyed by their full URL.
		ShadowMediaMetadataRetriever.addMetadata("http://127.0.0.1:" + AppHost.PORT + "/audio/remote_1.wav",
				MediaMetadataRetriever.METADATA_KEY_TITLE, "Tagged remote tone");
		final Audio93506 screen = host.launch(Audio93506.class, 2);
		host.chooseFromContextMenu(screen, 0, R.string.audio_context_menu_track_info);
		AlertDialog info = infoDialog(host);
		assertEquals("Remote track 1" + NL + NL + "Tagged remote tone", text(info, R.id.title_text));
		assertEquals("A one-second placeholder tone.", text(info, R.id.description_text));

		// No tags: the item's own title, and no stream section, in the dialog the first track opened.
		close(info);
		host.chooseFromContextMenu(screen, 1, R.string.audio_context_menu_track_info);
		info = infoDialog(host);
		assertEquals("Remote track 2", text(info, R.id.title_text));
		// The stream section stays hidden for a file that is not a live stream.
		assertNull(text(info, R.id.shoutcast_text));

		// The same on the other feed screen.
		final Audio93504 feedScreen = host.launch(Audio93504.class, 3);
		host.chooseFromContextMenu(feedScreen, 0, R.string.audio_context_menu_track_info);
		close(infoDialog(host));
		host.chooseFromContextMenu(feedScreen, 1, R.string.audio_context_menu_track_info);
		assertEquals("Remote track 2", text(infoDialog(host), R.id.title_text));
	}

	@Test
	public void missingAssetFallsBackAsEachScreenSays() throws Exception {
		final AppHost host = new AppHost();
		// Audio93504 shows the item's title and description only.
		final Audio93504 feedScreen = host.launch(Audio93504.class, 3);
		// Row 2 now names an asset that does not exist.
		AppHost.item(feedScreen, 2).uri = "audio/missing.wav";
		host.chooseFromContextMenu(feedScreen, 2, R.string.audio_context_menu_track_info);
		final AlertDialog info = infoDialog(host);
		assertEquals("Track 1", text(info, R.id.title_text));
		assertEquals("A short tone bundled with the app.", text(info, R.id.description_text));
		assertNull(text(info, R.id.shoutcast_text));

		// Audio93505 says it cannot play the source.
		final Audio93505 streamScreen = host.launch(Audio93505.class, 2);
		AppHost.item(streamScreen, 1).uri = "audio/missing.wav";
		host.chooseFromContextMenu(streamScreen, 1, R.string.audio_context_menu_track_info);
		// The toast can come after the task ends, so the test waits for it.
		assertTrue(host.waitFor(() -> "Cannot play audio/missing.wav".equals(ShadowToast.getTextOfLatestToast())));
	}

	/** The SHOUTcast v1 status line, read through the task from a server that gives browsers the page and other clients the stream. */
	@Test
	public void statusLineIsParsedIntoTheResult() throws Exception {
		final AppHost host = new AppHost();
		final String[] page = new String[1];
		// Port 0 lets the system pick a free port, read back from the server's address below.
		final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/7.html", exchange -> {
			final String agent = exchange.getRequestHeaders().getFirst("User-Agent");
			// Agents starting with that prefix get the status line wrapped in HTML; any other
			// client gets a short body that is not the page.
			final byte[] body = (agent != null && agent.startsWith("Mozilla") ? "<html><body>" + page[0] + "</body></html>" : "RIFF").getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		final String stream = "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
		try {
			// Seven fields: the six counts parse to numbers, and the title keeps its commas.
			page[0] = "3,1,5,32,4,128,Artist, Song, Live";
			LoadResult result = lookUp(host, stream);
			assertEquals("3 1 5 32 4 128", result.currentListeners + " " + result.streamStatus + " " + result.peakListeners + " "
					+ result.maxListeners + " " + result.uniqueListeners + " " + result.bitrate);
			assertEquals("Artist, Song, Live", result.getSongTitle());
			// A non-numeric status field reads as 0.
			page[0] = "3,up,5,32,4,128,Song";
			assertEquals(0, lookUp(host, stream).streamStatus);
			// Only six fields and no song title: the task gives the shared empty result.
			page[0] = "3,1,5,32,4,128";
			assertSame(LoadResult.empty(), lookUp(host, stream));
		} finally {
			server.stop(0);
		}
		// With the server stopped the request fails, and the task again gives the empty result.
		assertSame(LoadResult.empty(), lookUp(host, stream));
	}

	private static LoadResult lookUp(AppHost host, String streamUri) throws InterruptedException {
		final LoadResult[] result = new LoadResult[1];
		// The task reports through its callback; the one-slot array lets the lambda hand the
		// result to the waiting test.
		new ShoutcastTrackInfoTask(loaded -> result[0] = loaded).execute(streamUri);
		assertTrue(host.waitFor(() -> result[0] != null));
		return result[0];
	}

	/** Waits until the track-info dialog shows. */
	private static AlertDialog infoDialog(AppHost host) throws InterruptedException {
		// A shown dialog that has a title_text view, which tells the info dialog apart from the
		// progress dialog shown before it.
		assertTrue(host.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
				&& ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null));
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/** Closes the track-info dialog with its button, as a user does before asking again. */
	private static void close(AlertDialog info) {
		info.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	/** The text of a dialog section, null while the section is hidden. */
	private static String text(Dialog dialog, int id) {
		final TextView view = dialog.findViewById(id);
		// A hidden section reads as null rather than as whatever text it still holds.
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
	}

	private static String read(URL url) throws Exception {
		try (InputStream in = url.openStream()) {
			// The page is decoded as UTF-8 before its tags are stripped.
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}
}
