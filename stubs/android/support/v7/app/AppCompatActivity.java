/*
 * Stand-in for the Android support library: the members this project's code calls.
 * Written for this project; the work is handed on to the Android framework.
 */
package android.support.v7.app;

import android.app.Activity;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.Toolbar;

/**
 * Framework activity with the support-library entry points the screens call.
 */
public class AppCompatActivity extends Activity {
	public FragmentManager getSupportFragmentManager() {
		return new FragmentManager(getFragmentManager());
	}

	public void setSupportActionBar(Toolbar toolbar) {
		setActionBar(toolbar);
	}

	/**
	 * Null when the window has no action bar.
	 */
	public ActionBar getSupportActionBar() {
		final android.app.ActionBar actionBar = getActionBar();
		return actionBar == null ? null : new ActionBar(actionBar);
	}

	public Object onRetainCustomNonConfigurationInstance() {
		return null;
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		return onRetainCustomNonConfigurationInstance();
	}
}
