/*
 * Keeps a callback and an error, and when run passes error.a() to callback.a; as a Runnable it can
 * be posted to a handler.
 */
package consent;

import com.google.android.gms.internal.consent_sdk.zzj;

// Error notification runnables.
public final class LoadErrorRunner implements Runnable {
    public final i3.c_2.a_2 callback;
    public final zzj error;

    public LoadErrorRunner(i3.c_2.a_2 callback, zzj error) {
        this.callback = callback;
        this.error = error;
    }

    @Override
    public final void run() {
        callback.a(error.a());
    }
}
