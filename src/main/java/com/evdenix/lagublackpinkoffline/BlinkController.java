/*
 * Repeats a tick on the main thread every 500 ms, starting 500 ms after start(), until stop(). A
 * single wrapping Runnable reschedules itself after each tick, so one removeCallbacks cancels the
 * whole chain.
 */
package com.evdenix.lagublackpinkoffline;

import android.os.Handler;
import android.os.Looper;

/** Runs a tick on the main thread every half second, from start() until stop(). */
public class BlinkController {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable repeat;

    public BlinkController(final Runnable tick) {
        repeat = new Runnable() {
            @Override
            public void run() {
                tick.run();
                // The next run is posted after the tick returns, so a slow tick delays later ticks
                // rather than piling them up.
                handler.postDelayed(this, 500);
            }
        };
    }

    /** Starts ticking; a second start does not tick twice as often. */
    public void start() {
        // Removing pending runs first keeps a single chain alive however often start is called.
        handler.removeCallbacks(repeat);
        handler.postDelayed(repeat, 500);
    }

    public void stop() {
        handler.removeCallbacks(repeat);
    }
}
