package com.nornerel.rmusicplayer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.nornerel.rmusicplayer.mediaclient.model.MediaViewModel;
import com.nornerel.rmusicplayer.mediaclient.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.stream.Stream;

/**
 * Runs the app with Robolectric as its Android host (not a test; surefire skips it).
 * The media store gets the audio files of the folder -Drplayer.music=DIR, the app starts as
 * Android starts it, and the home page's texts are printed and drawn to a PNG
 * (-Drplayer.screenshot, default target/home.png).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h720dp")
public class RunApp {

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The rplayer.music property is required, and Files.walk also descends into subfolders;
        // the try closes the walk's directory handles.
        try (Stream<Path> files = Files.walk(Paths.get(System.getProperty("rplayer.music")))) {
            // The extension match ignores case, and sorting puts the files into the store in path
            // order rather than walk order.
            TestSupport.addAudioFiles(app, files.map(Path::toString)
                    .filter(name -> name.matches("(?i).*\\.(mp3|flac|ogg|m4a|wav)")).sorted().toArray(String[]::new));
        }
        TestSupport.startMediaService(app);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        // The home page has shown what the service sent for its three cards; the covers load after.
        Fragment home = activity.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment)
                .getChildFragmentManager().getPrimaryNavigationFragment();
        MediaViewModel model = new ViewModelProvider(home).get(MediaViewModel.class);
        for (String node : new String[] {"_SINGLE_MOST_PLAYED_", "_LAST_PLAYED_MUSIC_", "_RECENTLY_ADDED_"}) {
            // Any first value, null included, counts, so this only waits until each card has had
            // an answer.
            TestSupport.await(model.results(node), result -> true);
        }
        // A further second of wall-clock time, with the main looper idled throughout, lets the
        // covers that load after the cards arrive.
        long end = System.currentTimeMillis() + 1000;
        TestSupport.waitFor(() -> System.currentTimeMillis() > end);

        System.out.println("Most played:     " + TestSupport.text(activity, R.id.recommendedTitleMain));
        System.out.println("Recently added:  " + TestSupport.text(activity, R.id.recentlyAddedCountText));
        System.out.println("Recently played: " + TestSupport.text(activity, R.id.lastPlayedCountText));

        // The covers cross-fade in: the first draw starts the fade, which is over when its time has passed.
        View root = activity.getWindow().getDecorView();
        // The decor view is already laid out at the configured 400dp by 720dp, so its size gives
        // the image size.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // This advances the main looper's clock by a second so that the fade started by the first
        // draw is over for the second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        root.draw(new Canvas(bitmap));
        // A relative default is resolved against the working directory.
        String png = System.getProperty("rplayer.screenshot", "target/home.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot:      " + png);
    }
}
