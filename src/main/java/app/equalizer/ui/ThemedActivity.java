/*
 * Sets the theme chosen by PlaceholderProvider. For AppTheme it applies light or dark system bars
 * plus the navigation bar color; any other theme that uses custom bars has them reset.
 */
package app.equalizer.ui;

import theme.PlaceholderProvider;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.nornerel.rmusicplayer.R;

public abstract class ThemedActivity extends AppCompatActivity {

    private void applyTheme() {
        PlaceholderProvider themeHelper = PlaceholderProvider.getInstance(this);
        int theme = themeHelper.getThemeResId();
        setTheme(theme);

        if (themeHelper.usesCustomSystemBars(theme)) {
            if (themeHelper.getThemeResId() == R.style.AppTheme) {
                if (themeHelper.isLightSystemBars()) {
                    themeHelper.applyLightSystemBars(this);
                } else {
                    themeHelper.applyDarkSystemBars(this);
                }
                themeHelper.applyNavigationBarColor(this);
            } else {
                PlaceholderProvider.resetSystemBars(this);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate, so it is already set when the activity's
        // views are created.
        applyTheme();
        super.onCreate(savedInstanceState);
    }
}
