/*
 * Robolectric UI tests that drive the now playing and queue screens against the media service
 * connected by the base class. Setup browses the album Red and plays its first track. It waits
 * until the session reports the queue alpha, Beta with alpha playing, and only then builds the
 * main activity. Each test reaches its screen through a helper that clicks the same view a user
 * would. Checks poll with waitFor because the service answers asynchronously, and most compare
 * both the session's state and the visible views, so a change must reach the service and come back
 * to the UI.
 */
package com.nornerel.rmusicplayer.mediaclient.ui;

import static com.nornerel.rmusicplayer.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.support.v4.media.MediaBrowserCompat.MediaItem;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.nornerel.rmusicplayer.R;
import com.nornerel.rmusicplayer.mediaservice.LibraryTestBase;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.List;

/**
 * The now playing screen (opened by the mini player) and the queue screen (the home page's
 * library tile), with the service playing alpha from the album Red (queue: alpha, Beta).
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NowPlayingScreensTest extends LibraryTestBase {
    /**
     * Controller on the service's session token, used to start playback and to read the queue,
     * metadata and extras that the screens should mirror.
     */
    private MediaControllerCompat session;
    private MainActivity main;

    @Before
    @Override
    public void setUp() throws Exception {
        super.setUp();
        // The session token is only available once the browser is connected, which super.setUp
        // waits for.
        session = new MediaControllerCompat(app, browser.getSessionToken());
        // Albums come back in title order, so index 1 is Red; children blocks until the titles
        // match exactly.
        List<MediaItem> albums = children("_BROWSABLE_ALBUM_", null, "Blue", "Red");
        // Red's tracks are browsed with the _BY_ALBUM_ node option, and their media ids are what
        // playFromMediaId is given.
        List<MediaItem> red = children(albums.get(1).getMediaId(), "_BY_ALBUM_", "alpha", "Beta");
        session.getTransportControls().playFromMediaId(red.get(0).getMediaId(), null);
        // The activity is built only after the session holds the whole album as its queue with
        // alpha playing, so the screens open on that state.
        waitFor(() -> queue(session).equals(Arrays.asList("alpha", "Beta")) && "alpha".equals(playing(session)));
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The mini player's text group is the view that openNowPlaying clicks, so setup waits
        // until it has been inflated.
        waitFor(() -> main.findViewById(R.id.text_group) != null);
    }

    /**
     * Under Robolectric the click only records the started intent, so the helper builds
     * NowPlayingActivity from that intent itself. The visible favorite button is taken as the sign
     * that the screen has bound to the session.
     */
    private NowPlayingActivity openNowPlaying() {
        main.findViewById(R.id.text_group).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        NowPlayingActivity activity = Robolectric.buildActivity(NowPlayingActivity.class, intent).setup().get();
        waitFor(() -> activity.findViewById(R.id.favorite_button) != null
                && activity.findViewById(R.id.favorite_button).getVisibility() == View.VISIBLE);
        return activity;
    }

    /**
     * Joins the bar's title and subtitle with " / ", so one string comparison checks both the
     * track and its artist.
     */
    private static String title(AppCompatActivity activity) {
        return activity.getSupportActionBar().getTitle() + " / " + activity.getSupportActionBar().getSubtitle();
    }

    /** The colour that the favorite button shows. */
    private static int shownColour(ImageView button) {
        // Draws the drawable into a 24 by 24 bitmap and samples the centre pixel (12, 12), so the
        // check covers the tint that is actually drawn. This relies on the class's NATIVE graphics
        // mode to get real pixels.
        Drawable drawable = button.getDrawable();
        Bitmap bitmap = Bitmap.createBitmap(24, 24, Bitmap.Config.ARGB_8888);
        drawable.setBounds(0, 0, 24, 24);
        drawable.draw(new Canvas(bitmap));
        return bitmap.getPixel(12, 12);
    }

    /**
     * The library tile navigates to the queue, and the helper waits for two rows, one per queued
     * track, so tests can index rows 0 and 1.
     */
    private RecyclerView openQueue() {
        main.findViewById(R.id.libraryLayout).performClick();
        waitFor(() -> main.findViewById(R.id.now_playing_view) != null
                && ((RecyclerView) main.findViewById(R.id.now_playing_view)).getChildCount() == 2);
        return main.findViewById(R.id.now_playing_view);
    }

    /**
     * The queue fragment is the nav host's primary navigation fragment. The callback is read from
     * ItemTouchHelper's private mCallback field, so tests can call the swipe and move handlers
     * directly instead of simulating touch gestures.
     */
    private ItemTouchHelper.Callback touchCallback(RecyclerView list) {
        QueueFragment queue = (QueueFragment) main.getSupportFragmentManager()
                .findFragmentById(R.id.nav_host_fragment).getChildFragmentManager().getPrimaryNavigationFragment();
        return ReflectionHelpers.getField(queue.getItemTouchHelper(), "mCallback");
    }

    @Test
    public void nowPlayingShowsThePlayingTrackAndNextChangesIt() {
        NowPlayingActivity activity = openNowPlaying();
        // The expected artist is read from the session's metadata, so the check holds whatever
        // artist tag the file carries.
        String artist = session.getMetadata().getString(MediaMetadataCompat.METADATA_KEY_ARTIST);
        assertEquals("alpha / " + artist, title(activity));

        // Next must advance both the session and the bar to Beta.
        activity.findViewById(R.id.now_playing_next_button).performClick();
        waitFor(() -> title(activity).startsWith("Beta / ") && "Beta".equals(playing(session)));
    }

    @Test
    public void theFavoriteTogglesAndItsTintFollows() {
        NowPlayingActivity activity = openNowPlaying();
        ImageView favorite = activity.findViewById(R.id.favorite_button);
        int on = ContextCompat.getColor(activity, R.color.favorite_on);
        int off = ContextCompat.getColor(activity, R.color.favorite_off);
        // The button starts with the favorite_off tint. Each click must flip the session extra
        // is_favorite_key and the drawn colour together: first on, then back off.
        assertEquals(off, shownColour(favorite));

        favorite.performClick();
        waitFor(() -> session.getExtras().getBoolean("is_favorite_key") && shownColour(favorite) == on);
        favorite.performClick();
        waitFor(() -> !session.getExtras().getBoolean("is_favorite_key") && shownColour(favorite) == off);
    }

    @Test
    public void theQueueListsTheTracksWithThePlayingOneMarked() {
        RecyclerView list = openQueue();

        assertEquals("Queue", main.getSupportActionBar().getTitle().toString());
        // The playing indicator is VISIBLE on row 0 (alpha) and INVISIBLE rather than GONE on row
        // 1, so the rows keep their layout.
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.queue_playing_indicator).getVisibility());
        assertEquals(View.INVISIBLE, list.getChildAt(1).findViewById(R.id.queue_playing_indicator).getVisibility());
    }

    @Test
    public void aSwipeRemovesARow() {
        RecyclerView list = openQueue();
        // Swiping row 1 (Beta) towards START must drop it from the session's queue and from the
        // list, which leaves alpha.
        touchCallback(list).onSwiped(list.findViewHolderForAdapterPosition(1), ItemTouchHelper.START);

        waitFor(() -> queue(session).equals(Arrays.asList("alpha")) && list.getChildCount() == 1);
    }

    @Test
    public void aDragMovesARow() {
        RecyclerView list = openQueue();
        ItemTouchHelper.Callback callback = touchCallback(list);
        RecyclerView.ViewHolder alpha = list.findViewHolderForAdapterPosition(0);
        // clearView follows onMove, as happens when a drag ends; the session's queue must then
        // read Beta, alpha.
        callback.onMove(list, alpha, list.findViewHolderForAdapterPosition(1));
        callback.clearView(list, alpha);

        waitFor(() -> queue(session).equals(Arrays.asList("Beta", "alpha")));
    }

    @Test
    public void clearEmptiesTheQueue() {
        RecyclerView list = openQueue();
        // Clear must empty both the session's queue and the list.
        shadowOf(main).clickMenuItem(R.id.now_playing_clear);

        waitFor(() -> queue(session).isEmpty() && list.getChildCount() == 0);
    }

    @Test
    public void theChooserAddsTheChosenTracksToTheQueue() {
        openQueue();
        shadowOf(main).clickMenuItem(R.id.now_playing_add_music);
        Intent intent = shadowOf(main).getNextStartedActivity();
        // The chooser is built from the intent recorded for the add music item.
        PlayListMusicChooserActivity chooser = Robolectric.buildActivity(PlayListMusicChooserActivity.class, intent)
                .setup().get();
        ListView list = chooser.findViewById(R.id.chooser_list);
        // All three library tracks are listed; the queued alpha and Beta start checked and Gamma
        // unchecked.
        waitFor(() -> list.getCount() == 3);
        assertEquals("Add music", chooser.getSupportActionBar().getTitle().toString());
        assertEquals(Arrays.asList(true, true, false),
                Arrays.asList(list.isItemChecked(0), list.isItemChecked(1), list.isItemChecked(2)));

        // Clicking row 2 checks Gamma, so done appends it after the existing queue.
        list.performItemClick(list.getChildAt(2), 2, 2);
        chooser.findViewById(R.id.chooser_done).performClick();
        waitFor(() -> queue(session).equals(Arrays.asList("alpha", "Beta", "Gamma")));
    }
}
