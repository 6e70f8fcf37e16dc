package com.callevio.abdolhamidkechkkhotabsawti;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick every 500 ms on the main thread, for the blinking time display of a paused track.
 */
public class BlinkTimer {
	private static final long INTERVAL_MS = 500;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable cycle;
	private boolean running;

	public BlinkTimer(final Runnable tick) {
		cycle = new Runnable() {
			@Override
			public void run() {
				tick.run();
				handler.postDelayed(this, INTERVAL_MS);
			}
		};
	}

	/** Starts ticking; does nothing when already started. */
	public void start() {
		if (!running) {
			running = true;
			handler.postDelayed(cycle, INTERVAL_MS);
		}
	}

	/** Removes the pending tick. */
	public void stop() {
		running = false;
		handler.removeCallbacks(cycle);
	}
}
