package common;

import androidx.fragment.app.Fragment;

/**
 * What the media screens ask of their host activity.
 */
public interface MediaFragmentCallbacks {
    /**
     * Asks the host to start playing the item with this media id.
     */
    void playMediaId(String mediaId);

    void showFragment(Fragment fragment);
}
