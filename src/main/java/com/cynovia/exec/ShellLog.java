/*
 * Gates Android debug logging on a bit mask read from com.b.a.d.a(): both log methods write to
 * logcat only when bit value 4 is set, tested through hasFlags.
 */
package com.cynovia.exec;

import android.util.Log;

/**
 * Logging helpers for the shell classes.
 */
public final class ShellLog {
    /**
     * Write a log message to android's log cat.
     *
     * @param tag the tag to attach to the message.
     * @param message the message to write.
     */
    public static void logDebug(final String tag, final Object message) {
        if (ShellLog.hasLogLevel(4)) {
            // message must be non-null whenever the bit is set, since toString is called on it.
            Log.d(tag, message.toString());
        }
    }

    /**
     * Write the throwable in the log cat.
     *
     * @param tr the throwable to log.
     */
    public static void logThrowable(final Throwable tr) {
        if (ShellLog.hasLogLevel(4)) {
            Log.d("LIBSU", "Internal Error", tr);
        }
    }

    /**
     * Check whether the library flags contain a given flag.
     *
     * @param logLevel the flag to ask about.
     * @return true if the library flags contain the flag, false otherwise.
     */
    public static boolean hasLogLevel(final int logLevel) {
        return ShellLog.hasFlags(com.b.a.d.a(), logLevel);
    }

    /**
     * @return true if a bitset contains the specified flag.
     */
    public static boolean hasFlags(final int bitset, final int flag) {
        // Any shared bit counts: bitset 6 with flag 4 gives 4, so true; bitset 8 with flag 4 gives
        // 0, so false.
        return (bitset & flag) != 0;
    }

}
