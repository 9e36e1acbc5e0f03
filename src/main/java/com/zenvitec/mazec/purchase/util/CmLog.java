/*
 * Thin wrapper over android.util.Log that uses the fixed tag "Mazec". Only the error overloads
 * reach Log.e, while the warn, info, debug and verbose overloads end in methods with empty bodies.
 */
package com.zenvitec.mazec.purchase.util;

import android.util.Log;

public class CmLog {

    public static final String TAG = "Mazec";

    public static void error(Throwable ex) {
        error(ex, "error");
    }

    /**
     * The second argument is passed to Log.e as the message text as it is, without going through
     * String.format.
     */
    public static void error(Throwable ex, String format) {
        Log.e(TAG, format, ex);
    }

    public static void error(String format, Object... args) {
        error(String.format(format, args));
    }

    public static void error(String msg) {
        Log.e(TAG, msg);
    }

    /**
     * Formatting runs before the empty warn(String), so a malformed format still throws even
     * though nothing is logged.
     */
    public static void warn(String format, Object... args) {
        warn(String.format(format, args));
    }

    public static void warn(String msg) {
    }

    public static void info(String format, Object... args) {
        info(String.format(format, args));
    }

    public static void info(String msg) {
    }

    public static void debug(String format, Object... args) {
        debug(String.format(format, args));
    }

    public static void debug(String msg) {
    }

    public static void verbose(String format, Object... args) {
        verbose(String.format(format, args));
    }

    public static void verbose(String msg) {
    }

}
