package com.amazon.device.utils;

/**
 * Thread priority helpers.
 */
public final class ThreadUtil {
    private ThreadUtil() {
    }

    /**
     * Lowers every other running thread of the process to the lowest priority, where allowed.
     */
    public static void tryToBackgroundAllThreads() {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread != Thread.currentThread()) {
                try {
                    thread.setPriority(Thread.MIN_PRIORITY);
                } catch (SecurityException e) {
                    // Not allowed for this thread; it keeps its priority.
                }
            }
        }
    }
}
