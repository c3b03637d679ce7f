/*
 * The tick Runnable runs the action and then reposts itself on a main-looper Handler, so the cycle
 * lasts until removeCallbacks in start or stop takes it off the queue.
 */
package com.quavero.ringtonesipongebob.mp3offline;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs an action on the main thread every half second, from start() until stop(). The screens
 * use it to blink the current time label while playback is paused.
 */
public class BlinkTimer {
    private static final long INTERVAL_MILLIS = 500L;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;

    public BlinkTimer(final Runnable action) {
        this.tick = new Runnable() {
            @Override
            public void run() {
                action.run();
                // An exception from the action ends the cycle, since the repost is never reached.
                BlinkTimer.this.handler.postDelayed(this, INTERVAL_MILLIS);
            }
        };
    }

    /**
     * Begins blinking. Calling it again while blinking restarts the cycle rather than adding a
     * second one.
     */
    public void start() {
        this.handler.removeCallbacks(this.tick);
        // post, not postDelayed, so the first tick and its action run right away.
        this.handler.post(this.tick);
    }

    /**
     * Ends blinking. The caller makes the label visible again.
     */
    public void stop() {
        this.handler.removeCallbacks(this.tick);
    }
}
