/*
 * Holds the inputs for loading one app-open ad and performs the load when run. run() builds a W9
 * from the context, the ad unit id, the value of adRequest.a(), the orientation and the callback,
 * then calls a() on it. An IllegalStateException from either step is passed to Wk.c(context).a
 * with the label "AppOpenAd.load" instead of leaving run().
 */
package app.ads.appopen;

import ads.AdRequest;

import android.content.Context;

import com.google.android.gms.internal.ads.W9;
import com.google.android.gms.internal.ads.Wk;

public final class AppOpenAdLoadTask implements Runnable {
    public final Context context;
    public final String adUnitId;
    public final AdRequest adRequest;
    public final int orientation;
    public final AppOpenAd.AppOpenAdLoadCallback callback;

    public AppOpenAdLoadTask(
        Context context,
        String adUnitId,
        AdRequest adRequest,
        int orientation,
        AppOpenAd.AppOpenAdLoadCallback callback
    ) {
        this.context = context;
        this.adUnitId = adUnitId;
        this.adRequest = adRequest;
        this.orientation = orientation;
        this.callback = callback;
    }

    @Override
    public final void run() {
        // The constructor only stores the values, so nothing is checked until run() reads them
        // here.
        Context context = this.context;
        String adUnitId = this.adUnitId;
        AdRequest adRequest = this.adRequest;
        int orientation = this.orientation;
        AppOpenAd.AppOpenAdLoadCallback callback = this.callback;
        try {
            W9 ad =
                new W9(
                    context,
                    adUnitId,
                    adRequest.a(),
                    orientation,
                    callback
                );
            // Only IllegalStateException is caught; any other exception, such as a
            // NullPointerException from a null adRequest, propagates to whatever executes this
            // task.
            ad.a();
        } catch (IllegalStateException e) {
            // Load failures are reported rather than thrown.
            Wk.c(context).a(e, "AppOpenAd.load");
        }
    }
}
