package app.equalizer.ui;

import androidx.appcompat.widget.Toolbar;

/**
 * Activities and fragments that implement this interface get access to {@link Toolbar}.
 */

public interface ToolbarHolder {
    /**
     * Gives the implementer the toolbar to use and the title to show on it.
     */
    void bindToolbar(Toolbar toolbar, String title);

    void onLoaded();

    void onReset();
}
