/*
 * Exercises the four audio screens reached from launcher entries in the app package, each built
 * through Robolectric by open. The tests check the title, the laid-out rows against ROWS, the
 * music controls and the toolbar menu. They also cover shuffle and repeat through both indicators
 * and menu items, with the modes persisted in a private preferences file and read back by a fresh
 * instance. Further tests cover share texts, and a rotation that keeps list position, modes and
 * the playing row. The last test walks the write-settings and storage permission dialogs through
 * to the ringtone service. Many steps wait on the shared host, because rows and playback state
 * arrive after setup.
 */
package com.callevio.abdolhamidkechkkhotabsawti;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.RingtoneManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The four audio screens: opened from their launcher entries, their menu, modes, share and rotation. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
	/**
	 * Titles of the rows each screen lays out, in order, keyed by the activity's simple class
	 * name; rowTitles reads only laid-out rows, so these lists are what the list shows, not
	 * necessarily every item.
	 */
	private static final Map<String, List<String>> ROWS = new HashMap<>();

	static {
		ROWS.put("Audio93503", Arrays.asList("Track 1", "Track 2", "Remote track 1"));
		ROWS.put("Audio93504", Arrays.asList("Remote track 1", "Remote track 2", "Track 1"));
		ROWS.put("Audio93505", Arrays.asList("Live stream", "Track 2"));
		ROWS.put("Audio93506", Arrays.asList("Remote track 1", "Remote track 2"));
	}

	private AppHost host;

	@Test
	public void eachLauncherScreenShowsTitleTracksControlsAndMenu() throws Exception {
		host = new AppHost();
		final List<ResolveInfo> launchers = launchers();
		// Exactly four launcher activities in the package; the loop checks each one.
		assertEquals(4, launchers.size());
		for (ResolveInfo info : launchers) {
			final AndromoActivity screen = open(info);
			final String name = screen.getClass().getSimpleName();
			// The toolbar title must equal the label the package manager resolves for that
			// launcher entry.
			assertEquals(info.loadLabel(host.app.getPackageManager()).toString(), screen.toolbar.getTitle().toString());
			// No parent screen ships, so no Up arrow.
			assertNull(name, screen.toolbar.getNavigationIcon());
			// Rows can arrive after setup, so the test waits until the laid-out titles match.
			assertTrue(name, host.waitFor(() -> ROWS.get(name).equals(rowTitles(screen))));
			assertTrue(screen.findViewById(R.id.music_controls).isShown());
			for (int id : new int[] { R.id.play, R.id.prev, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat, R.id.seekbar }) {
				assertTrue(screen.findViewById(id).isShown());
			}
			final Menu menu = screen.toolbar.getMenu();
			for (int id : new int[] { R.id.share, R.id.goto_current_track, R.id.preferences, R.id.shuffle_mode_on,
					R.id.shuffle_mode_off, R.id.repeat_mode_off, R.id.repeat_mode_single, R.id.repeat_mode_all }) {
				assertNotNull(name + " " + id, menu.findItem(id));
			}
			// Only Audio93504 and Audio93506 must carry a refresh item; the other two must not.
			final boolean expandable = name.equals("Audio93504") || name.equals("Audio93506");
			assertEquals(name, expandable, menu.findItem(R.id.refresh) != null);
		}
	}

	@Test
	public void shuffleAndRepeatChangeTheIndicatorsToastAndPersist() throws Exception {
		host = new AppHost();
		// The screens keep PLAYLIST_MODE and REPEAT_MODE in this private preferences file.
		final SharedPreferences modes = host.app.getSharedPreferences(AppHost.PKG + ".AudioActivity", Context.MODE_PRIVATE);
		for (ResolveInfo info : launchers()) {
			// Cleared before each screen, so each starts from the default modes and the previous
			// screen's choices cannot leak in.
			modes.edit().clear().commit();
			final AndromoActivity screen = open(info);
			final String name = screen.getClass().getSimpleName();
			assertTrue(name, host.waitFor(() -> ROWS.get(name).equals(rowTitles(screen))));
			final ImageView shuffle = screen.findViewById(R.id.indicator_shuffle);
			final ImageView repeat = screen.findViewById(R.id.indicator_repeat);
			final ImageView play = screen.findViewById(R.id.play);
			// While shuffle is off, its indicator's tint differs from the play button's; sharing
			// play's tint is how the checks below read "on".
			assertNotEquals(name, play.getColorFilter(), shuffle.getColorFilter());

			shuffle.performClick();
			assertEquals(name, "Shuffle is on", ShadowToast.getTextOfLatestToast());
			assertEquals(name, play.getColorFilter(), shuffle.getColorFilter());
			assertEquals(name, "SHUFFLE", modes.getString("PLAYLIST_MODE", null));
			repeat.performClick();
			assertEquals(name, "Repeating the current song", ShadowToast.getTextOfLatestToast());
			// One tap from the default puts repeat on the current song, shown by the repeat-one
			// drawable and stored as ONE_TRACK.
			assertEquals(name, R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
			assertEquals(name, "ONE_TRACK", modes.getString("REPEAT_MODE", null));

			final Menu menu = screen.toolbar.getMenu();
			// The menu items set the same modes as the indicators, so the tint, drawable and
			// stored values must follow this path too.
			menu.performIdentifierAction(R.id.shuffle_mode_off, 0);
			menu.performIdentifierAction(R.id.repeat_mode_all, 0);
			host.idle();
			assertNotEquals(name, play.getColorFilter(), shuffle.getColorFilter());
			assertEquals(name, R.drawable.ic_repeat_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
			assertEquals(name, play.getColorFilter(), repeat.getColorFilter());
			assertEquals(name, "SEQUENTIAL", modes.getString("PLAYLIST_MODE", null));
			assertEquals(name, "ALL_TRACKS", modes.getString("REPEAT_MODE", null));

			// A new instance reads the stored modes back: the repeat indicator is tinted and the
			// matching menu items are checked.
			final AndromoActivity again = open(info);
			assertEquals(name, play.getColorFilter(), ((ImageView) again.findViewById(R.id.indicator_repeat)).getColorFilter());
			assertTrue(name, again.toolbar.getMenu().findItem(R.id.repeat_mode_all).isChecked());
			assertTrue(name, again.toolbar.getMenu().findItem(R.id.shuffle_mode_off).isChecked());
		}
	}

	@Test
	public void shareSendsTheNowPlayingText() throws Exception {
		host = new AppHost();
		// Base address the expected share texts use for remote tracks and the live stream.
		final String web = "http://127.0.0.1:48765/";
		// Per screen: the text shared while its first row plays, and the context menu's text for its last row.
		final Map<String, String[]> texts = new HashMap<>();
		texts.put("Audio93503", new String[] { "Track 1", "Remote track 1 " + web + "audio/remote_1.wav" });
		texts.put("Audio93504", new String[] { "Remote track 1 " + web + "audio/remote_1.wav", "Track 1" });
		texts.put("Audio93505", new String[] { "Live stream " + web + "stream", "Track 2" });
		texts.put("Audio93506", new String[] { "Remote track 1 " + web + "audio/remote_1.wav", "Remote track 2 " + web + "audio/remote_2.wav" });
		for (ResolveInfo info : launchers()) {
			final AndromoActivity screen = open(info);
			final List<String> rows = ROWS.get(screen.getClass().getSimpleName());
			final String[] expected = texts.get(screen.getClass().getSimpleName());
			assertTrue(host.waitFor(() -> rows.equals(rowTitles(screen))));
			screen.toolbar.getMenu().performIdentifierAction(R.id.share, 0);
			// With nothing playing, share sends the app's fixed text.
			assertEquals("Listening to Abdolhamid Kechk Khotab Sawti", sharedText(screen));

			// Clicking the first row plays it; the share below waits until the now-playing title
			// names that row.
			AppHost.row(screen, 0).performClick();
			assertTrue(host.waitFor(() -> rows.get(0).equals(text(screen, R.id.track_title))));
			screen.toolbar.getMenu().performIdentifierAction(R.id.share, 0);
			assertEquals("Listening to " + expected[0], sharedText(screen));

			// The context menu shares the row it was opened on, here the last one, not the playing
			// row.
			chooseFromContextMenu(screen, rows.size() - 1, "Share");
			assertEquals("Listening to " + expected[1], sharedText(screen));
			// Playback is stopped so the next screen starts with nothing playing, as its first
			// share check expects.
			screen.toolbar.getMenu().performIdentifierAction(R.id.stop, 0);
			host.idle();
		}
	}

	@Test
	public void rotationKeepsTheListItsPositionTheModesAndPlayback() throws Exception {
		host = new AppHost();
		// One screen built at once from its arrays, one loaded through its playlist manager.
		for (Class<? extends AndromoActivity> cls : Arrays.asList(Audio93503.class, Audio93504.class)) {
			final List<String> rows = ROWS.get(cls.getSimpleName());
			// Starts in portrait, so the later +land qualifier is a real orientation change.
			RuntimeEnvironment.setQualifiers("+port");
			host.app.getSharedPreferences(AppHost.PKG + ".AudioActivity", Context.MODE_PRIVATE).edit().clear().commit();
			final ActivityController<? extends AndromoActivity> controller = Robolectric.buildActivity(cls, AppHost.launcher(cls)).setup();
			assertTrue(host.waitFor(() -> rows.equals(rowTitles(controller.get()))));
			// Shuffle on, row 1 playing and the list scrolled to row 2: the state the rotation
			// must keep.
			controller.get().findViewById(R.id.indicator_shuffle).performClick();
			AppHost.row(controller.get(), 1).performClick();
			assertTrue(host.waitFor(() -> rows.get(1).equals(text(controller.get(), R.id.track_title))));
			AppHost.list(controller.get()).setSelection(2);
			host.idle();

			RuntimeEnvironment.setQualifiers("+land");
			// Recreates the activity through the controller, so controller.get() now returns the
			// new instance.
			controller.configurationChange();
			controller.visible();
			final AndromoActivity rotated = controller.get();
			// Waits for all three items and some laid-out rows; with three rows scrolled to index
			// 2, rowTitles must equal rows.subList(1, 3), rows 1 and 2.
			assertTrue(host.waitFor(() -> AppHost.list(rotated).getCount() == 3 && AppHost.list(rotated).getChildCount() > 0));
			// Scrolled back to the row that was at the top: the last one, as far as the list goes.
			assertEquals(rows.subList(1, 3), rowTitles(rotated));
			assertEquals(rows.get(1), text(rotated, R.id.track_title));
			// row_state marks the playing row, which is row 1 and still laid out here.
			assertEquals(View.VISIBLE, AppHost.row(rotated, 1).findViewById(R.id.row_state).getVisibility());
			assertEquals(((ImageView) rotated.findViewById(R.id.play)).getColorFilter(),
					((ImageView) rotated.findViewById(R.id.indicator_shuffle)).getColorFilter());
			assertEquals(cls == Audio93504.class, rotated.toolbar.getMenu().findItem(R.id.refresh) != null);
			// Tears this instance down before the next class is built in the same test.
			controller.pause().stop().destroy();
		}
	}

	@Test
	public void permissionStepsGoThroughTheirDialogsToTheFramework() throws Exception {
		host = new AppHost();
		final Audio93503 screen = Robolectric.buildActivity(Audio93503.class, AppHost.launcher(Audio93503.class)).setup().get();
		host.idle();
		final AppOpsManager appOps = host.app.getSystemService(AppOpsManager.class);
		// MODE_ERRORED for the write-settings op makes the screen see no settings access.
		shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), AppHost.PKG, AppOpsManager.MODE_ERRORED);
		// With the rationale flag set, the storage step shows an explanation dialog before any
		// request.
		shadowOf(host.app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);

		// Without settings access, the screen explains and sends the user to the settings page.
		chooseFromContextMenu(screen, 0, "Set as notification sound");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Permission to change system settings is needed to set the sound.", shadowOf(dialog).getMessage());
		assertEquals("OK", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		assertEquals("Cancel", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
		press(dialog, DialogInterface.BUTTON_POSITIVE);
		// The settings page is started for a result, with "package:" plus the app package as its
		// data.
		final Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
		assertEquals("package:" + AppHost.PKG, settings.getDataString());

		// Back with access: the storage rationale; Cancel asks nothing.
		shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), AppHost.PKG, AppOpsManager.MODE_ALLOWED);
		// Delivers the settings result by hand, as if the user came back, which moves the screen
		// on to the storage step.
		shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Storage access is needed to save the sound.", shadowOf(dialog).getMessage());
		press(dialog, DialogInterface.BUTTON_NEGATIVE);
		// Cancel leaves no permission request recorded.
		assertNull(shadowOf(screen).getLastRequestedPermission());

		// Asked again, OK requests the permission; the grant starts the job.
		chooseFromContextMenu(screen, 0, "Set as notification sound");
		press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		final org.robolectric.shadows.ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
		assertEquals(Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE), Arrays.asList(request.requestedPermissions));
		host.idle();
		shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// The grant is delivered by hand, and only this starts the ringtone job.
		screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] { PackageManager.PERMISSION_GRANTED });
		// getNextStartedService consumes the entry, so the later call sees only the alarm job.
		Intent job = shadowOf(host.app).getNextStartedService();
		assertEquals(SetRingtoneService.class.getName(), job.getComponent().getClassName());
		// The default of 0 is returned when the extra is missing, so a missing type fails the
		// comparison.
		assertEquals(RingtoneManager.TYPE_NOTIFICATION, job.getIntExtra(AppHost.PKG + ".SetRingtoneService.RINGTONE_TYPE", 0));

		// With both granted, the choice goes straight to the job.
		chooseFromContextMenu(screen, 1, "Set as alarm");
		job = shadowOf(host.app).getNextStartedService();
		assertEquals(RingtoneManager.TYPE_ALARM, job.getIntExtra(AppHost.PKG + ".SetRingtoneService.RINGTONE_TYPE", 0));
	}

	private List<ResolveInfo> launchers() {
		// Launcher activities limited to the app's own package.
		final Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(AppHost.PKG);
		return host.app.getPackageManager().queryIntentActivities(main, 0);
	}

	private AndromoActivity open(ResolveInfo info) throws Exception {
		// asSubclass throws when a launcher activity is not an AndromoActivity, which fails the
		// test.
		final Class<? extends AndromoActivity> cls = Class.forName(info.activityInfo.name).asSubclass(AndromoActivity.class);
		// Each call builds a new instance, so open also serves to reopen a screen.
		final AndromoActivity screen = Robolectric.buildActivity(cls, AppHost.launcher(cls)).setup().get();
		host.idle();
		return screen;
	}

	private static List<String> rowTitles(Activity screen) {
		final List<String> titles = new ArrayList<>();
		final ListView list = AppHost.list(screen);
		// Only laid-out children are read, not the adapter, so the result depends on scroll
		// position and list height.
		for (int i = 0; i < list.getChildCount(); i++) {
			titles.add(((TextView) list.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
		}
		return titles;
	}

	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private static String sharedText(Activity screen) {
		// Consumes the next started activity, so each share is read once; it must be an
		// ACTION_SEND of plain text.
		final Intent sent = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals("text/plain", sent.getType());
		return sent.getStringExtra(Intent.EXTRA_TEXT);
	}

	private void press(AlertDialog dialog, int button) {
		// After the click the host is idled, and the dialog must then be dismissed.
		dialog.getButton(button).performClick();
		host.idle();
		assertFalse(dialog.isShowing());
	}

	/** Long-presses the row and picks the context menu entry with that title. */
	private void chooseFromContextMenu(Activity screen, int position, String title) {
		// The long click must be handled, and the context menu then shows as the latest alert
		// dialog.
		assertTrue(AppHost.row(screen, position).performLongClick());
		final AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		final List<String> items = new ArrayList<>();
		for (int i = 0; i < menu.getListView().getCount(); i++) {
			items.add(menu.getListView().getItemAtPosition(i).toString());
		}
		// On failure the message lists the labels the menu did offer.
		assertTrue(items.toString(), items.contains(title));
		shadowOf(menu).clickOnItem(items.indexOf(title));
		// Idles the main looper directly, so the chosen entry's work runs before returning.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
