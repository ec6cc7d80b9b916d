/*
 * Robolectric tests of the media library service through a MediaBrowserCompat, checking the titles
 * and order of each browse node. Nodes are read with the base class's children helper, which
 * passes the node option where the service needs one. Some tests stop the service and start it
 * again. One of them holds the database's query executor with a latch, so that a media store
 * change arrives before the user data loads. Playlists are created through MusicLibraryManager
 * directly and awaited through its edit callback.
 */
package com.nornerel.rmusicplayer.mediaservice;

import static com.nornerel.rmusicplayer.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.media.MediaBrowserCompat.MediaItem;

import com.nornerel.rmusicplayer.TestSupport;
import com.nornerel.rmusicplayer.data.appdatabase.AppDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import app.media.MediaEditor;

@RunWith(RobolectricTestRunner.class)
public class AudioMediaServiceTest extends LibraryTestBase {
    /**
     * Only onSuccess is overridden, so the wait ends only when the manager reports success.
     */
    private void createPlaylist(MusicLibraryManager library, String name, String... mediaIds) {
        AtomicBoolean created = new AtomicBoolean();
        library.queueCreatePlaylist(name, Arrays.asList(mediaIds), new MediaEditor.EditCallback() {
            @Override
            public void onSuccess() {
                created.set(true);
            }
        });
        waitFor(created::get);
    }

    @Test
    public void servesTheLibraryNodesGroupedAndOrdered() {
        // All music is in title order ignoring case. Recently added lists the newest first: setUp
        // adds b, a, then c, which gives Gamma, alpha, Beta.
        children("_ALL_MUSIC_", null, "alpha", "Beta", "Gamma");
        children("_RECENTLY_ADDED_", "_RECENTLY_ADDED_", "Gamma", "alpha", "Beta");

        // The folders are jazz and rock; rock, at index 1, is browsable and holds alpha and Beta.
        List<MediaItem> folders = children("_BROWSABLE_FOLDER_", null, "jazz", "rock");
        assertTrue(folders.get(1).isBrowsable());
        children(folders.get(1).getMediaId(), "_BY_FOLDER_", "alpha", "Beta");

        List<MediaItem> artists = children("_BROWSABLE_ARTIST_", null, "Ann", "Bob");
        children(artists.get(0).getMediaId(), "_BY_ARTIST_", "alpha", "Beta");

        List<MediaItem> albums = children("_BROWSABLE_ALBUM_", null, "Blue", "Red");
        assertEquals("Ann", albums.get(1).getDescription().getSubtitle().toString());
        List<MediaItem> red = children(albums.get(1).getMediaId(), "_BY_ALBUM_", "alpha", "Beta");
        assertTrue(red.get(0).isPlayable());
        // A track under an album has an id made of _BY_ALBUM_/, the album's id and '|', followed
        // by its own id, which mediaIdOf cuts off.
        assertTrue(red.get(0).getMediaId().startsWith("_BY_ALBUM_/" + albums.get(1).getMediaId() + "|"));

        // The playlist keeps the order it was given, Gamma then alpha, not title order.
        createPlaylist(controller.get().library, "Mix", mediaIdOf("Gamma"), mediaIdOf("alpha"));
        List<MediaItem> playlists = children("_BROWSABLE_PLAYLIST_", null, "Mix");
        children(playlists.get(0).getMediaId(), "_BY_PLAYLIST_", "Gamma", "alpha");
    }

    @Test
    public void aFileAddedToTheMediaStoreShowsInAllMusic() throws Exception {
        // The subscription stays open, so the change to the media store pushes a new list to the
        // same reference.
        AtomicReference<List<MediaItem>> allMusic = subscribe("_ALL_MUSIC_", null);
        waitFor(() -> allMusic.get() != null && allMusic.get().size() == 3);

        addFile("jazz/d.mp3");

        waitFor(() -> titles(allMusic.get()).equals(Arrays.asList("alpha", "Beta", "Delta", "Gamma")));
    }

    @Test
    public void aFileAddedBeforeTheUserDataHasLoadedShowsInAllMusic() throws Exception {
        browser.disconnect();
        controller.destroy();
        // The database's executor is held, so the new service has its music but no user data yet.
        CountDownLatch userData = new CountDownLatch(1);
        // The task blocks until the latch is released, so database work queued behind it by the
        // new service waits.
        AppDatabase.getInstance(app).getQueryExecutor().execute(() -> {
            try {
                userData.await();
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        });
        controller = TestSupport.startMediaService(app);
        // Idling runs the new service's startup callbacks while the user data is still blocked.
        shadowOf(Looper.getMainLooper()).idle();
        addFile("jazz/d.mp3");
        // the media store's change reaches the library (through its observer thread) first
        Thread.sleep(200);
        // A second idle delivers what the observer posted to the main thread before the user data
        // may load.
        shadowOf(Looper.getMainLooper()).idle();
        userData.countDown();

        // bind waits until the library is loaded, and Delta must then be listed with the other
        // tracks.
        bind();
        children("_ALL_MUSIC_", null, "alpha", "Beta", "Delta", "Gamma");
    }

    @Test
    public void userDataShowsInFavoritesMostPlayedAndRecentlyPlayed() throws InterruptedException {
        // File ids come from the item's extras, unlike the media ids that the playlist calls use.
        String alpha = fileIdOf("alpha");
        String gamma = fileIdOf("Gamma");
        MusicLibraryManager library = controller.get().library;

        library.setFavorite(true, gamma);
        library.recordPlay(alpha);
        library.recordPlay(alpha);
        // The pause makes Gamma's last play time later than alpha's, so recently played lists
        // Gamma first.
        Thread.sleep(20);
        library.recordPlay(gamma);

        // Favorites hold only Gamma. Most played lists alpha (two plays) before Gamma (one), and
        // the single most played node holds alpha with a count of 2.
        List<MediaItem> favorites = children("_FAVORITES_", null, "Gamma");
        assertTrue(favorites.get(0).getDescription().getExtras().getBoolean("_is_favorite_key_"));
        children("_MOST_PLAYED_", null, "alpha", "Gamma");
        List<MediaItem> single = children("_SINGLE_MOST_PLAYED_", "_SINGLE_MOST_PLAYED_", "alpha");
        assertEquals(2, single.get(0).getDescription().getExtras().getInt("_times_played_key_"));
        List<MediaItem> recent = children("_RECENTLY_PLAYED_", null, "Gamma", "alpha");
        assertTrue(recent.get(0).getDescription().getExtras().getLong("_last_time_played_key_")
                > recent.get(1).getDescription().getExtras().getLong("_last_time_played_key_"));
        children("_LAST_PLAYED_MUSIC_", "_LAST_PLAYED_MUSIC_", "Gamma", "alpha");
    }

    @Test
    public void anUnknownNodeGetsAnEmptyList() {
        // With no expected titles, children waits for an empty list, so an unknown parent must
        // still be answered.
        children("_NO_SUCH_NODE_", null);
        children("999", "_BY_ALBUM_");
        children("999", "_FAVORITES_");
    }

    @Test
    public void aPlaylistJobQueuedBeforeLoadingRunsWhenNoFileIsNew() {
        String gamma = mediaIdOf("Gamma");
        // The first playlist goes through the running service's manager; its data is stored before
        // a second manager is made on the same app.
        createPlaylist(controller.get().library, "First", gamma);

        // a new start on the same user data, where no file is new: the job waits for loading
        createPlaylist(new MusicLibraryManager(app, new MediaEditor.EditCallback()), "Second", gamma);
    }
}
