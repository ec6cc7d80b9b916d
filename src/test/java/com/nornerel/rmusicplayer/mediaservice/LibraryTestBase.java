package com.nornerel.rmusicplayer.mediaservice;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaBrowserCompat.MediaItem;

import androidx.media.MediaBrowserServiceCompat;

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
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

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
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        SessionLink.install(app);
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

    /** The file the media store gets for a test audio file. */
    protected String path(String name) throws Exception {
        return getClass().getResource("/audio/" + name).getPath();
    }

    /** Puts the file in the media store and lets Robolectric's MediaPlayer play it. */
    protected void addFile(String name) throws Exception {
        String path = path(name);
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Media.DATA, path);
        app.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        ShadowMediaPlayer.addMediaInfo(dataSource(path), new ShadowMediaPlayer.MediaInfo(60_000, 0));
    }

    protected DataSource dataSource(String path) {
        return DataSource.toDataSource(app, Uri.fromFile(new File(path)));
    }

    /** Binds the service as the app does: a MediaBrowserCompat on its component. */
    protected void connect() {
        controller = Robolectric.buildService(AudioMediaService.class).create();
        ComponentName name = new ComponentName(app, AudioMediaService.class);
        Intent intent = new Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE).setComponent(name);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, name, controller.get().onBind(intent));
        browser = new MediaBrowserCompat(app, name, new MediaBrowserCompat.ConnectionCallback(), null);
        browser.connect();
        await(browser::isConnected);
        // jobs and media store changes are followed once the user data has loaded
        await(controller.get().library::isLoaded);
    }

    protected static void await(BooleanSupplier condition) {
        TestSupport.waitFor(condition);
    }

    /** The latest children sent for parentId; node is the MEDIA_ID_KEY option, if any (as the app's lists send). */
    protected AtomicReference<List<MediaItem>> subscribe(String parentId, String node) {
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

    protected static List<String> titles(List<MediaItem> items) {
        List<String> titles = new ArrayList<>();
        for (MediaItem item : items) {
            titles.add(item.getDescription().getTitle().toString());
        }
        return titles;
    }

    protected List<MediaItem> children(String parentId, String node, String... expected) {
        AtomicReference<List<MediaItem>> latest = subscribe(parentId, node);
        await(() -> latest.get() != null && titles(latest.get()).equals(Arrays.asList(expected)));
        return latest.get();
    }

    protected MediaItem track(String title) {
        List<MediaItem> all = children("_ALL_MUSIC_", null, "alpha", "Beta", "Gamma");
        return all.get(titles(all).indexOf(title));
    }

    protected String fileIdOf(String title) {
        return track(title).getDescription().getExtras().getString("_custom_metadata_file_id_");
    }

    protected String mediaIdOf(String title) {
        String mediaId = track(title).getMediaId();
        return mediaId.substring(mediaId.indexOf('|') + 1);
    }
}
