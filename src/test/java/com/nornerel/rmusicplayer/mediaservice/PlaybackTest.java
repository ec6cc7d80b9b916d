/*
 * Drives the media service through a MediaControllerCompat bound to the browser's session token,
 * the way the screens do. It checks the session's queue, metadata and state against the
 * Robolectric shadow of the MediaPlayer the service created. setUp captures that player before the
 * base setup runs, then opens the controller. Each test plays a track, sends transport controls or
 * custom actions, and waits on the session before asserting. The restart tests tear down the
 * browser and the service and then reconnect, so both the captured player and the session
 * controller are replaced.
 */
package com.nornerel.rmusicplayer.mediaservice;

import static android.support.v4.media.session.PlaybackStateCompat.STATE_NONE;
import static android.support.v4.media.session.PlaybackStateCompat.STATE_PAUSED;
import static android.support.v4.media.session.PlaybackStateCompat.STATE_PLAYING;
import static com.nornerel.rmusicplayer.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.media.MediaBrowserCompat.MediaItem;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import com.nornerel.rmusicplayer.mediaservice.playback.PlaybackController;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Playback through the service's session, driven by a MediaControllerCompat as the screens drive it.
 */
public class PlaybackTest extends LibraryTestBase {
    /**
     * The most recently created MediaPlayer, set by the shadow's create listener; after a restart
     * it is the new service's player.
     */
    private MediaPlayer player;
    private MediaControllerCompat session;

    @Before
    @Override
    public void setUp() throws Exception {
        // Registered before super.setUp() so that a player created while the base class starts
        // things up is caught as well.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> this.player = player);
        super.setUp();
        openSession();
    }

    /** A controller on the session of the browser's service (connect() has waited for the library to load). */
    private void openSession() {
        // Called again after each restart, because the old token belongs to the destroyed service.
        session = new MediaControllerCompat(app, browser.getSessionToken());
    }

    private MediaControllerCompat.TransportControls controls() {
        return session.getTransportControls();
    }

    private void awaitQueue(String... titles) {
        waitFor(() -> queue(session).equals(Arrays.asList(titles)));
    }

    private int state() {
        // The session has no playback state until one is published, so null counts as STATE_NONE.
        return session.getPlaybackState() == null ? STATE_NONE : session.getPlaybackState().getState();
    }

    private void awaitPlaying(String title) {
        // Waiting on title and state together keeps a test from going on while only one of them
        // has changed.
        waitFor(() -> title.equals(playing(session)) && state() == STATE_PLAYING);
    }

    /** Plays a track of the album Red (alpha, Beta). */
    private void playFromRed(String title) {
        // children is given the titles it expects, in order: albums Blue then Red, so index 1 is
        // Red, whose tracks are alpha and Beta.
        List<MediaItem> albums = children("_BROWSABLE_ALBUM_", null, "Blue", "Red");
        List<MediaItem> red = children(albums.get(1).getMediaId(), "_BY_ALBUM_", "alpha", "Beta");
        // indexOf maps the title to its item; a title that is not on Red gives -1, and get then
        // throws.
        controls().playFromMediaId(red.get(titles(red).indexOf(title)).getMediaId(), null);
        awaitPlaying(title);
    }

    private void sendTracks(String action, String... titles) {
        // Titles become media ids through track(), and the list travels under
        // PlaybackController.MEDIA_IDS_KEY.
        ArrayList<String> mediaIds = new ArrayList<>();
        for (String title : titles) {
            mediaIds.add(track(title).getMediaId());
        }
        Bundle args = new Bundle();
        args.putStringArrayList(PlaybackController.MEDIA_IDS_KEY, mediaIds);
        controls().sendCustomAction(action, args);
    }

    @Test
    public void playingANodesItemPlaysItWithItsListAsTheQueue() throws Exception {
        playFromRed("Beta");

        // Playing Beta from Red queues the whole album, alpha and Beta, with Beta current on
        // rock/b.mp3.
        assertEquals(Arrays.asList("alpha", "Beta"), queue(session));
        assertEquals(dataSource(path("rock/b.mp3")), shadowOf(player).getDataSource());
        assertTrue(player.isPlaying());

        // another item of the same list
        playFromRed("alpha");
        // Picking another item of the same node keeps that queue and only switches the data
        // source.
        assertEquals(Arrays.asList("alpha", "Beta"), queue(session));
        assertEquals(dataSource(path("rock/a.mp3")), shadowOf(player).getDataSource());
    }

    @Test
    public void nextAndPreviousMoveThroughTheQueueAndWrap() throws Exception {
        controls().playFromMediaId(track("Gamma").getMediaId(), null);
        awaitPlaying("Gamma");

        // The cycle is alpha, Beta, Gamma: next from Gamma wraps to alpha, and the last previous,
        // from alpha, wraps back to Gamma.
        controls().skipToNext();
        awaitPlaying("alpha");
        controls().skipToNext();
        awaitPlaying("Beta");
        controls().skipToPrevious();
        awaitPlaying("alpha");
        controls().skipToPrevious();
        awaitPlaying("Gamma");
        assertEquals(dataSource(path("jazz/c.mp3")), shadowOf(player).getDataSource());
    }

    @Test
    public void theNextTrackPlaysAtTheEndOfOneWhichStartsOverTheNextTime() throws Exception {
        controls().playFromMediaId(track("Beta").getMediaId(), null);
        awaitPlaying("Beta");

        // Main-looper time is advanced 61 s so that Beta plays to its end and the service moves on
        // to Gamma.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        awaitPlaying("Gamma");
        controls().skipToPrevious();
        awaitPlaying("Beta");
        // Going back to Beta starts it over at position 0 rather than where it ended.
        assertEquals(0, player.getCurrentPosition());
    }

    @Test
    public void pauseAndPlayChangeTheState() throws Exception {
        playFromRed("alpha");

        // pause must both set STATE_PAUSED and stop the shadow player; play then resumes the same
        // track.
        controls().pause();
        waitFor(() -> state() == STATE_PAUSED);
        assertFalse(player.isPlaying());

        controls().play();
        awaitPlaying("alpha");
        assertTrue(player.isPlaying());
    }

    @Test
    public void shuffleKeepsTheCurrentTrackFirst() throws Exception {
        controls().playFromMediaId(track("Beta").getMediaId(), null);
        awaitPlaying("Beta");

        // SHUFFLE_MODE_ALL reorders the queue but keeps the playing track, Beta, at index 0.
        controls().setShuffleMode(PlaybackStateCompat.SHUFFLE_MODE_ALL);
        waitFor(() -> session.getShuffleMode() == PlaybackStateCompat.SHUFFLE_MODE_ALL);
        assertEquals("Beta", queue(session).get(0));
        // String's natural order puts capitals first, so the three titles sort as Beta, Gamma,
        // alpha, whatever order the shuffle chose.
        assertEquals(Arrays.asList("Beta", "Gamma", "alpha"), queue(session).stream().sorted().collect(Collectors.toList()));

        // a track added while shuffled leaves the current one playing
        session.addQueueItem(track("alpha").getDescription());
        // alpha is already queued, so adding it again makes a duplicate entry and four entries in
        // all.
        waitFor(() -> queue(session).size() == 4);
        assertEquals("Beta", playing(session));
    }

    @Test
    public void queueEditsShowInTheSessionsQueue() throws Exception {
        playFromRed("alpha");

        session.addQueueItem(track("Gamma").getDescription());
        // The added track lands right after the playing track alpha, not at the end, which gives
        // alpha, Gamma, Beta.
        awaitQueue("alpha", "Gamma", "Beta");
        // Index 2 is Beta; removing it by its description leaves alpha, Gamma.
        session.removeQueueItem(session.getQueue().get(2).getDescription());
        awaitQueue("alpha", "Gamma");
        Bundle move = new Bundle();
        move.putInt(PlaybackController.FROM_INDEX_KEY, 0);
        move.putInt(PlaybackController.TO_INDEX_KEY, 1);
        // Moving index 0 to index 1 in alpha, Gamma gives Gamma, alpha.
        controls().sendCustomAction(PlaybackController.ACTION_MOVE_QUEUE_ITEM, move);
        awaitQueue("Gamma", "alpha");
        sendTracks(PlaybackController.ACTION_REPLACE_QUEUE, "Beta", "alpha");
        awaitQueue("Beta", "alpha");
        // ACTION_REPLACE_QUEUE swaps the list but keeps alpha playing; ACTION_RESET_QUEUE below
        // instead starts the first new track, Gamma.
        assertEquals("alpha", playing(session));

        sendTracks(PlaybackController.ACTION_RESET_QUEUE, "Gamma", "Beta");
        awaitQueue("Gamma", "Beta");
        awaitPlaying("Gamma");
    }

    @Test
    public void clearingTheQueueEmptiesItAndStops() throws Exception {
        playFromRed("alpha");

        controls().sendCustomAction("_clear_queue_controller_action_", null);
        // An empty queue comes with no metadata, STATE_NONE and a stopped player.
        waitFor(() -> session.getQueue().isEmpty());
        assertNull(session.getMetadata());
        assertEquals(STATE_NONE, state());
        assertFalse(player.isPlaying());
    }

    @Test
    public void theFavoriteActionSetsTheExtrasAndTheFavoritesNode() throws Exception {
        playFromRed("Beta");
        // A track not yet marked reports is_favorite_key as false in the session extras.
        assertFalse(session.getExtras().getBoolean("is_favorite_key"));

        Bundle args = new Bundle();
        args.putBoolean("is_favorite_key", true);
        // The track is named by the file id that the session metadata carries under
        // _custom_metadata_file_id_.
        args.putString("action_file_id_key", session.getMetadata().getString("_custom_metadata_file_id_"));
        controls().sendCustomAction("set_favorite_controller_action", args);

        waitFor(() -> session.getExtras().getBoolean("is_favorite_key"));
        // The favourites node must then list Beta alone.
        children("_FAVORITES_", null, "Beta");
    }

    @Test
    public void aPlayIsCountedInMostPlayed() throws Exception {
        playFromRed("Beta");

        List<MediaItem> mostPlayed = children("_MOST_PLAYED_", null, "Beta");
        // Playing Beta once gives a count of 1 in its item's extras.
        assertEquals(1, mostPlayed.get(0).getDescription().getExtras().getInt("_times_played_key_"));
    }

    @Test
    public void anUnknownMediaIdLeavesThePlayerAsItWas() throws Exception {
        playFromRed("Beta");
        controls().pause();
        waitFor(() -> state() == STATE_PAUSED);

        // No library track has this id, so the queue, the current track and the paused state must
        // all stay as they were.
        controls().playFromMediaId("_ALL_MUSIC_/_ALL_MUSIC_|999", null);
        // idle() runs the pending main-looper tasks, so the command has been handled before the
        // asserts; waitFor would have no change to wait for.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Arrays.asList("alpha", "Beta"), queue(session));
        assertEquals("Beta", playing(session));
        assertEquals(STATE_PAUSED, state());
    }

    private void restart() throws Exception {
        // The browser disconnects before the service is destroyed, and connect() then binds a
        // fresh service.
        browser.disconnect();
        controller.destroy();
        connect();
        openSession();
    }

    @Test
    public void aNodesQueueComesBackAfterARestart() throws Exception {
        playFromRed("Beta");

        restart();

        awaitQueue("alpha", "Beta");
        assertEquals("Beta", playing(session));
        // A restored queue comes back paused, not playing.
        assertEquals(STATE_PAUSED, state());
    }

    @Test
    public void theQueueAndThePositionComeBackAfterARestart() throws Exception {
        playFromRed("alpha");
        sendTracks(PlaybackController.ACTION_REPLACE_QUEUE, "Gamma", "alpha");
        awaitQueue("Gamma", "alpha");
        // Five seconds of playback set the position that must survive the restart as 5000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));

        restart();

        awaitQueue("Gamma", "alpha");
        assertEquals("alpha", playing(session));
        assertEquals(STATE_PAUSED, state());
        // player is now the new service's player, loaded with alpha's file at the saved position.
        assertEquals(dataSource(path("rock/a.mp3")), shadowOf(player).getDataSource());
        assertEquals(5000, player.getCurrentPosition());
    }
}
