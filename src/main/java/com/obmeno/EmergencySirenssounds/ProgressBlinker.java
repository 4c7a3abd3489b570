package com.obmeno.EmergencySirenssounds;

import android.os.Handler;

/** Runs a blink step every interval while running, to make the paused time label blink. */
final class ProgressBlinker {
    final Handler handler = new Handler();
    final long interval = 500L;
    boolean running;
    final Runnable task;

    ProgressBlinker(final Runnable blink) {
        task = new Runnable() {
            @Override
            public void run() {
                if (running) {
                    blink.run();
                    handler.postDelayed(this, interval);
                }
            }
        };
    }
}
