/*
 * Drives the preferences screen under Robolectric and checks the play-mode setting it stores. The
 * first test opens the screen from Audio93505's toolbar menu by capturing the started intent and
 * building PodcastPreferences from it. It then checks the single play-mode row, picks from its
 * list dialog, reads the stored value back through the shared preferences and
 * PodcastPreferences.getDefaultPlayMode, and leaves by the Up button. The second test recreates
 * the screen and checks that one list with one row remains. Both tests read row text through
 * rowText and share the host that open idles.
 */
package com.callevio.abdolhamidkechkkhotabsawti;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The Preferences screen, reached from an audio screen's options menu. */
@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {
	/**
	 * Set at the start of each test, because the open helper idles it after building a screen.
	 */
	private AppHost host;

	@Test
	public void preferencesOpenFromTheMenuAndStoreThePlayMode() throws Exception {
		host = new AppHost();
		// An explicit MAIN intent naming the class in the app package, then setup() runs the
		// activity through to resumed and visible.
		final Audio93505 screen = Robolectric.buildActivity(Audio93505.class,
				new Intent(Intent.ACTION_MAIN).setClassName(AppHost.PKG, Audio93505.class.getName())).setup().get();
		host.idle();
		// Nothing stored yet: the screens play by stream.
		assertEquals(PlayMode.STREAM, PodcastPreferences.getDefaultPlayMode(screen));
		// True only when the toolbar menu has a preferences item and handling it took the action;
		// the start is recorded by the shadow, not run.
		assertTrue(screen.toolbar.getMenu().performIdentifierAction(R.id.preferences, 0));
		final Intent started = shadowOf(screen).getNextStartedActivity();
		assertEquals(PodcastPreferences.class.getName(), started.getComponent().getClassName());

		// Built from the captured intent, so the new screen gets exactly what the menu item sent.
		final PodcastPreferences preferences = open(started).get();
		assertEquals("Preferences", preferences.toolbar.getTitle().toString());
		assertNotNull(navigationButton(preferences.toolbar));
		assertEquals("Default play mode", rowText(preferences, android.R.id.title));
		assertEquals("Stream", rowText(preferences, android.R.id.summary));

		// The list dialog offers the play modes with the current one checked; choosing one stores it.
		final ListView rows = preferences.findViewById(android.R.id.list);
		// Clicking row 0 is what opens the list dialog read just below.
		rows.performItemClick(rows.getChildAt(0), 0, 0);
		host.idle();
		final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Default play mode", shadowOf(dialog).getTitle().toString());
		// A count of 1 means a single play mode is offered, and position 0 is checked as the
		// current one although nothing is stored yet.
		assertEquals(1, dialog.getListView().getCount());
		assertEquals(0, dialog.getListView().getCheckedItemPosition());
		shadowOf(dialog).clickOnItem(0);
		host.idle();
		assertFalse(dialog.isShowing());
		// The choice is stored as the enum's name under DEFAULT_PLAY_MODE in the default shared
		// preferences, so the lookup two lines down reads a stored value, not the fallback.
		assertEquals("STREAM", PreferenceManager.getDefaultSharedPreferences(host.app).getString("DEFAULT_PLAY_MODE", null));
		assertEquals("Stream", rowText(preferences, android.R.id.summary));
		assertEquals(PlayMode.STREAM, PodcastPreferences.getDefaultPlayMode(screen));

		// Up is expected only to finish this activity.
		navigationButton(preferences.toolbar).performClick();
		assertTrue(preferences.isFinishing());
	}

	@Test
	public void recreatedPreferencesShowOnePlayModeWithItsSummary() throws Exception {
		host = new AppHost();
		final ActivityController<PodcastPreferences> controller = open(new Intent(host.app, PodcastPreferences.class));
		controller.recreate().visible();
		host.idle();
		// The restored fragment gave way to the new one: one list, one play-mode row.
		assertEquals(1, ((ViewGroup) controller.get().findViewById(R.id.podcast_pref_content)).getChildCount());
		// getCount reads the adapter, so this counts rows whether or not they are laid out.
		final ListView rows = controller.get().findViewById(android.R.id.list);
		assertEquals(1, rows.getCount());
		assertEquals("Stream", rowText(controller.get(), android.R.id.summary));
		assertEquals("Preferences", controller.get().toolbar.getTitle().toString());
	}

	/**
	 * Builds and fully sets up PodcastPreferences from the intent and idles the host; the
	 * controller is returned so a test can recreate the same screen.
	 */
	private ActivityController<PodcastPreferences> open(Intent intent) {
		final ActivityController<PodcastPreferences> controller = Robolectric.buildActivity(PodcastPreferences.class, intent).setup();
		host.idle();
		return controller;
	}

	/** The text of the play-mode row's view with that id, as the list shows it. */
	private static String rowText(PodcastPreferences preferences, int id) {
		final ListView rows = preferences.findViewById(android.R.id.list);
		// A fresh row view is made from the adapter at position 0, with no view to reuse, so its
		// text follows the adapter's data even before the list lays out any children.
		final View row = rows.getAdapter().getView(0, null, rows);
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** The toolbar's Up button, null when it shows none. */
	private static ImageButton navigationButton(Toolbar toolbar) {
		for (int i = 0; i < toolbar.getChildCount(); i++) {
			final View child = toolbar.getChildAt(i);
			// Identity comparison with the navigation icon picks the Up button out of the
			// toolbar's children; with no icon every child fails the check and the loop ends in
			// null.
			if (child instanceof ImageButton && toolbar.getNavigationIcon() != null
					&& ((ImageButton) child).getDrawable() == toolbar.getNavigationIcon()) {
				return (ImageButton) child;
			}
		}
		return null;
	}
}
