/*
 * Robolectric UI tests for the multi-select actions of the All music list, on a 400dp by 720dp
 * screen, and for the screens those actions start: the playlist picker and the tag editor. The
 * select helper opens the main activity on first use, long-presses rows to select them, then runs
 * an action from the bar or from its overflow menu, depending on whether the button is fully
 * shown. A screen started for a result is built from the recorded intent by started. Its result is
 * handed back by returnResult, which answers the request saved by the latest started call. Because
 * path is overridden, the media store points at copies in a temporary folder, so tests that write
 * tags change those copies.
 */
package com.nornerel.rmusicplayer.mediaclient.ui;

import static com.nornerel.rmusicplayer.TestSupport.text;
import static com.nornerel.rmusicplayer.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.media.session.MediaControllerCompat;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.nornerel.rmusicplayer.R;
import com.nornerel.rmusicplayer.TestSupport;
import com.nornerel.rmusicplayer.mediaservice.AudioMediaService;
import com.nornerel.rmusicplayer.mediaservice.LibraryTestBase;

import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The selection actions of the launcher's All music list (alpha, Beta, Gamma), the playlist picker
 * and the tag editor, with the service, on a screen as wide as RunApp's; the audio files are copies.
 */
@Config(qualifiers = "w400dp-h720dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SelectionTest extends LibraryTestBase {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /**
     * Null until the first select call builds it; later calls in the same test reuse it.
     */
    private MainActivity activity;
    /**
     * Intent of the latest screen started for a result; returnResult answers it, so started must
     * run before returnResult.
     */
    private Intent request;

    @Override
    protected String path(String name) throws Exception {
        // Each entry points at a copy under the temporary folder: for example, rock/a.mp3 becomes
        // rock/a.mp3 inside the folder root, which the edit tests later read back.
        return copyOfAudioFile(folder.getRoot(), name);
    }

    private RecyclerView list() {
        return activity.findViewById(R.id.recycler_view);
    }

    /**
     * Titles of the rows currently attached, in display order.
     */
    private List<String> rows() {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list().getChildCount(); i++) {
            titles.add(((TextView) list().getChildAt(i).findViewById(R.id.media_title)).getText().toString());
        }
        return titles;
    }

    /** Long-presses these rows of All music, then taps the action in the bar or its overflow menu. */
    private void select(int action, int... rows) {
        // The first call opens All music and waits for its three rows.
        if (activity == null) {
            activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            activity.findViewById(R.id.allmusicLayout).performClick();
            waitFor(() -> list() != null && list().getChildCount() == 3);
        }
        for (int row : rows) {
            // Row indices count attached children, which here match the list positions alpha,
            // Beta, Gamma.
            list().getChildAt(row).performLongClick();
        }
        // Idling the main looper lets the selection bar lay out, so the width checked below is its
        // real width.
        shadowOf(Looper.getMainLooper()).idle();
        View button = activity.findViewById(action);
        // A button narrower than its minimum width is taken as not fully shown in the bar, and
        // only then is the overflow menu used.
        if (button != null && button.getWidth() >= button.getMinimumWidth()) {
            button.performClick();
            return;
        }
        // not shown in full in the bar: the bar's overflow menu
        ArrayList<View> more = new ArrayList<>();
        // The overflow button is found by its content description, and exactly one must exist.
        activity.getWindow().getDecorView().findViewsWithText(more, "More options", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        assertEquals(1, more.size());
        more.get(0).performClick();
        waitFor(() -> shadowOf(app).getLatestPopupWindow() != null);
        // The overflow opens as a popup whose ListView items are MenuItems; the one whose id
        // equals action is clicked.
        ListView menu = (ListView) shadowOf(app).getLatestPopupWindow().getContentView();
        for (int i = 0; i < menu.getCount(); i++) {
            if (((MenuItem) menu.getItemAtPosition(i)).getItemId() == action) {
                menu.performItemClick(null, i, action);
            }
        }
    }

    /** The screen that the action started for a result. */
    private <T extends Activity> T started(Class<T> type) {
        // Saves the intent in request and builds the screen with setup, so it is created, started
        // and resumed.
        request = shadowOf(activity).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(type, request).setup().get();
    }

    private void returnResult(Activity screen) {
        // Waits until the screen has finished, then passes its result code and intent to the main
        // activity for the saved request.
        waitFor(screen::isFinishing);
        shadowOf(activity).receiveResult(request, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    @Test
    public void selectedRowsArePlayedAndQueued() {
        // Playing rows 1 and 2 leaves the queue as Beta, Gamma. Queueing rows 0 and 2 then appends
        // alpha and Gamma, so Gamma appears twice.
        select(R.id.play_selection, 1, 2);
        waitFor(() -> queue(MediaControllerCompat.getMediaController(activity)).equals(Arrays.asList("Beta", "Gamma")));

        select(R.id.queue_selection, 0, 2);
        waitFor(() -> queue(MediaControllerCompat.getMediaController(activity)).equals(Arrays.asList("Beta", "alpha", "Gamma", "Gamma")));
    }

    @Test
    public void aNewPlaylistOpensWithTheSelectedTracks() {
        // Rows 0 and 2 go into a new playlist named Mix; after the result, the main activity must
        // be titled Mix and list alpha and Gamma.
        select(R.id.add_selection_to_playlist, 0, 2);
        AddToPlayListActivity picker = started(AddToPlayListActivity.class);
        ((EditText) picker.findViewById(R.id.new_playlist_name)).setText("Mix");
        picker.findViewById(R.id.new_playlist_button).performClick();
        returnResult(picker);

        waitFor(() -> activity.getTitle().toString().equals("Mix") && rows().equals(Arrays.asList("alpha", "Gamma")));
    }

    /**
     * Selects one row, opens the picker, waits for its only playlist and taps it. The picker is
     * returned possibly unfinished, so the caller decides whether a result follows.
     */
    private AddToPlayListActivity pickMix(int row) {
        select(R.id.add_selection_to_playlist, row);
        AddToPlayListActivity picker = started(AddToPlayListActivity.class);
        ListView playlists = picker.findViewById(R.id.playlists);
        waitFor(() -> playlists.getAdapter().getCount() == 1);
        playlists.performItemClick(null, 0, 0);
        return picker;
    }

    @Test
    public void anExistingPlaylistTakesNewTracksAndRefusesOnesItHolds() {
        // Mix is first created through the service holding Beta alone. Adding row 1 (Beta) again
        // must show the error toast and keep the picker open, while row 0 (alpha) is accepted.
        Bundle extras = new Bundle();
        extras.putString(AudioMediaService.PLAYLIST_NAME_KEY, "Mix");
        extras.putStringArrayList(AudioMediaService.MEDIA_IDS_KEY, new ArrayList<>(Arrays.asList(mediaIdOf("Beta"))));
        browser.sendCustomAction(AudioMediaService.CREATE_PLAYLIST_ACTION, extras, null);
        AddToPlayListActivity refused = pickMix(1);
        waitFor(() -> "Something went wrong".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(refused.isFinishing());

        returnResult(pickMix(0));
        assertEquals("The media has been added to your playlist", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void downloadCopiesTheSelectedFiles() {
        // Rows 0 and 1 must end up in the public Downloads folder as a.mp3 and b.mp3.
        select(R.id.download_selection, 0, 1);

        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        assertTrue(new File(downloads, "a.mp3").isFile() && new File(downloads, "b.mp3").isFile());
    }

    @Test
    public void theEditorOpensWithTheTracksTags() {
        // With one track selected, the editor fills title, artist, album, track and disc. alpha
        // has no disc number, so that field is empty, and save starts disabled.
        select(R.id.edit_selection, 0);
        EditMusicActivity editor = started(EditMusicActivity.class);

        assertEquals(Arrays.asList("alpha", "Ann", "Red", "1", ""), Arrays.asList(text(editor, R.id.track_title_editor),
                text(editor, R.id.artist_name_editor), text(editor, R.id.album_name_editor),
                text(editor, R.id.track_number), text(editor, R.id.disc_number)));
        assertFalse(editor.findViewById(R.id.save_theme_button).isEnabled());
    }

    @Test
    public void trackNumber1000DisablesSaveWithItsMessage() {
        select(R.id.edit_selection, 0);
        EditMusicActivity editor = started(EditMusicActivity.class);
        ((EditText) editor.findViewById(R.id.track_number)).setText("1000");

        // A track number of 1000 disables save, and the validation message takes the place of the
        // label.
        assertFalse(editor.findViewById(R.id.save_theme_button).isEnabled());
        assertEquals(View.VISIBLE, editor.findViewById(R.id.track_number_validation_msg).getVisibility());
        assertEquals(View.GONE, editor.findViewById(R.id.track_number_label).getVisibility());
    }

    @Test
    public void aSavedEditIsWrittenToTheFile() throws Exception {
        select(R.id.edit_selection, 0);
        EditMusicActivity editor = started(EditMusicActivity.class);
        ((EditText) editor.findViewById(R.id.track_title_editor)).setText("Omega");
        // After the result comes back the list must re-sort with Omega last. The copied a.mp3 must
        // then hold the new title with its track number still 1.
        editor.findViewById(R.id.save_theme_button).performClick();
        returnResult(editor);

        waitFor(() -> rows().equals(Arrays.asList("Beta", "Gamma", "Omega")));
        Tag tag = AudioFileIO.read(new File(folder.getRoot(), "rock/a.mp3")).getTag();
        assertEquals(Arrays.asList("Omega", "1"), Arrays.asList(tag.getFirst(FieldKey.TITLE), tag.getFirst(FieldKey.TRACK)));
    }

    @Test
    public void aPickedAlbumArtIsWrittenToTheFile() throws Exception {
        // A red JPEG is registered in the media store's images, so the URI the editor receives can
        // be resolved to a file.
        File jpeg = folder.newFile("cover.jpg");
        TestSupport.writeJpeg(jpeg, Color.RED);
        ContentValues image = new ContentValues();
        image.put(MediaStore.Images.Media.DATA, jpeg.getPath());
        Uri picked = app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, image);
        select(R.id.edit_selection, 0);
        EditMusicActivity editor = started(EditMusicActivity.class);
        editor.findViewById(R.id.album_art_picker).performClick();
        Intent pick = shadowOf(editor).getNextStartedActivityForResult().intent;
        // The test answers the ACTION_PICK request itself through receiveResult instead of running
        // a picker app.
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // a pick the media store has no row for is ignored
        shadowOf(editor).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 999)));
        // An image id of 999 has no row, so save stays disabled.
        assertFalse(editor.findViewById(R.id.save_theme_button).isEnabled());
        shadowOf(editor).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        // The preview must show the picked red image before save is clicked.
        waitFor(() -> TestSupport.shows(editor.findViewById(R.id.album_art), Color.RED));
        editor.findViewById(R.id.save_theme_button).performClick();

        // The editor's result bundle is sent straight to the service as EDIT_MEDIA_ACTION and must
        // succeed. The answer carries an artwork URI, and the copied file gains embedded artwork.
        Bundle answer = send(AudioMediaService.EDIT_MEDIA_ACTION,
                shadowOf(editor).getResultIntent().getBundleExtra("arg_edit_media_bundle"), true);
        assertNotNull(answer.getString(AudioMediaService.ARTWORK_URI_KEY));
        assertNotNull(AudioFileIO.read(new File(folder.getRoot(), "rock/a.mp3")).getTag().getFirstArtwork());
    }

    @Test
    public void severalTracksShowOnlyTheValuesTheyShare() {
        // Two editors are open at once. Rows 0 and 1 share Ann and Red, while rows 0 and 2 share
        // neither, so those fields are empty. With several tracks there is no title field.
        select(R.id.edit_selection, 0, 1);
        EditMusicActivity sameAlbum = started(EditMusicActivity.class);
        select(R.id.edit_selection, 0, 2);
        EditMusicActivity twoAlbums = started(EditMusicActivity.class);

        assertNull(sameAlbum.findViewById(R.id.track_title_editor));
        assertEquals(Arrays.asList("Ann", "Red", "", ""), Arrays.asList(text(sameAlbum, R.id.artist_name_editor),
                text(sameAlbum, R.id.album_name_editor), text(twoAlbums, R.id.artist_name_editor),
                text(twoAlbums, R.id.album_name_editor)));
    }
}
