package app.equalizer.ui;

import androidx.appcompat.widget.Toolbar;

/**
 * Sets up a toolbar and keeps its title in step with navigation and the host lifecycle.
 */
public interface ToolbarController {
    void setupToolbar(Toolbar toolbar, String navFragmentId);

    void onStart();

    void onStop();

    void onNavigate(String navFragmentId, String title);

    void onNextClicked();

    void onPreviousClicked();
}
