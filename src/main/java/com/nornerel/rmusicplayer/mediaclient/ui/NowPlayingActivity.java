package com.nornerel.rmusicplayer.mediaclient.ui;

import app.equalizer.ui.ThemedActivity;

/**
 * The now playing screen that the mini player opens. Its pages (now playing and equalizer) are
 * issue 8's and issue 6's work; for now it is an empty screen.
 */
public class NowPlayingActivity extends ThemedActivity {
}
