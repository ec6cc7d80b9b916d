/*
 * Assembles a ConsentRequest from the host's application, ad id source and storage, from the
 * activity's window and from the two settings objects. buildRequest resolves the app id first. If
 * no id is found, it throws zzj before gathering anything else. It then fills in the ad id, debug
 * parameters, stored info, locale, device, screen with display cutouts, and package details.
 * Missing optional data, such as the ad id, the activity window or the package info, leaves those
 * fields unset or empty instead of failing.
 */
package consent;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.BaseBundle;
import android.os.Build;
import android.text.TextUtils;
import android.view.DisplayCutout;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;

import com.google.android.gms.internal.consent_sdk.zzj;
import com.google.android.ump.ConsentDebugSettings;
import com.google.android.ump.ConsentRequestParameters;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/** Collects app, ad id, device, screen and debug details into a {@link ConsentRequest}. */
final class FormInfoBuilder {

  final ConsentHost host;
  final Activity activity;
  final ConsentDebugSettings consentStatus;
  final ConsentRequestParameters formStatus;

  FormInfoBuilder(
      ConsentHost host,
      Activity activity,
      ConsentDebugSettings consentStatus,
      ConsentRequestParameters formStatus) {

    this.host = host;
    this.activity = activity;
    this.consentStatus = consentStatus;
    this.formStatus = formStatus;
  }

  static ConsentRequest buildRequest(FormInfoBuilder builder) throws zzj {
    ConsentRequest request = new ConsentRequest();
    // The value from c() is used unless TextUtils.isEmpty finds it null or "".
    String appId = builder.formStatus.c();
    boolean empty = TextUtils.isEmpty(appId);
    // Never reassigned, so a missing application label becomes null.
    String missingLabel = null;
    if (empty) {
      // Fall back to the app id declared in the manifest meta-data.
      BaseBundle bundle = null;
      try {
        bundle = builder.host.application.getPackageManager()
            .getApplicationInfo(builder.host.application.getPackageName(), 128).metaData;
      } catch (PackageManager.NameNotFoundException e) {}
      if (bundle != null) {
        appId = bundle.getString("com.google.android.gms.ads.APPLICATION_ID");
      }
      // This also throws when the meta-data key exists but holds an empty string.
      if (TextUtils.isEmpty(appId)) {
        throw new zzj(3,
            "The UMP SDK requires a valid application ID in your AndroidManifest.xml through a com.google.android.gms.ads.APPLICATION_ID meta-data tag.\nExample AndroidManifest:\n    <meta-data\n        android:name=\"com.google.android.gms.ads.APPLICATION_ID\"\n        android:value=\"ca-app-pub-0000000000000000~0000000000\">");
      }
    }
    request.appId = appId;
    // getAdInfo returns null when the ad id lookup fails, and then adId and limitAdTrackingEnabled
    // keep their defaults.
    AdIdInfo adIdInfo = builder.host.adIdProvider.getAdInfo();
    if (adIdInfo != null) {
      request.adId = adIdInfo.id;
      request.limitAdTrackingEnabled = adIdInfo.limitAdTrackingEnabled;
    }
    List<DebugParam> debugParams;
    // If b() is false, the list is empty. If a() is 1, the list is [GEO_OVERRIDE_EEA,
    // PREVIEWING_DEBUG_MESSAGES]. If a() is 2, it is [GEO_OVERRIDE_NON_EEA,
    // PREVIEWING_DEBUG_MESSAGES]. Any other value gives only [PREVIEWING_DEBUG_MESSAGES].
    if (!builder.consentStatus.b()) {
      debugParams = Collections.emptyList();
    } else {
      debugParams = new ArrayList<>();
      int geography = builder.consentStatus.a();
      if (geography != 1) {
        if (geography == 2) {
          debugParams.add(DebugParam.GEO_OVERRIDE_NON_EEA);
        }
      } else {
        debugParams.add(DebugParam.GEO_OVERRIDE_EEA);
      }
      debugParams.add(DebugParam.PREVIEWING_DEBUG_MESSAGES);
    }
    request.debugParams = debugParams;
    request.storedInfo = builder.host.storage.getStoredInfo();
    request.requestParameter = builder.formStatus.b();
    // The SDK level is read once and used for both the device info and the cutout check.
    int sdkInt = Build.VERSION.SDK_INT;
    // toLanguageTag gives a BCP 47 tag such as "en-US".
    request.languageTag = Locale.getDefault().toLanguageTag();
    DeviceInfo deviceInfo = new DeviceInfo();
    deviceInfo.apiLevel = sdkInt;
    deviceInfo.model = Build.MODEL;
    deviceInfo.platform = 2;
    request.deviceInfo = deviceInfo;
    Configuration configuration = builder.host.application.getResources().getConfiguration();
    builder.host.application.getResources().getConfiguration();
    ScreenInfo screenInfo = new ScreenInfo();
    // Width and height are in dp, taken from Configuration; density is the scale from
    // DisplayMetrics. For example, 360 dp at density 3.0 spans 1080 px.
    screenInfo.width = configuration.screenWidthDp;
    screenInfo.height = configuration.screenHeightDp;
    screenInfo.density = builder.host.application.getResources().getDisplayMetrics().density;
    List<CutoutRect> cutouts;
    // DisplayCutout exists from API 28, so older devices report no cutouts.
    if (sdkInt < 28) {
      cutouts = Collections.emptyList();
    } else {
      // Each link in the chain is null-checked: with no activity, window, decor view, insets or
      // cutout, the list ends up empty.
      Activity activity = builder.activity;
      Window window;
      if (activity == null) {
        window = null;
      } else {
        window = activity.getWindow();
      }
      View view;
      if (window == null) {
        view = null;
      } else {
        view = window.getDecorView();
      }
      WindowInsets insets;
      if (view == null) {
        insets = null;
      } else {
        insets = view.getRootWindowInsets();
      }
      DisplayCutout cutout;
      if (insets == null) {
        cutout = null;
      } else {
        cutout = insets.getDisplayCutout();
      }
      if (cutout == null) {
        cutouts = Collections.emptyList();
      } else {
        cutout.getSafeInsetBottom();
        cutouts = new ArrayList<>();
        // Each bounding rect is copied edge by edge into a CutoutRect, and null rects are skipped.
        for (Rect rect : cutout.getBoundingRects()) {
          if (rect != null) {
            CutoutRect cutoutRect = new CutoutRect();
            cutoutRect.left = rect.left;
            cutoutRect.right = rect.right;
            cutoutRect.top = rect.top;
            cutoutRect.bottom = rect.bottom;
            cutouts.add(cutoutRect);
          }
        }
      }
    }
    screenInfo.cutouts = cutouts;
    request.screenInfo = screenInfo;
    Context context = builder.host.application;
    PackageInfo info = null;
    try {
      // If the package cannot be found, info stays null and the version is left unset.
      info = builder.host.application.getPackageManager().getPackageInfo(context.getPackageName(), 0);
    } catch (PackageManager.NameNotFoundException e) {}
    AppInfo appInfo = new AppInfo();
    appInfo.packageName = context.getPackageName();
    CharSequence applicationLabel = builder.host.application.getPackageManager()
        .getApplicationLabel(builder.host.application.getApplicationInfo());
    appInfo.label = applicationLabel != null ? applicationLabel.toString() : missingLabel;
    if (info != null) {
      // API 28 and above read the long version code; older devices read the int versionCode. A
      // code of 42 becomes "42".
      appInfo.version = Long.toString(Build.VERSION.SDK_INT >= 28 ? info.getLongVersionCode() : info.versionCode);
    }
    request.appInfo = appInfo;
    SdkInfo sdkInfo = new SdkInfo();
    sdkInfo.version = "2.0.0";
    request.sdkInfo = sdkInfo;
    return request;
  }

}
