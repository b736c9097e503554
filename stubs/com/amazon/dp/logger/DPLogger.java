// Stand-in for the device platform logging library: a tagged logger over android.util.Log.
package com.amazon.dp.logger;

import android.util.Log;

/**
 * Logs "method: message arg1 arg2 ..." under a tag; a Throwable among the args goes to Log as the throwable.
 */
public class DPLogger {
    private final String mTag;

    public DPLogger() {
        this("DPLogger");
    }

    public DPLogger(String tag) {
        mTag = tag;
    }

    public void verbose(String method, String message, Object... args) {
        Throwable t = findThrowable(args);
        Log.v(mTag, format(method, message, args), t);
    }

    public void debug(String method, String message, Object... args) {
        Throwable t = findThrowable(args);
        Log.d(mTag, format(method, message, args), t);
    }

    public void info(String method, String message, Object... args) {
        Throwable t = findThrowable(args);
        Log.i(mTag, format(method, message, args), t);
    }

    public void warn(String method, String message, Object... args) {
        Throwable t = findThrowable(args);
        Log.w(mTag, format(method, message, args), t);
    }

    public void error(String method, String message, Object... args) {
        Throwable t = findThrowable(args);
        Log.e(mTag, format(method, message, args), t);
    }

    private static String format(String method, String message, Object[] args) {
        StringBuilder sb = new StringBuilder();
        sb.append(method).append(": ").append(message);
        if (args != null) {
            for (Object arg : args) {
                sb.append(' ').append(arg);
            }
        }
        return sb.toString();
    }

    private static Throwable findThrowable(Object[] args) {
        if (args != null) {
            for (Object arg : args) {
                if (arg instanceof Throwable) {
                    return (Throwable) arg;
                }
            }
        }
        return null;
    }
}
