package ads;

import androidx.appcompat.app.AppCompatActivity;

import com.zipoapps.ads.config.PHAdSize;
import com.zipoapps.premiumhelper.util.u_2;

import io.reactivex.Single;

/**
 * Stand-in for the ad service (the premium helper SDK's ads): it shows no ad. A banner request
 * answers with a result that is not a success; interstitials do nothing.
 */
public final class AdManager {

    private AdManager() {
    }

    public static Single<u_2> loadBanner(PHAdSize size) {
        return Single.just(new u_2.b_2());
    }

    /** Would show an interstitial after the delay; the stand-in does nothing. */
    public static void showInterstitial(AppCompatActivity activity, int delayMs) {
    }

    /** Would show an interstitial after the delay; the stand-in does nothing. */
    public static void showWithDelay(AppCompatActivity activity, int delayMs) {
    }
}
