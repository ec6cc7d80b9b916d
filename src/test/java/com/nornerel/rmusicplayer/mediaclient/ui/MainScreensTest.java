package com.nornerel.rmusicplayer.mediaclient.ui;

import static com.nornerel.rmusicplayer.TestSupport.text;
import static com.nornerel.rmusicplayer.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.graphics.Color;
import android.support.v4.media.MediaBrowserCompat.MediaItem;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.nornerel.rmusicplayer.R;
import com.nornerel.rmusicplayer.SessionLink;
import com.nornerel.rmusicplayer.TestSupport;
import com.nornerel.rmusicplayer.mediaclient.model.MediaViewModel;
import com.nornerel.rmusicplayer.mediaservice.AudioMediaService;
import com.nornerel.rmusicplayer.mediaservice.MusicLibraryManager;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.images.ArtworkFactory;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.List;

/**
 * Every test here runs with SessionLink.LinkedController installed as a Robolectric shadow.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SessionLink.LinkedController.class)
public class MainScreensTest {
    private final Application app = RuntimeEnvironment.getApplication();
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private ServiceController<AudioMediaService> service;
    private MainActivity activity;

    @After
    public void tearDown() throws Exception {
        // Every test must have set service before it ends, or this throws a NullPointerException.
        service.destroy();
        TestSupport.forgetDatabase();
    }

    /** Three tagged files in the media store, the service, then the app's launcher. */
    private void startApp(boolean withMusic) {
        if (withMusic) {
            // b.mp3 goes in before a.mp3, so tests that expect alpha first rely on the service's
            // ordering, not on insertion order.
            TestSupport.addAudioFiles(app, path("rock/b.mp3"), path("rock/a.mp3"), path("jazz/c.mp3"));
        } else {
            // The media store is still set up, with no files in it.
            TestSupport.addAudioFiles(app);
        }
        service = TestSupport.startMediaService(app);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private String path(String name) {
        // The file must exist under the test resources' /audio/ folder, or getResource returns
        // null and this throws.
        return getClass().getResource("/audio/" + name).getPath();
    }

    private Fragment currentScreen() {
        // The nav host's primary navigation fragment is the screen on show; it is null until the
        // first destination is shown.
        return activity.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment)
                .getChildFragmentManager().getPrimaryNavigationFragment();
    }

    /** The service's library (package-private there, so read by reflection), once loaded. */
    private MusicLibraryManager library() {
        // Read by field name, so renaming the service's field breaks this only at run time.
        MusicLibraryManager library = ReflectionHelpers.getField(service.get(), "library");
        // The All music node is polled as well, because callers read it straight after this
        // returns.
        waitFor(() -> ReflectionHelpers.<Boolean>callInstanceMethod(library, "isLoaded")
                && library.getChildren("_ALL_MUSIC_", "_ALL_MUSIC_") != null);
        return library;
    }

    private RecyclerView openAllMusic() {
        activity.findViewById(R.id.allmusicLayout).performClick();
        // Three rows are the three files of startApp(true), so this only works after starting with
        // music.
        waitFor(() -> currentScreen() instanceof PlayableMediaFragment
                && ((RecyclerView) activity.findViewById(R.id.recycler_view)).getChildCount() == 3);
        return activity.findViewById(R.id.recycler_view);
    }

    @Test
    public void homeCardsFillFromTheService() throws Exception {
        startApp(true);
        MusicLibraryManager library = library();
        List<MediaItem> all = library.getChildren("_ALL_MUSIC_", "_ALL_MUSIC_");
        // Index 0 is played twice, so it leads with 2 plays; four plays over three distinct tracks
        // make the last played count "3 tracks".
        for (int i : new int[] {0, 1, 0, 2}) {
            // The play is recorded by the file id from the item's extras, not by its media id.
            library.recordPlay(all.get(i).getDescription().getExtras().getString("_custom_metadata_file_id_"));
        }

        waitFor(() -> text(activity, R.id.recentlyAddedCountText).equals("3 tracks")
                && text(activity, R.id.lastPlayedCountText).equals("3 tracks")
                && text(activity, R.id.recommendedTitleMain).startsWith("alpha – "));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.recommendedButtonMain).getVisibility());
        // With three tracks, the third thumbnail of each card is shown.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.imageAdded03).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.imagePlayed03).getVisibility());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aCoverShowsTheArtInItsFile() throws Exception {
        File jpeg = folder.newFile("cover.jpg");
        TestSupport.writeJpeg(jpeg, Color.BLUE);
        // The tag is written to a copy, so the shared test resource is left unchanged.
        File copy = folder.newFile("a.mp3");
        Files.copy(Paths.get(path("rock/a.mp3")), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
        AudioFile audio = AudioFileIO.read(copy);
        audio.getTagOrCreateAndSetDefault().setField(ArtworkFactory.createArtworkFromFile(jpeg));
        // The artwork must be in the file before it is added to the media store and the service
        // starts.
        audio.commit();
        TestSupport.addAudioFiles(app, copy.getPath());
        service = TestSupport.startMediaService(app);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        // The only file is the first recently added thumbnail.
        waitFor(() -> TestSupport.shows(activity.findViewById(R.id.imageAdded01), Color.BLUE));
    }

    @Test
    public void homeCardsShowTheirEmptyTextsWithNoMusic() {
        startApp(false);
        waitFor(() -> currentScreen() != null);
        // The view model is scoped to the screen on show; waiting for all three empty results
        // means the texts below are read after the results came in.
        MediaViewModel viewModel = new ViewModelProvider(currentScreen()).get(MediaViewModel.class);
        for (String node : new String[] {"_SINGLE_MOST_PLAYED_", "_LAST_PLAYED_MUSIC_", "_RECENTLY_ADDED_"}) {
            TestSupport.await(viewModel.results(node), result -> result.getItems().isEmpty());
        }

        assertEquals("Nothing played yet", text(activity, R.id.recommendedTitleMain));
        assertEquals("No tracks added yet", text(activity, R.id.recentlyAddedCountText));
        assertEquals("No tracks played yet", text(activity, R.id.lastPlayedCountText));
        // The button keeps its space (INVISIBLE, not GONE).
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.recommendedButtonMain).getVisibility());
    }

    @Test
    public void aTileOpensItsList() {
        startApp(true);
        RecyclerView list = openAllMusic();

        assertEquals("All music", ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle().toString());
        assertEquals("alpha", ((TextView) list.getChildAt(0).findViewById(R.id.media_title)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.empty_view).getVisibility());
    }

    @Test
    public void tappingARowPlaysItAndTheMiniPlayerShowsIt() {
        startApp(true);
        // Row 1 is Beta, which the mini player title must then show.
        openAllMusic().getChildAt(1).performClick();

        waitFor(() -> text(activity, R.id.text_view_title).equals("Beta"));
        assertEquals(PlaybackStateCompat.STATE_PLAYING,
                MediaControllerCompat.getMediaController(activity).getPlaybackState().getState());
    }

    @Test
    public void playPauseOnTheMiniPlayerChangesTheSessionState() {
        startApp(true);
        openAllMusic().getChildAt(0).performClick();
        MediaControllerCompat controller = MediaControllerCompat.getMediaController(activity);
        // The playback state is null until the session first sets one; the later waits read it
        // after that.
        waitFor(() -> controller.getPlaybackState() != null
                && controller.getPlaybackState().getState() == PlaybackStateCompat.STATE_PLAYING);

        // The same button pauses, then plays again.
        activity.findViewById(R.id.play_pause_button).performClick();
        waitFor(() -> controller.getPlaybackState().getState() == PlaybackStateCompat.STATE_PAUSED);
        activity.findViewById(R.id.play_pause_button).performClick();
        waitFor(() -> controller.getPlaybackState().getState() == PlaybackStateCompat.STATE_PLAYING);
    }
}
