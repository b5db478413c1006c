package com.selvevik.asiamessenger.utils.timing;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

/**
 * Call timer: once started, tells its listener every second, on the main thread, how many whole
 * seconds have passed since start().
 */
public class SecondTicker {

    public interface TickListener {
        void onTick(long elapsedSeconds);
    }

    private final TickListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private long startTime;
    private boolean running = false;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (!running) {
                return;
            }
            long elapsed = SystemClock.elapsedRealtime() - startTime;
            listener.onTick(elapsed / 1000);
            // The next tick is due at the next whole second after start.
            handler.postDelayed(this, 1000 - elapsed % 1000);
        }
    };

    public SecondTicker(TickListener listener) {
        this.listener = listener;
    }

    public void start() {
        if (running) {
            return;
        }
        running = true;
        startTime = SystemClock.elapsedRealtime();
        handler.post(tick);
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }
}
