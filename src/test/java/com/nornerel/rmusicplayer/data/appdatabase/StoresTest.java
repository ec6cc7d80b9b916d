/*
 * Checks the Room-backed stores of AppDatabase under Robolectric: an equalizer profile with its
 * band levels through the DAOs, track fields through MetadataStore, and playlist creation,
 * reordering, duplicate refusal and deletion through PlaylistStore. Blocking DAO calls run on a
 * background thread through inBackground. LiveData results are read with await, whose predicates
 * wait for the expected state because an earlier emission may not show it yet. Store jobs report
 * through callbacks, which the Result class polls while the main looper idles.
 */
package com.nornerel.rmusicplayer.data.appdatabase;

import static com.nornerel.rmusicplayer.TestSupport.await;
import static com.nornerel.rmusicplayer.TestSupport.inBackground;
import static com.nornerel.rmusicplayer.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.robolectric.RuntimeEnvironment;

import com.nornerel.rmusicplayer.TestSupport;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import app.equalizer.data.BandLevel;
import app.equalizer.data.EqProfile;
import app.equalizer.data.PlaylistEntry;
import app.equalizer.data.ProfileWithBands;
import app.equalizer.data.TrackEntry;
import app.equalizer.data.UserPlaylist;
import app.media.MediaEditor;

@RunWith(RobolectricTestRunner.class)
public class StoresTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * getInstance returns the process-wide singleton, which tearDown clears after each test.
     */
    private final AppDatabase database = AppDatabase.getInstance(app);

    @After
    public void tearDown() throws Exception {
        // Without this, the next test's application would reuse the database opened for this one.
        TestSupport.forgetDatabase();
    }

    /** Records what a store job reported. */
    private static class Result extends MediaEditor.EditCallback {
        /**
         * Stays null until the store calls one of the two callbacks.
         */
        String outcome;

        @Override
        public void onSuccess() {
            outcome = "success";
        }

        @Override
        public void onError() {
            outcome = "error";
        }

        /**
         * Polls with the main looper idling until either callback has run, and fails with "timed
         * out" after 20 seconds.
         */
        String await() {
            waitFor(() -> outcome != null);
            return outcome;
        }
    }

    /**
     * Keeps list order, so order assertions compare positions.
     */
    private static List<String> names(List<TrackEntry> tracks) {
        List<String> names = new ArrayList<>();
        for (TrackEntry track : tracks) {
            names.add(track.fileId);
        }
        return names;
    }

    /**
     * Blocks until MetadataStore's completion runnable has run, so the following steps start with
     * these rows in place.
     */
    private void storeTracks(String... fileIds) {
        List<TrackEntry> tracks = new ArrayList<>();
        for (String fileId : fileIds) {
            tracks.add(new TrackEntry(fileId));
        }
        boolean[] done = new boolean[1];
        new MetadataStore(app).insertAll(tracks, () -> done[0] = true);
        waitFor(() -> done[0]);
    }

    @Test
    public void equalizerProfileWithBandsIsReadBackByName() throws Exception {
        EqProfile profile = new EqProfile("Rock");
        profile.eqEnabled = true;
        profile.bassStrength = 500;
        // The returned row id becomes the owning profile id of each band level.
        long id = inBackground(() -> database.profileDao().insert(profile));
        inBackground(() -> {
            database.bandLevelDao().insert(new BandLevel(id, 60000, 300));
            database.bandLevelDao().insert(new BandLevel(id, 230000, -150));
            // Same band again: the level is replaced, not added.
            database.bandLevelDao().insert(new BandLevel(id, 60000, 400));
            return null;
        });

        // The inserts have already finished, because inBackground waits for its work, so the first
        // emission can be taken.
        ProfileWithBands read = await(database.profileWithBandsDao().observeByName("Rock"), v -> true);
        assertEquals("Rock", read.profile.name);
        assertTrue(read.profile.eqEnabled);
        assertEquals(500, read.profile.bassStrength);
        // Two bands, not three, shows that the repeated band replaced its row.
        assertEquals(2, read.bands.size());
        HashMap<Integer, Integer> levels = new HashMap<>();
        for (BandLevel band : read.bands) {
            levels.put(band.centerFrequency, band.level);
        }
        assertEquals(Integer.valueOf(400), levels.get(60000));
        assertEquals(Integer.valueOf(-150), levels.get(230000));

        // A name with no row emits null rather than nothing, and await counts null, so these calls
        // return.
        assertNull(await(database.profileWithBandsDao().observeByName("Jazz"), v -> true));
        assertNull(await(database.profileDao().observeByName("Jazz"), v -> true));
    }

    @Test
    public void metadataStoreKeepsPlaysFavoriteAndLastPlayed() {
        MetadataStore store = new MetadataStore(app);
        storeTracks("_1_1000_10", "_2_2000_20");
        // The predicate waits until both inserted rows are in the map.
        HashMap<String, TrackEntry> map = await(store.getMetadataMap(), m -> m.size() == 2);

        TrackEntry played = map.get("_1_1000_10");
        played.timesPlayed = 3;
        played.lastTimePlayed = new Date(5000);
        // These calls give no completion signal, so the following await waits for their effects
        // through its predicate.
        store.update(played);
        TrackEntry favorite = map.get("_2_2000_20");
        favorite.favorite = true;
        store.update(favorite);
        TrackEntry added = new TrackEntry("_3_3000_30");
        added.preferredAlbumArtUri = "content://art/3";
        store.insert(added);

        map = await(store.getMetadataMap(), m -> m.size() == 3 && m.get("_2_2000_20").favorite);
        assertEquals(3, map.get("_1_1000_10").timesPlayed);
        assertEquals(new Date(5000), map.get("_1_1000_10").lastTimePlayed);
        // Fields that were never set keep their defaults: favorite false and lastTimePlayed null.
        assertFalse(map.get("_1_1000_10").favorite);
        assertNull(map.get("_2_2000_20").lastTimePlayed);
        assertEquals("content://art/3", map.get("_3_3000_30").preferredAlbumArtUri);

        // Deleting two of the three keys leaves one row, checked by the next await.
        store.deleteByIds(Arrays.asList("_1_1000_10", "_3_3000_30"));
        map = await(store.getMetadataMap(), m -> m.size() == 1);
        assertTrue(map.containsKey("_2_2000_20"));
    }

    @Test
    public void playlistIsCreatedReorderedAndReadBackInOrder() {
        PlaylistStore store = new PlaylistStore(app);
        storeTracks("f1", "f2", "f3");
        UserPlaylist playlist = new UserPlaylist("Road");
        Result created = new Result();
        store.create(playlist, Arrays.asList("f1", "f2", "f3"), created);
        assertEquals("success", created.await());
        // The test relies on the store having set playlist.id by the time it reports success.
        String id = String.valueOf(playlist.id);
        assertEquals(Arrays.asList("f1", "f2", "f3"), names(await(store.observeTracks(id), v -> true)));
        List<UserPlaylist> playlists = await(store.observePlaylists(), v -> !v.isEmpty());
        assertEquals("Road", playlists.get(0).name);

        // Moving f3 to the front rewrites every position, as PlaylistBrowser.movePlaylistItem does.
        List<PlaylistEntry> entries = new ArrayList<>();
        // Positions start at 1: f3 gets 1, f1 gets 2 and f2 gets 3.
        String[] order = {"f3", "f1", "f2"};
        for (int i = 0; i < order.length; i++) {
            PlaylistEntry entry = new PlaylistEntry(playlist.id, order[i]);
            entry.position = i + 1;
            entries.add(entry);
        }
        Result moved = new Result();
        store.replaceAll(entries, moved);
        assertEquals("success", moved.await());
        assertEquals(Arrays.asList("f3", "f1", "f2"),
                names(await(store.observeTracks(id), v -> v.get(0).fileId.equals("f3"))));
        // Three entries, not six, shows that replaceAll replaced the rows instead of adding to
        // them.
        assertEquals(3, await(store.getPlaylistEntries(), v -> true).size());
    }

    @Test
    public void aTrackAlreadyInThePlaylistIsRefusedAndDeletingAPlaylistDeletesItsEntries() {
        PlaylistStore store = new PlaylistStore(app);
        storeTracks("f2");
        UserPlaylist playlist = new UserPlaylist("Mix");
        Result created = new Result();
        store.create(playlist, Arrays.asList("f2"), created);
        created.await();

        Result again = new Result();
        store.addTracks(playlist.id, Arrays.asList("f2"), again);
        // Adding a file id that the playlist already holds reports an error instead of adding a
        // second entry.
        assertEquals("error", again.await());

        Result deleted = new Result();
        store.deletePlaylists(Arrays.asList(playlist.id), deleted);
        assertEquals("success", deleted.await());
        // The predicate waits until no playlist entries remain, so this only passes once the
        // entries went with their playlist.
        assertTrue(await(store.getPlaylistEntries(), List::isEmpty).isEmpty());
    }
}
