package com.callevio.abdolhamidkechkkhotabsawti;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Shared base of the screens: sets the content view through a hook, makes the toolbar the action
 * bar, hands the toolbar colour to the subclass once its onCreate has run, adds the Preferences
 * menu item and handles Up towards a parent screen.
 */
public abstract class AndromoActivity extends AppCompatActivity {
	protected Toolbar toolbar;

	/** Checks whether a parent screen of the activity can be loaded. */
	public static class ParentChecker {
		public ParentChecker() {
		}

		/** True when a name of the activity's parent class names loads; style is not used. */
		public boolean isReachable(AndromoActivity activity, String style) {
			return findParentClass(activity) != null;
		}
	}

	/** The first class of the parent class names that loads, or null. */
	private static Class<?> findParentClass(AndromoActivity activity) {
		for (final String name : activity.getParentClassNamesArray()) {
			try {
				return Class.forName(name);
			} catch (ClassNotFoundException e) {
				// Try the next name.
			}
		}
		return null;
	}

	/** Sets the layout of the screen. */
	protected abstract void setContentView();

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	protected boolean isToolbarEnabled() {
		return false;
	}

	/** Whether the Up arrow is shown. */
	protected boolean isParentReachable() {
		return false;
	}

	public String[] getParentClassNamesArray() {
		return new String[0];
	}

	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	protected boolean isDetailActivity() {
		return false;
	}

	/** Called after onCreate with the toolbar colour; -1 means none for either argument. */
	protected void onToolbarSwatchReady(int swatchColor, int activeColor) {
	}

	/** Registers a receiver of the app's own broadcasts; from API 33 other apps cannot reach it. */
	protected void registerLocalReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter);
		}
	}

	protected void setToolbarTitle(int stringRes) {
		if (toolbar != null) toolbar.setTitle(stringRes);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView();
		if (isToolbarEnabled()) {
			toolbar = (Toolbar) findViewById(R.id.toolbar);
			if (toolbar != null) {
				setSupportActionBar(toolbar);
				getActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
			}
		}
		// Posted so that it runs after the subclass's onCreate has inflated its views.
		final int swatch = ThemeUtils.getAttributeColor(this, R.attr.colorPrimary);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				onToolbarSwatchReady(swatch, -1);
			}
		});
	}

	/** Adds the Preferences item; the last argument is not used. */
	public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean unused) {
		menu.add(Menu.NONE, R.id.preferences, Menu.NONE, R.string.options_menu_preferences);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.preferences) {
			startActivity(new Intent(this, PodcastPreferences.class));
			return true;
		}
		if (item.getItemId() == android.R.id.home && isParentReachable()) {
			final Class<?> parent = findParentClass(this);
			if (parent != null) {
				startActivity(new Intent(this, parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
				finish();
				return true;
			}
		}
		return super.onOptionsItemSelected(item);
	}
}
