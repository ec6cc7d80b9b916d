package com.nornerel.rmusicplayer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.media.MediaBrowserServiceCompat;

import com.android.providers.media.MediaProvider;
import com.nornerel.rmusicplayer.mediaservice.AudioMediaService;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.android.controller.ServiceController;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;

import com.nornerel.rmusicplayer.data.appdatabase.AppDatabase;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

/**
 * Waits for work that the app hands to other threads, idling the main looper meanwhile.
 */
public final class TestSupport {

    private TestSupport() {
    }

    public static void waitFor(BooleanSupplier condition) {
        // The time limit is 20 seconds of wall-clock time.
        long end = System.currentTimeMillis() + 20_000;
        while (true) {
            // Idling first runs work posted to the main thread, such as LiveData deliveries. The
            // condition is then checked once more before the time limit ends the wait.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                // The short sleep gives other threads time to post their results.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * The first value that the LiveData emits that matches; null values count too.
     */
    public static <T> T await(LiveData<T> liveData, java.util.function.Predicate<T> accept) {
        // Lambdas capture only effectively final locals, so the result and the flag live in
        // one-element arrays.
        Object[] result = new Object[1];
        boolean[] seen = new boolean[1];
        Observer<T> observer = value -> {
            // The flag keeps the first match, and later emissions are ignored.
            if (!seen[0] && accept.test(value)) {
                result[0] = value;
                seen[0] = true;
            }
        };
        liveData.observeForever(observer);
        waitFor(() -> seen[0]);
        // Removing the observer stops it from receiving values in later waits.
        liveData.removeObserver(observer);
        @SuppressWarnings("unchecked") T value = (T) result[0];
        return value;
    }

    /**
     * The text of the screen's TextView with this id.
     */
    public static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * The text of the TextView with this id under the parent.
     */
    public static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /**
     * Writes an image of one colour as a JPEG file (native graphics).
     */
    public static void writeJpeg(File file, int color) throws IOException {
        // This is an 8×8 image of one colour. JPEG is lossy, which is why shows allows a
        // tolerance.
        Bitmap image = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        image.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            image.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    /**
     * Whether the image view shows a picture of about this colour (the top layer of a cross-fade).
     */
    public static boolean shows(ImageView view, int color) {
        Drawable shown = view.getDrawable();
        if (shown instanceof TransitionDrawable) {
            // Layer 1 is the incoming picture of the cross-fade.
            shown = ((TransitionDrawable) shown).getDrawable(1);
        }
        if (!(shown instanceof BitmapDrawable)) {
            return false;
        }
        Bitmap bitmap = ((BitmapDrawable) shown).getBitmap();
        int pixel = bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
        // The channel differences are summed: pixel (250,5,5) against (255,0,0) gives 15, which is
        // under 30 and matches.
        return Math.abs(Color.red(pixel) - Color.red(color)) + Math.abs(Color.green(pixel) - Color.green(color))
                + Math.abs(Color.blue(pixel) - Color.blue(color)) < 30;
    }

    /**
     * Runs a blocking database call off the main thread, as Room requires.
     */
    public static <T> T inBackground(Callable<T> work) throws Exception {
        // get blocks until the work finishes, and a failure in the work is thrown as an
        // ExecutionException.
        return Executors.newSingleThreadExecutor().submit(work).get();
    }

    /**
     * Drops the database singleton so that the next test's application opens its own.
     */
    public static void forgetDatabase() throws Exception {
        Field field = AppDatabase.class.getDeclaredField("instance");
        field.setAccessible(true);
        // The field is static, so the target object passed is null.
        field.set(null, null);
    }

    /**
     * Registers the MediaStore stand-in and gives it these audio files, as the media scanner would.
     */
    public static void addAudioFiles(Application app, String... paths) {
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        for (String path : paths) {
            addAudioFile(app, path);
        }
    }

    /**
     * Puts the file in the registered media store and lets Robolectric's MediaPlayer play it.
     */
    public static void addAudioFile(Application app, String path) {
        ContentValues values = new ContentValues();
        // Only the file path column is set.
        values.put(MediaStore.Audio.Media.DATA, path);
        app.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        // The file is given a duration of 60,000 ms and a preparation delay of 0 ms, so the shadow
        // MediaPlayer knows it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.fromFile(new File(path))),
                new ShadowMediaPlayer.MediaInfo(60_000, 0));
    }

    /**
     * Creates AudioMediaService and lets every MediaBrowserCompat of the app bind to it, as
     * Android binds a bound service.
     */
    public static ServiceController<AudioMediaService> startMediaService(Application app) {
        // Installing must come first, because only sessions created after install are linked to
        // controllers.
        SessionLink.install(app);
        ServiceController<AudioMediaService> controller = Robolectric.buildService(AudioMediaService.class).create();
        ComponentName name = new ComponentName(app, AudioMediaService.class);
        Intent intent = new Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE).setComponent(name);
        // Every bindService with this intent now receives the binder returned by onBind.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, name, controller.get().onBind(intent));
        return controller;
    }
}
