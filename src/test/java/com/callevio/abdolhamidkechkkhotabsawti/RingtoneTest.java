/*
 * Checks that the context menu's ringtone, alarm and notification entries end with the chosen
 * track as the device's default sound of that type. Each test launches a screen through AppHost,
 * chooses an entry, then waits for the service's broadcast. It then reads the default URI back
 * through RingtoneManager and compares its bytes and media store row with the source track. One
 * test goes through the storage permission request first, and the last two cover a live stream
 * that is refused and a missing asset that only yields an ERROR broadcast. The helpers share the
 * app context's shadow: its broadcasts, receivers, started services and the content resolver's
 * insert log.
 */
package com.callevio.abdolhamidkechkkhotabsawti;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.util.List;

/** The context menu's ringtone, notification and alarm entries make a track the device's default sound. */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
	/**
	 * Prefix of the service's broadcast actions, with RINGTONE_SET or ERROR appended by the tests.
	 */
	private static final String SERVICE = AppHost.PKG + ".SetRingtoneService";

	@Test
	public void ringtoneEntryMakesTheTrackTheDefaultRingtone() throws Exception {
		final AppHost host = new AppHost();
		// Granted before the choice, so the entry goes straight to the service without the
		// permission step.
		shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		final Audio93503 screen = host.launch(Audio93503.class, 3);
		host.chooseFromContextMenu(screen, 0, R.string.audio_context_menu_ringtone);
		// Everything checked below is read only after the service's completion broadcast has been
		// seen.
		final Intent done = broadcast(host, SERVICE + ".RINGTONE_SET");

		// The bundled asset is opened as the expected bytes, for comparison with what the default
		// ringtone URI serves.
		final ContentValues values = defaultSound(host, RingtoneManager.TYPE_RINGTONE, host.app.getAssets().open("audio/track_1.wav"));
		// Setting the ringtone must leave the alarm default unset.
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM));
		assertEquals("Track 1", values.getAsString(MediaStore.MediaColumns.TITLE));
		assertEquals(Environment.DIRECTORY_RINGTONES, values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
		assertTrue(values.getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE));
		// The broadcast has to reach this screen's own receiver, not just be sent.
		assertTrue(heardByScreen(host, done, Audio93503.SetRingtoneReceiver.class));
	}

	/** Alarm after the storage permission step on one screen, notification sound from a remote track on another. */
	@Test
	public void notificationAndAlarmEntriesSetTheirDefaults() throws Exception {
		final AppHost host = new AppHost();
		final Audio93504 feedScreen = host.launch(Audio93504.class, 3);
		host.chooseFromContextMenu(feedScreen, 2, R.string.audio_context_menu_alarm_sound);
		// The screen asks for storage access; the user grants it.
		final ShadowActivity.PermissionsRequest request = shadowOf(feedScreen).getLastRequestedPermission();
		assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
		shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// The permission result is delivered by hand, as the framework would after the user's
		// answer, and the job starts only from there.
		feedScreen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
		broadcast(host, SERVICE + ".RINGTONE_SET");
		assertTrue(defaultSound(host, RingtoneManager.TYPE_ALARM, host.app.getAssets().open("audio/track_1.wav"))
				.getAsBoolean(MediaStore.Audio.AudioColumns.IS_ALARM));
		// Clears the alarm's broadcast, so the wait for the next RINGTONE_SET cannot match the
		// earlier one.
		shadowOf(host.app).clearBroadcastIntents();

		final Audio93506 screen = host.launch(Audio93506.class, 2);
		host.chooseFromContextMenu(screen, 0, R.string.audio_context_menu_notification_sound);
		broadcast(host, SERVICE + ".RINGTONE_SET");
		// The expected bytes are read from the track's address on the local server.
		final ContentValues values = defaultSound(host, RingtoneManager.TYPE_NOTIFICATION, new URL("http://127.0.0.1:" + AppHost.PORT + "/audio/remote_1.wav").openStream());
		assertTrue(values.getAsBoolean(MediaStore.Audio.AudioColumns.IS_NOTIFICATION));
		assertEquals(Environment.DIRECTORY_NOTIFICATIONS, values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
		// The notification change must leave the ringtone default unset.
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_RINGTONE));
	}

	@Test
	public void liveStreamIsRefused() throws Exception {
		final AppHost host = new AppHost();
		shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		final Audio93505 screen = host.launch(Audio93505.class, 2);
		host.chooseFromContextMenu(screen, 0, R.string.audio_context_menu_ringtone);
		// The refusal is a toast only: the next assertion finds no started service at all.
		assertEquals("A live stream cannot be set as ringtone", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(host.app).peekNextStartedService());
	}

	@Test
	public void missingTrackReportsErrorAndLeavesNoMediaRow() throws Exception {
		final AppHost host = new AppHost();
		shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		final Audio93505 screen = host.launch(Audio93505.class, 2);
		// Row 1 now names an asset that does not exist, so the job has no track to read.
		AppHost.item(screen, 1).uri = "audio/missing.wav";
		host.chooseFromContextMenu(screen, 1, R.string.audio_context_menu_alarm_sound);
		final Intent error = broadcast(host, SERVICE + ".ERROR");
		assertTrue(heardByScreen(host, error, Audio93505.SetRingtoneReceiver.class));
		// No insert was logged by the content resolver, so the failed job leaves no media store
		// row behind.
		assertTrue(inserts(host).isEmpty());
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM));
	}

	/** The default sound of this type, checked to hold the bytes of the track, and its media store row. */
	private static ContentValues defaultSound(AppHost host, int type, InputStream track) throws Exception {
		final Uri row = RingtoneManager.getActualDefaultRingtoneUri(host.app, type);
		// Byte-for-byte comparison of the source track with what the default URI's provider
		// serves; read closes both streams.
		assertArrayEquals(read(track), read(host.app.getContentResolver().openInputStream(row)));
		try (Cursor cursor = host.app.getContentResolver().query(row, null, null, null, null)) {
			// Fails the test when the default URI leads to no row.
			assertTrue(cursor.moveToFirst());
			final ContentValues values = new ContentValues();
			// Copies every column of the row, so callers check title, relative path and type flags
			// by column name.
			DatabaseUtils.cursorRowToContentValues(cursor, values);
			return values;
		}
	}

	private static List<ShadowContentResolver.InsertStatement> inserts(AppHost host) {
		return shadowOf(host.app.getContentResolver()).getInsertStatements();
	}

	private static Intent broadcast(AppHost host, String action) throws InterruptedException {
		final Intent[] found = new Intent[1];
		// Polls through the host until a broadcast with this action is found; the loop keeps the
		// last match, so a repeated action yields its latest intent. The action string is the
		// failure message.
		assertTrue(action, host.waitFor(() -> {
			for (Intent intent : shadowOf(host.app).getBroadcastIntents()) {
				if (action.equals(intent.getAction())) {
					found[0] = intent;
				}
			}
			return found[0] != null;
		}));
		return found[0];
	}

	private static boolean heardByScreen(AppHost host, Intent broadcast, Class<?> receiver) {
		// True when any receiver registered for this intent is an instance of the given class.
		return shadowOf(host.app).getReceiversForIntent(broadcast).stream().anyMatch(receiver::isInstance);
	}

	private static byte[] read(InputStream in) throws Exception {
		// The stream is closed once read, whether or not reading throws.
		try (InputStream stream = in) {
			return stream.readAllBytes();
		}
	}
}
