package consent;

import android.app.Application;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;

/** Used for providing the advertising id to consent SDK. */
final class AdIdProvider {
	private final Application application;

	public AdIdProvider(Application application) {
		this.application = application;
	}

	/**
	 * Gets the advertising ID info.
	 *
	 * @return null if failed to get the ad info.
	 */
	public final AdIdInfo getAdInfo() {
		AdvertisingIdClient.Info adidInfo;
		try {
			// This call blocks on I/O and must not run on the main thread.
			adidInfo = AdvertisingIdClient.getAdvertisingIdInfo(application);
			return new AdIdInfo(adidInfo.getId(), adidInfo.isLimitAdTrackingEnabled());
		} catch (IOException | GooglePlayServicesNotAvailableException |
		GooglePlayServicesRepairableException e) {
			// Failures are logged and swallowed; callers get null and must handle a missing ad id.
			Log.d("UserMessagingPlatform", "Failed to get ad id.", e);
		}

		return null;
	}
}
