package com.mivorio.dev645423.app654753;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a Runnable on the main thread every half second while started (the paused time blinks).
 * start() while already started changes nothing.
 */
class BlinkHelper {

    static final long INTERVAL_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean started;

    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            if (!started) {
                return;
            }
            tick.run();
            handler.postDelayed(this, INTERVAL_MS);
        }
    };

    BlinkHelper(Runnable tick) {
        this.tick = tick;
    }

    void start() {
        if (started) {
            return;
        }
        started = true;
        handler.postDelayed(loop, INTERVAL_MS);
    }

    void stop() {
        started = false;
        handler.removeCallbacks(loop);
    }
}
