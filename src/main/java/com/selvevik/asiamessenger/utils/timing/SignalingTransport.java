/*
 * Runs submitted tasks in order on a dedicated Looper thread. requestStart() starts a new Thread
 * with this object as its Runnable and blocks until run() has prepared a Looper, created the
 * Handler and recorded the thread id. execute() then posts tasks to that Handler, or runs them
 * inline when called on the looper thread. requestStop() posts a task that quits the Looper. Calls
 * must go requestStart(), execute()..., then requestStop(); execute() outside that window drops
 * the task with a warning.
 */
package com.selvevik.asiamessenger.utils.timing;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.concurrent.Executor;

/**
 * Executor on a thread of its own with a Looper: the signalling client runs every state change
 * and send on it, in order. A task queued from the thread itself runs at once.
 */
public class SignalingTransport extends Thread implements Executor {
    private static final String TAG = "SignalingTransport";
    private final Object looperStartedEvent = new Object();
    private Handler handler = null;
    private boolean running = false;
    private long threadId;

    public SignalingTransport() {
        super("SignalingTransport");
        setDaemon(true);
    }

    @Override
    public void run() {
        Looper.prepare();
        synchronized (looperStartedEvent) {
            Log.d(TAG, "Looper thread started.");
            // The no-argument Handler binds to the Looper just prepared on this thread. It is
            // assigned inside the lock so the wait loop in requestStart sees it once woken.
            handler = new Handler();
            threadId = Thread.currentThread().getId();
            // Wakes requestStart, which is waiting on looperStartedEvent for handler to become
            // non-null.
            looperStartedEvent.notify();
        }
        Looper.loop();
    }

    public synchronized void requestStart() {
        if (running) {
            return;
        }
        running = true;
        // Cleared so the wait loop below blocks until the new thread assigns its own Handler,
        // rather than seeing one left from an earlier start.
        handler = null;
        Thread looperThread = new Thread(this, getName());
        looperThread.setDaemon(true);
        looperThread.start();
        // Wait for the Handler allocation.
        synchronized (looperStartedEvent) {
            // The loop re-checks handler after every wake-up, so a spurious wake-up does not
            // return before the Handler exists.
            while (handler == null) {
                try {
                    looperStartedEvent.wait();
                } catch (InterruptedException e) {
                    Log.e(TAG, "Can not start looper thread");
                    running = false;
                }
            }
        }
    }

    public synchronized void requestStop() {
        if (!running) {
            return;
        }
        running = false;
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Runs on the looper thread, so myLooper() is that thread's Looper. Tasks posted
                // before this one still run before the loop quits.
                Looper.myLooper().quit();
                Log.d(TAG, "Looper thread finished.");
            }
        });
    }

    // Checks if current thread is the looper thread.
    public boolean checkOnLooperThread() {
        // Thread ids are positive, so before the first start, while threadId is still 0, this
        // returns false on every thread.
        return (Thread.currentThread().getId() == threadId);
    }

    @Override
    public synchronized void execute(final Runnable runnable) {
        if (!running) {
            Log.w(TAG, "Running looper executor without calling requestStart()");
            return;
        }
        if (Thread.currentThread().getId() == threadId) {
            // On the looper thread the task runs immediately instead of being queued. A task that
            // executes another therefore runs it before returning.
            runnable.run();
        } else {
            handler.post(runnable);
        }
    }
}
