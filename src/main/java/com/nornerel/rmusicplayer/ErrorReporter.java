package com.nornerel.rmusicplayer;

import app.res.ids.AppLogger;

/**
 * Reports a non-fatal error through AppLogger.
 */
public final class ErrorReporter {

    private ErrorReporter() {
    }

    /**
     * The throwable goes to AppLogger as it is; nothing here filters or rethrows it.
     */
    public static void report(Throwable throwable) {
        AppLogger.logException(throwable);
    }
}
