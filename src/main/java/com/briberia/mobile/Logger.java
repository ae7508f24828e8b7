/*
 * Static helpers that send each message, with an optional throwable, to the Android log under one
 * shared tag at debug, warn or error level; each one-argument form passes a null throwable.
 */
package com.briberia.mobile;

import android.util.Log;

public class Logger {

    private Logger() {
        // To prevent instantiation
    }

    public static void debug(String message) {
        debug(message, null);
    }

    public static void debug(String message, Throwable throwable) {
        Log.d("cardstudio", message, throwable);
    }

    public static void warn(String message) {
        warn(message, null);
    }

    public static void warn(String message, Throwable throwable) {
        Log.w("cardstudio", message, throwable);
    }

    public static void error(String message) {
        error(message, null);
    }

    public static void error(String message, Throwable throwable) {
        Log.e("cardstudio", message, throwable);
    }

}
