/*
 * Calls the given toggle on the main thread every 500 ms after start(). Each tick runs the toggle
 * and then posts itself again, so ticks keep coming until stop() removes the one that is pending.
 */
package com.ixtavio.pro.draggonballzringtones;

import android.os.Handler;
import android.os.Looper;

/** Runs a toggle on the main thread at a fixed interval, from start() until stop(). */
public class Blinker
{
    private static final long INTERVAL_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable toggle;
    private boolean running;
    private final Runnable tick = new Runnable()
    {
        @Override
        public void run()
        {
            toggle.run();
            handler.postDelayed(this, INTERVAL_MS);
        }
    };

    public Blinker(Runnable toggle)
    {
        this.toggle = toggle;
    }

    public void start()
    {
        // The running flag stops a second start() from posting a second chain of ticks, which
        // would double the rate. stop() clears the flag so a later start() works again.
        if (!running)
        {
            running = true;
            handler.postDelayed(tick, INTERVAL_MS);
        }
    }

    public void stop()
    {
        running = false;
        handler.removeCallbacks(tick);
    }
}
