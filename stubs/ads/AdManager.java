package ads;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Stand-in for the ad service (the premium helper SDK's ads): it shows no ad. So far only what
 * the mini player calls.
 */
public final class AdManager {

    private AdManager() {
    }

    /** Would show an interstitial after the delay; the stand-in does nothing. */
    public static void showInterstitial(AppCompatActivity activity, int delayMs) {
    }
}
