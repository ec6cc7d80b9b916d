package com.nornerel.rmusicplayer.mediaservice;

import static com.nornerel.rmusicplayer.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.ComponentName;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaBrowserCompat.MediaItem;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;


import com.android.providers.media.MediaProvider;
import com.nornerel.rmusicplayer.DeviceEffects;
import com.nornerel.rmusicplayer.SessionLink;
import com.nornerel.rmusicplayer.TestSupport;
import com.nornerel.rmusicplayer.data.appdatabase.AppDatabase;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The media library service bound as the app binds it, over the MediaStore stand-in holding three
 * tracks (alpha, Beta, Gamma), with helpers to read its nodes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {SessionLink.LinkedController.class, DeviceEffects.DeviceEqualizer.class,
        DeviceEffects.DeviceBassBoost.class})
public abstract class LibraryTestBase {
    protected Application app;
    protected ServiceController<AudioMediaService> controller;
    protected MediaBrowserCompat browser;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Registered before the files are added, since addFile inserts its rows through this
        // provider.
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        // Inserted out of name order, yet the lists show alpha, Beta, Gamma, so their order does
        // not come from insertion.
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
        AppDatabase database = AppDatabase.getInstance(app);
        // Waits for the executor to reach this task before the database is closed; the await has
        // no timeout.
        CountDownLatch done = new CountDownLatch(1);
        database.getQueryExecutor().execute(done::countDown);
        done.await();
        database.close();
        TestSupport.forgetDatabase();
    }

    /** The file the media store gets for a test audio file. */
    protected String path(String name) throws Exception {
        // ServiceJobsTest overrides this to hand the store copies; original always names the
        // classpath resource.
        return original(name);
    }

    private String original(String name) {
        // Fails with a NullPointerException if the file is not under /audio on the test classpath.
        return getClass().getResource("/audio/" + name).getPath();
    }

    /** A copy of the test audio file in the folder, made on the first call (for tests that change the files). */
    protected String copyOfAudioFile(File folder, String name) throws Exception {
        File copy = new File(folder, name);
        // Only the first call copies: Files.copy throws on an existing target, and later calls
        // must see the changed copy.
        if (!copy.exists()) {
            copy.getParentFile().mkdirs();
            Files.copy(Paths.get(original(name)), copy.toPath());
        }
        return copy.getPath();
    }

    protected void addFile(String name) throws Exception {
        TestSupport.addAudioFile(app, path(name));
    }

    protected DataSource dataSource(String path) {
        return DataSource.toDataSource(app, Uri.fromFile(new File(path)));
    }

    /** Binds the service as the app does: a MediaBrowserCompat on its component. */
    protected void connect() {
        controller = TestSupport.startMediaService(app);
        bind();
    }

    /** Connects a MediaBrowserCompat to the started service. */
    protected void bind() {
        browser = new MediaBrowserCompat(app, new ComponentName(app, AudioMediaService.class), new MediaBrowserCompat.ConnectionCallback(), null);
        browser.connect();
        // MediaBrowserCompat.connect is asynchronous, and the session token and subscriptions need
        // the connection.
        waitFor(browser::isConnected);
        // the library is whole, and the session plays, once the user data has loaded
        waitFor(controller.get().library::isLoaded);
    }

    /** Sends the action and waits for its answer, which must be a result (or an error); returns its bundle. */
    protected Bundle send(String action, Bundle extras, boolean success) {
        // These are arrays because the callback can only capture effectively final locals;
        // answered[0] marks a result, answered[1] an error.
        Bundle[] answer = new Bundle[1];
        boolean[] answered = new boolean[2];
        browser.sendCustomAction(action, extras, new MediaBrowserCompat.CustomActionCallback() {
            @Override
            public void onResult(String action, Bundle extras, Bundle resultData) {
                answer[0] = resultData;
                answered[0] = true;
            }

            @Override
            public void onError(String action, Bundle extras, Bundle data) {
                answer[0] = data;
                answered[1] = true;
            }
        });
        waitFor(() -> answered[0] || answered[1]);
        // A result where an error was expected, or the reverse, fails here; the bundle is returned
        // either way.
        assertEquals(success, answered[0]);
        return answer[0];
    }

    /** The latest children sent for parentId; node is the MEDIA_ID_KEY option, if any (as the app's lists send). */
    protected AtomicReference<List<MediaItem>> subscribe(String parentId, String node) {
        AtomicReference<List<MediaItem>> latest = new AtomicReference<>();
        MediaBrowserCompat.SubscriptionCallback callback = new MediaBrowserCompat.SubscriptionCallback() {
            // Both overloads set latest, because MediaBrowserCompat calls the one with options
            // only for a subscription made with options.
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
        // Each delivery replaces the list, so after a change callers see the newest children.
        return latest;
    }

    protected static List<String> titles(List<MediaItem> items) {
        List<String> titles = new ArrayList<>();
        for (MediaItem item : items) {
            titles.add(item.getDescription().getTitle().toString());
        }
        return titles;
    }

    protected List<MediaItem> children(String parentId, String node, String... expected) {
        AtomicReference<List<MediaItem>> latest = subscribe(parentId, node);
        // Waits for exactly this title order, so the call also checks the children; it returns
        // only once they match.
        waitFor(() -> latest.get() != null && titles(latest.get()).equals(Arrays.asList(expected)));
        return latest.get();
    }

    /** The titles of the session's queue (none while it has no queue). */
    protected static List<String> queue(MediaControllerCompat session) {
        List<String> titles = new ArrayList<>();
        if (session.getQueue() != null) {
            for (MediaSessionCompat.QueueItem item : session.getQueue()) {
                titles.add(item.getDescription().getTitle().toString());
            }
        }
        return titles;
    }

    /** The title of the session's playing track, or null. */
    protected static String playing(MediaControllerCompat session) {
        return session.getMetadata() == null ? null : session.getMetadata().getString(MediaMetadataCompat.METADATA_KEY_TITLE);
    }

    protected MediaItem track(String title) {
        // Usable only while the library holds exactly these three; any other title gives indexOf
        // -1 and an IndexOutOfBoundsException.
        List<MediaItem> all = children("_ALL_MUSIC_", null, "alpha", "Beta", "Gamma");
        return all.get(titles(all).indexOf(title));
    }

    protected String fileIdOf(String title) {
        return track(title).getDescription().getExtras().getString("_custom_metadata_file_id_");
    }

    protected String mediaIdOf(String title) {
        String mediaId = track(title).getMediaId();
        // Drops everything up to the first '|': "_ALL_MUSIC_/_ALL_MUSIC_|3" gives "3", and an id
        // without '|' comes back whole.
        return mediaId.substring(mediaId.indexOf('|') + 1);
    }
}
