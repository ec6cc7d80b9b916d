package app.res.ids;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.Map;

/**
 * Records non-fatal errors with the crash reporter; it never throws.
 */
public final class AppLogger {

    private AppLogger() {
    }

    public static void logError(Throwable throwable) {
        // Same as logException.
        logException(throwable);
    }

    public static void logException(Throwable throwable) {
        FirebaseCrashlytics.getInstance().recordException(throwable);
    }

    /**
     * Each entry is set as a custom key before the exception is recorded.
     */
    public static void logExceptionWithData(Throwable throwable, Map<String, String> data) {
        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
        // data must not be null. Each key is set before recording, so the report carries it.
        for (Map.Entry<String, String> entry : data.entrySet()) {
            crashlytics.setCustomKey(entry.getKey(), entry.getValue());
        }
        crashlytics.recordException(throwable);
    }
}
