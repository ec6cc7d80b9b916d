package consent;

import com.google.android.gms.internal.consent_sdk.zzj;

/**
 * Stores a callback and an error, and when run calls callback.a with error.a(), just as
 * LoadErrorRunner does.
 */
public final class ShowErrorRunner implements Runnable {
    public final i3.c_2.a_2 callback;
    public final zzj error;

    public ShowErrorRunner(i3.c_2.a_2 callback, zzj error) {
        this.callback = callback;
        this.error = error;
    }

    @Override
    public final void run() {
        callback.a(error.a());
    }
}
