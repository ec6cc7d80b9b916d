package com.nornerel.rmusicplayer.mediaservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaBrowserCompat.MediaItem;

import androidx.media.MediaBrowserServiceCompat;

import com.android.providers.media.MediaProvider;
import com.nornerel.rmusicplayer.data.appdatabase.AppDatabase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import app.media.MediaEditor;

@RunWith(RobolectricTestRunner.class)
public class AudioMediaServiceTest {
    private Application app;
    private ServiceController<AudioMediaService> controller;
    private MediaBrowserCompat browser;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        addFile("rock/b.mp3");
        addFile("rock/a.mp3");
        addFile("jazz/c.mp3");
        connect();
    }

    @After
    public void tearDown() throws Exception {
        browser.disconnect();
        controller.destroy();
        // a fresh database for the next test, once the queued work is done
        Field instance = AppDatabase.class.getDeclaredField("instance");
        instance.setAccessible(true);
        AppDatabase database = (AppDatabase) instance.get(null);
        CountDownLatch done = new CountDownLatch(1);
        database.getQueryExecutor().execute(done::countDown);
        done.await();
        database.close();
        instance.set(null, null);
    }

    private void addFile(String name) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Media.DATA, getClass().getResource("/audio/" + name).getPath());
        app.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
    }

    /** Binds the service as the app does: a MediaBrowserCompat on its component. */
    private void connect() {
        controller = Robolectric.buildService(AudioMediaService.class).create();
        ComponentName name = new ComponentName(app, AudioMediaService.class);
        Intent intent = new Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE).setComponent(name);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, name, controller.get().onBind(intent));
        browser = new MediaBrowserCompat(app, name, new MediaBrowserCompat.ConnectionCallback(), null);
        browser.connect();
        await(browser::isConnected);
    }

    private static void await(BooleanSupplier condition) {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
         fail("timed out");
    }

    /** The latest children sent for parentId; node is the MEDIA_ID_KEY option, if any (as the app's lists send). */
    private AtomicReference<List<MediaItem>> subscribe(String parentId, String node) {
        AtomicReference<List<MediaItem>> latest = new AtomicReference<>();
        MediaBrowserCompat.SubscriptionCallback callback = new MediaBrowserCompat.SubscriptionCallback() {
            @Override
            public void onChildrenLoaded(String id, List<MediaItem> children) {
                latest.set(children);
            }

            @Override
            public void onChildrenLoaded(String id, List<MediaItem> children, Bundle options) {
                latest.set(children);
            }
        };
        if (node == null) {
            browser.subscribe(parentId, callback);
        } else {
            Bundle options = new Bundle();
            options.putString(AudioMediaService.MEDIA_ID_KEY, node);
            browser.subscribe(parentId, options, callback);
        }
        return latest;
    }

    private static List<String> titles(List<MediaItem> items) {
        List<String> titles = new ArrayList<>();
        for (MediaItem item : items) {
            titles.add(item.getDescription().getTitle().toString());
        }
        return titles;
    }

    private List<MediaItem> children(String parentId, String node, String... expected) {
        AtomicReference<List<MediaItem>> latest = subscribe(parentId, node);
        await(() -> latest.get() != null && titles(latest.get()).equals(Arrays.asList(expected)));
        return latest.get();
    }

    private MediaItem track(String title) {
        List<MediaItem> all = children("_ALL_MUSIC_", null, "alpha", "Beta", "Gamma");
        return all.get(titles(all).indexOf(title));
    }

    private String fileIdOf(String title) {
        return track(title).getDescription().getExtras().getString("_custom_metadata_file_id_");
    }

    private String mediaIdOf(String title) {
        String mediaId = track(title).getMediaId();
        return mediaId.substring(mediaId.indexOf('|') + 1);
    }

    private void createPlaylist(MusicLibraryManager library, String name, String... mediaIds) {
        AtomicBoolean created = new AtomicBoolean();
        library.queuePlaylistSearch(name, Arrays.asList(mediaIds), new MediaEditor.EditCallback() {
            @Override
            public void onSuccess() {
                created.set(true);
            }
        });
        await(created::get);
    }

    @Test
    public void servesTheLibraryNodesGroupedAndOrdered() {
        children("_ALL_MUSIC_", null, "alpha", "Beta", "Gamma");
        children("_RECENTLY_ADDED_", "_RECENTLY_ADDED_", "Gamma", "alpha", "Beta");

        List<MediaItem> folders = children("_BROWSABLE_FOLDER_", null, "jazz", "rock");
        assertTrue(folders.get(1).isBrowsable());
        children(folders.get(1).getMediaId(), "_BY_FOLDER_", "alpha", "Beta");

        List<MediaItem> artists = children("_BROWSABLE_ARTIST_", null, "Ann", "Bob");
        children(artists.get(0).getMediaId(), "_BY_ARTIST_", "alpha", "Beta");

        List<MediaItem> albums = children("_BROWSABLE_ALBUM_", null, "Blue", "Red");
        assertEquals("Ann", albums.get(1).getDescription().getSubtitle().toString());
        List<MediaItem> red = children(albums.get(1).getMediaId(), "_BY_ALBUM_", "alpha", "Beta");
        assertTrue(red.get(0).isPlayable());
        assertTrue(red.get(0).getMediaId().startsWith("_BY_ALBUM_/" + albums.get(1).getMediaId() + "|"));

        createPlaylist(controller.get().library, "Mix", mediaIdOf("Gamma"), mediaIdOf("alpha"));
        List<MediaItem> playlists = children("_BROWSABLE_PLAYLIST_", null, "Mix");
        children(playlists.get(0).getMediaId(), "_BY_PLAYLIST_", "Gamma", "alpha");
    }

    @Test
    public void aFileAddedToTheMediaStoreShowsInAllMusic() {
        AtomicReference<List<MediaItem>> allMusic = subscribe("_ALL_MUSIC_", null);
        await(() -> allMusic.get() != null && allMusic.get().size() == 3);
        // a change before the user data has loaded is not followed (MusicLibraryManager.reloadAllMusic)
        await(controller.get().library::isLoaded);

        addFile("jazz/d.mp3");

        await(() -> titles(allMusic.get()).equals(Arrays.asList("alpha", "Beta", "Delta", "Gamma")));
    }

    @Test
    public void userDataShowsInFavoritesMostPlayedAndRecentlyPlayed() throws InterruptedException {
        String alpha = fileIdOf("alpha");
        String gamma = fileIdOf("Gamma");
        MusicLibraryManager library = controller.get().library;
        await(library::isLoaded);

        library.setFavorite(true, gamma);
        library.recordPlay(alpha);
        library.recordPlay(alpha);
        Thread.sleep(20);
        library.recordPlay(gamma);

        List<MediaItem> favorites = children("_FAVORITES_", null, "Gamma");
        assertTrue(favorites.get(0).getDescription().getExtras().getBoolean("_is_favorite_key_"));
        children("_MOST_PLAYED_", null, "alpha", "Gamma");
        List<MediaItem> single = children("_SINGLE_MOST_PLAYED_", "_SINGLE_MOST_PLAYED_", "alpha");
        assertEquals(2, single.get(0).getDescription().getExtras().getInt("_times_played_key_"));
        List<MediaItem> recent = children("_RECENTLY_PLAYED_", null, "Gamma", "alpha");
        assertTrue(recent.get(0).getDescription().getExtras().getLong("_last_time_played_key_")
                > recent.get(1).getDescription().getExtras().getLong("_last_time_played_key_"));
        children("_LAST_PLAYED_MUSIC_", "_LAST_PLAYED_MUSIC_", "Gamma");
    }

    @Test
    public void anUnknownNodeGetsAnEmptyList() {
        children("_NO_SUCH_NODE_", null);
        children("42", "_NO_SUCH_NODE_");
        children("999", "_BY_ALBUM_");
        children("999", "_FAVORITES_");
    }

    @Test
    public void aPlaylistJobQueuedBeforeLoadingRunsWhenNoFileIsNew() {
        String gamma = mediaIdOf("Gamma");
        createPlaylist(controller.get().library, "First", gamma);

        // a new start on the same user data, where no file is new: the job waits for loading
        createPlaylist(new MusicLibraryManager(app, new MediaEditor.EditCallback()), "Second", gamma);
    }
}
