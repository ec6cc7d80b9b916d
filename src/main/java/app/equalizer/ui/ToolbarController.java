/*
 * Toolbar hooks: set up with a title, start and stop, navigation titles, and next and previous
 * clicks.
 */
package app.equalizer.ui;

import androidx.appcompat.widget.Toolbar;

public interface ToolbarController {
    void setupToolbar(Toolbar toolbar, String title);

    void onStart();

    void onStop();

    void onNavigate(String title, String subtitle);

    void onNextClicked();

    void onPreviousClicked();
}
