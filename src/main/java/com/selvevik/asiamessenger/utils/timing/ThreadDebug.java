package com.selvevik.asiamessenger.utils.timing;

/**
 * Thread helpers for log lines and checks of the call audio code.
 */
public final class ThreadDebug {

    private ThreadDebug() {
    }

    /**
     * Name and id of the current thread, for log lines.
     */
    public static String getThreadInfo() {
        return "@[name=" + Thread.currentThread().getName()
                + ", id=" + Thread.currentThread().getId() + "]";
    }

    /**
     * Throws an AssertionError if the condition is false, even when assertions are off.
     */
    public static void assertIsTrue(boolean condition) {
        if (!condition) {
            throw new AssertionError("Expected condition to be true");
        }
    }
}
