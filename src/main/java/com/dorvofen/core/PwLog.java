/*
 * Static pass-throughs to android.util.Log that keep the caller's tag. p writes at verbose level,
 * so its trace is the first to vanish when the log level is raised.
 */
package com.dorvofen.core;

import android.util.Log;

/**
 * Logging through android.util.Log: p for the request trace, d for debug notes, e for errors.
 */
public final class PwLog {

    private PwLog() {
    }

    public static void p(String tag, String message) {
        Log.v(tag, message);
    }

    public static void d(String tag, String message) {
        Log.d(tag, message);
    }

    public static void e(String tag, String message) {
        Log.e(tag, message);
    }
}
