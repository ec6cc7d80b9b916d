package com.nornerel.rmusicplayer.mediaclient.ui;

import app.equalizer.ui.ThemedActivity;

/**
 * The playlist picker. Only its result keys exist so far; the screen is issue 9's work.
 */
public class AddToPlayListActivity extends ThemedActivity {
    public static final String EXTRA_PLAYLIST_ID = "extra_playlist_id";
    public static final String EXTRA_MEDIA_IDS = "extra_media_ids";
    public static final String EXISTING_PLAYLIST_ID = "existing_playlist_id";
}
