/*
 * Runs a periodic task through one Handler on the main looper. start schedules the first tick
 * after 500 ms, and each tick runs the task and reposts itself while running stays true. stop
 * clears the flag and removes the pending tick.
 */
package com.mivorio.dev547329.app517555;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread every half second between start and stop.
 */
public class RepeatingTimer {
	private static final long INTERVAL_MILLISECS = 500;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable task;
	private boolean running;
	private final Runnable tick = new Runnable() {
		@Override
		public final void run() {
			if (running) {
				task.run();
				handler.postDelayed(this, INTERVAL_MILLISECS);
			}
		}
	};

	public RepeatingTimer(Runnable task) {
		this.task = task;
	}

	public void start() {
		if (!running) {
			running = true;
			handler.postDelayed(tick, INTERVAL_MILLISECS);
		}
	}

	public void stop() {
		running = false;
		handler.removeCallbacks(tick);
	}
}
