package com.callevio.abdolhamidkechkkhotabsawti;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.IOException;
import java.net.BindException;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import standin.WebServer;

/**
 * Plays the system's part around the app under Robolectric, for the start and the tests: it runs
 * the stand-in web server, creates each service that the app binds or starts and hands it the
 * intents, and tells the host's MediaPlayer about the media it is asked to play.
 */
final class AppHost {
	static final String PKG = "com.callevio.abdolhamidkechkkhotabsawti";
	static final int PORT = 48765;
	private static WebServer server;

	final Application app = RuntimeEnvironment.getApplication();
	private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
	private int startId;

	AppHost() throws IOException {
		startServer();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Every source the app plays lasts a second, as the tones it ships and serves do.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		bindable(AudioService.class, PKG + ".audio.action.START");
		bindable(AudioCacheService.class, PKG + ".AudioCache.action.START");
	}

	static synchronized void startServer() throws IOException {
		if (server != null) {
			return;
		}
		try {
			server = new WebServer(new File("stubs/standin/www"), PORT);
			server.start();
		} catch (BindException alreadyRunning) {
			// Another sandbox of this test run started it.
		}
	}

	/** Binding with this action reaches the one instance of the service that also takes its start intents. */
	private void bindable(Class<? extends Service> cls, String action) {
		final Intent intent = new Intent(action, null, app, cls);
		final IBinder binder = service(cls.getName()).get().onBind(intent);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, cls), binder);
	}

	@SuppressWarnings("unchecked")
	<T extends Service> T service(Class<T> cls) {
		return (T) service(cls.getName()).get();
	}

	private ServiceController<? extends Service> service(String className) {
		return services.computeIfAbsent(className, name -> {
			try {
				return Robolectric.buildService(Class.forName(name).asSubclass(Service.class)).create();
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
		});
	}

	/** Runs the main looper and every intent started meanwhile until nothing is left to do now. */
	void idle() {
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			final Intent intent = shadowOf(app).getNextStartedService();
			if (intent == null) {
				return;
			}
			service(intent.getComponent().getClassName()).withIntent(intent).startCommand(0, ++startId);
		}
	}

	/** Idles until the condition holds, while background threads (downloads, tasks) deliver. */
	boolean waitFor(BooleanSupplier condition) throws InterruptedException {
		final long end = System.currentTimeMillis() + 10000;
		while (true) {
			idle();
			if (condition.getAsBoolean()) {
				return true;
			}
			if (System.currentTimeMillis() > end) {
				return false;
			}
			Thread.sleep(20);
		}
	}

	/** Lets background work run for a while. */
	void settle(long millis) throws InterruptedException {
		final long end = System.currentTimeMillis() + millis;
		waitFor(() -> System.currentTimeMillis() > end);
	}

	/** The intent of the screen's launcher entry. */
	static Intent launcher(Class<? extends Activity> cls) {
		return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClassName(PKG, cls.getName());
	}

	/** Starts the screen as its launcher entry does and waits until its list shows this many rows. */
	<T extends Activity> T launch(Class<T> cls, int rows) throws InterruptedException {
		final T screen = Robolectric.buildActivity(cls, launcher(cls)).setup().get();
		if (!waitFor(() -> list(screen).getChildCount() == rows)) {
			throw new AssertionError(cls.getSimpleName() + " shows no " + rows + " rows");
		}
		return screen;
	}

	/** The ListView that shows the screen's list. */
	static ListView list(Activity screen) {
		return (ListView) ((ViewGroup) screen.findViewById(R.id.recycler)).getChildAt(0);
	}

	/** The row view at this position of the screen's list. */
	static View row(Activity screen, int position) {
		final ListView list = list(screen);
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	/** The item at this row of the screen's list. */
	static AudioItem item(Activity screen, int row) {
		return ((AudioListAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).getItem(row);
	}

	/** Long-presses the row at this position of the screen's list and chooses the context menu entry with this text. */
	void chooseFromContextMenu(Activity screen, int position, int textRes) {
		row(screen, position).performLongClick();
		idle();
		final AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		final ListAdapter entries = menu.getListView().getAdapter();
		for (int i = 0; i < entries.getCount(); i++) {
			if (screen.getString(textRes).equals(String.valueOf(entries.getItem(i)))) {
				shadowOf(menu).clickOnItem(i);
				return;
			}
		}
		throw new AssertionError("no context menu entry " + screen.getString(textRes));
	}
}
