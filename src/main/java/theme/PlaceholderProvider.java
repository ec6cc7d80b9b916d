/*
 * Answers theme questions for one context: the fixed theme resource, and whether the bars should
 * be light, which is whenever the configuration is not in night mode. It also sets bar flags and
 * the navigation-bar colour on an activity's window. Each getInstance call makes a new wrapper
 * that holds only the context.
 */
package theme;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.view.View;

import com.nornerel.rmusicplayer.R;

/**
 * The runtime theme manager: the app has one theme, whose system bars follow the day/night mode
 * and whose navigation bar takes the theme's background colour.
 */
public class PlaceholderProvider {

    private final Context context;

    private PlaceholderProvider(Context context) {
        this.context = context;
    }

    public static PlaceholderProvider getInstance(Context context) {
        return new PlaceholderProvider(context);
    }

    public int getThemeResId() {
        return R.style.AppTheme;
    }

    public boolean usesCustomSystemBars(int themeResId) {
        return themeResId == R.style.AppTheme;
    }

    public boolean isLightSystemBars() {
        // Masking uiMode keeps only the night bits; both "not night" and "undefined" count as
        // light.
        return (context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
                != Configuration.UI_MODE_NIGHT_YES;
    }

    public void applyLightSystemBars(Activity activity) {
        // The light flags give dark icons on light bars. Setting the whole visibility value
        // replaces any other flags the decor view had.
        activity.getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
    }

    public void applyDarkSystemBars(Activity activity) {
        // Dark bars need no flag of their own: resetting to SYSTEM_UI_FLAG_VISIBLE drops the light
        // flags.
        resetSystemBars(activity);
    }

    public void applyNavigationBarColor(Activity activity) {
        // Reads the theme's colorBackground as colour data, so that attribute must resolve to a
        // colour value.
        activity.getWindow().setNavigationBarColor(
                imaging.PlaceholderProvider.placeholderColor(android.R.attr.colorBackground, activity));
    }

    public static void resetSystemBars(Activity activity) {
        activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
    }
}
