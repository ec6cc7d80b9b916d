/*
 * Keeps the inputs for one app-open ad load made with an AdManagerAdRequest and performs it when
 * run. run() builds a W9 from the stored context, ad unit id, adRequest.a(), orientation and
 * callback, then calls a() on it. An IllegalStateException is reported to Wk.c(context).a under
 * the label "AppOpenAdManager.load" instead of being thrown.
 */
package app.ads.appopen;

import admanager.AdManagerAdRequest;

import android.content.Context;

import com.google.android.gms.internal.ads.W9;
import com.google.android.gms.internal.ads.Wk;

public final class AppOpenAdManagerLoadTask implements Runnable {

    public final Context context;

    public final String adUnitId;

    public final AdManagerAdRequest adRequest;

    public final int orientation;

    public final AppOpenAd.AppOpenAdLoadCallback loadCallback;

    public AppOpenAdManagerLoadTask(Context context, String adUnitId, AdManagerAdRequest adRequest, int orientation, AppOpenAd.AppOpenAdLoadCallback loadCallback) {
        this.context = context;
        this.adUnitId = adUnitId;
        this.adRequest = adRequest;
        this.orientation = orientation;
        this.loadCallback = loadCallback;
    }

    @Override
    public final void run() {
        Context context = this.context;
        String adUnitId = this.adUnitId;
        AdManagerAdRequest adRequest = this.adRequest;
        int orientation = this.orientation;
        AppOpenAd.AppOpenAdLoadCallback loadCallback = this.loadCallback;
        try {
            // Exceptions other than IllegalStateException, including a NullPointerException from a
            // null adRequest, propagate to the caller of run().
            new W9(context, adUnitId, adRequest.a(), orientation, loadCallback).a();
        } catch (IllegalStateException e) {
            // Load failures are reported rather than thrown.
            Wk.c(context).a(e, "AppOpenAdManager.load");
        }
    }
}
