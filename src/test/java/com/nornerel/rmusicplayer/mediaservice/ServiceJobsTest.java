/*
 * Exercises the playlist and media-editing jobs of AudioMediaService by sending its custom actions
 * through send. It reads the results back three ways: as browser children and subscriptions, as
 * the audio files' tags through jaudiotagger, and as rows queried from the MediaStore provider.
 * Audio paths resolve into a per-test TemporaryFolder, so edits and deletes change only that
 * test's files. extras builds each action's Bundle from key/value pairs, and createPlaylist
 * returns the new playlist's media id for the actions that follow.
 */
package com.nornerel.rmusicplayer.mediaservice;

import static com.nornerel.rmusicplayer.TestSupport.waitFor;
import static com.nornerel.rmusicplayer.mediaservice.AudioMediaService.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.PendingIntent;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.media.MediaBrowserCompat.MediaItem;
import android.support.v4.media.MediaMetadataCompat;

import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The playlist and media jobs, sent as custom actions to the service; the audio files are copies.
 */
public class ServiceJobsTest extends LibraryTestBase {
    /**
     * JUnit makes a fresh folder before each test and deletes it afterwards, so every test starts
     * from unedited copies.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Paths resolve to copies under folder, which is where the tests later read the edited or
     * deleted files.
     */
    @Override
    protected String path(String name) throws Exception {
        return copyOfAudioFile(folder.getRoot(), name);
    }

    /**
     * Reads the arguments as key, value pairs. String, Integer and Long values go in as such, so 5
     * is stored as an int and 5L as a long. Any other value is cast to String[] and stored as a
     * string list. An odd count throws ArrayIndexOutOfBoundsException, and a key that is not a
     * String throws ClassCastException.
     */
    private static Bundle extras(Object... pairs) {
        Bundle bundle = new Bundle();
        for (int i = 0; i < pairs.length; i += 2) {
            String key = (String) pairs[i];
            Object value = pairs[i + 1];
            if (value instanceof String) {
                bundle.putString(key, (String) value);
            } else if (value instanceof Integer) {
                bundle.putInt(key, (Integer) value);
            } else if (value instanceof Long) {
                bundle.putLong(key, (Long) value);
            } else {
                bundle.putStringArrayList(key, new ArrayList<>(Arrays.asList((String[]) value)));
            }
        }
        return bundle;
    }

    private String createPlaylist(String name, String... titles) {
        String[] mediaIds = new String[titles.length];
        for (int i = 0; i < titles.length; i++) {
            // Titles become media ids one by one, in the given order, which is the order the
            // playlist is expected to keep.
            mediaIds[i] = mediaIdOf(titles[i]);
        }
        send(CREATE_PLAYLIST_ACTION, extras(PLAYLIST_NAME_KEY, name, MEDIA_IDS_KEY, mediaIds), true);
        // The reference stays null until the first result arrives, hence the null check before
        // looking for the name.
        AtomicReference<List<MediaItem>> playlists = subscribe("_BROWSABLE_PLAYLIST_", null);
        waitFor(() -> playlists.get() != null && titles(playlists.get()).contains(name));
        // If two playlists share the name, indexOf picks the first.
        return playlists.get().get(titles(playlists.get()).indexOf(name)).getMediaId();
    }

    private Bundle tags(String mediaId) {
        // Names every tag: title Omega, artist Zed, album Green and track 5 as a long, with disc
        // -1L, the value the several-track test also uses for a tag to keep.
        return extras(MEDIA_IDS_KEY, new String[]{mediaId}, MediaMetadataCompat.METADATA_KEY_TITLE, "Omega",
                MediaMetadataCompat.METADATA_KEY_ARTIST, "Zed", MediaMetadataCompat.METADATA_KEY_ALBUM, "Green",
                MediaMetadataCompat.METADATA_KEY_TRACK_NUMBER, 5L, MediaMetadataCompat.METADATA_KEY_DISC_NUMBER, -1L);
    }

    private Cursor row(String mediaId) {
        // The media id must be a plain number for Long.parseLong; it becomes the row id under the
        // external audio Uri.
        return app.getContentResolver().query(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                Long.parseLong(mediaId)), new String[]{"title", "artist", "album", "track"}, null, null, null);
    }

    @Test
    public void createsAPlaylistWithTracksInOrder() {
        String mix = createPlaylist("Mix", "Gamma", "alpha");
        children(mix, "_BY_PLAYLIST_", "Gamma", "alpha");
    }

    @Test
    public void addsTracksAfterThePlaylistsOwn() {
        String mix = createPlaylist("Mix", "Gamma");
        send(ADD_TO_PLAYLIST_ACTION, extras(PLAYLIST_ID_KEY, mix, MEDIA_IDS_KEY,
                new String[]{mediaIdOf("alpha"), mediaIdOf("Beta")}), true);
        children(mix, "_BY_PLAYLIST_", "Gamma", "alpha", "Beta");
    }

    @Test
    public void renamesAPlaylist() {
        String mix = createPlaylist("Mix", "Gamma");
        send(RENAME_PLAYLIST_ACTION, extras(PLAYLIST_ID_KEY, mix, PLAYLIST_NAME_KEY, "Road"), true);
        children("_BROWSABLE_PLAYLIST_", null, "Road");
    }

    @Test
    public void movesAPlaylistItem() {
        String mix = createPlaylist("Mix", "Gamma", "alpha", "Beta");
        children(mix, "_BY_PLAYLIST_", "Gamma", "alpha", "Beta");
        // Moving position 0 to 2 of Gamma, alpha, Beta takes Gamma out and puts it last, giving
        // alpha, Beta, Gamma.
        send(MOVE_PLAYLIST_ITEM_ACTION, extras(PLAYLIST_ID_KEY, mix, FROM_POSITION_KEY, 0, TO_POSITION_KEY, 2), true);
        children(mix, "_BY_PLAYLIST_", "alpha", "Beta", "Gamma");
    }

    @Test
    public void deletesPlaylists() {
        String mix = createPlaylist("Mix", "Gamma");
        createPlaylist("Road", "alpha");
        // Only Mix is named, so Road must remain.
        send(DELETE_PLAYLISTS_ACTION, extras(PLAYLIST_IDS_KEY, new String[]{mix}), true);
        children("_BROWSABLE_PLAYLIST_", null, "Road");
    }

    @Test
    public void editsTagsOfTheFileAndTheMediaStoreRow() throws Exception {
        String alpha = mediaIdOf("alpha");
        send(EDIT_MEDIA_ACTION, tags(alpha), true);

        Tag tag = AudioFileIO.read(new File(folder.getRoot(), "rock/a.mp3")).getTag();
        assertEquals(Arrays.asList("Omega", "Zed", "Green", "5"), Arrays.asList(tag.getFirst(FieldKey.TITLE),
                tag.getFirst(FieldKey.ARTIST), tag.getFirst(FieldKey.ALBUM), tag.getFirst(FieldKey.TRACK)));
        try (Cursor row = row(alpha)) {
            assertTrue(row.moveToFirst());
            // The row's track reads 1005, the disc * 1000 + track form of disc 1 with track 5,
            // while the file's TRACK tag holds just 5.
            assertEquals(Arrays.asList("Omega", "Zed", "Green", "1005"),
                    Arrays.asList(row.getString(0), row.getString(1), row.getString(2), row.getString(3)));
        }
        // The all-music list now shows Omega in alpha's place, after Beta and Gamma.
        children("_ALL_MUSIC_", null, "Beta", "Gamma", "Omega");
    }

    @Test
    public void anEditOfSeveralTracksKeepsTheTagsItLeavesOut() throws Exception {
        // An empty artist and -1 for track and disc mark tags to keep, so only the album is set
        // for both tracks.
        send(EDIT_MEDIA_ACTION, extras(MEDIA_IDS_KEY, new String[]{mediaIdOf("alpha"), mediaIdOf("Beta")},
                MediaMetadataCompat.METADATA_KEY_ALBUM, "Green", MediaMetadataCompat.METADATA_KEY_ARTIST, "",
                MediaMetadataCompat.METADATA_KEY_TRACK_NUMBER, -1L, MediaMetadataCompat.METADATA_KEY_DISC_NUMBER, -1L), true);

        Tag tag = AudioFileIO.read(new File(folder.getRoot(), "rock/b.mp3")).getTag();
        // Beta keeps its own title, which the edit left out, and its artist Ann despite the empty
        // string, while its album becomes Green.
        assertEquals(Arrays.asList("Beta", "Ann", "Green"), Arrays.asList(tag.getFirst(FieldKey.TITLE),
                tag.getFirst(FieldKey.ARTIST), tag.getFirst(FieldKey.ALBUM)));
    }

    @Test
    public void editsTagsThroughTheApi30Intent() throws Exception {
        String alpha = mediaIdOf("alpha");
        // The edit arrives as a start command: the flag extra selects the API 30 path, and the
        // bundle is the same one the custom action takes.
        Intent intent = new Intent(app, AudioMediaService.class).putExtra("edit_media_api_30_action", true)
                .putExtra("action_key_api30_media_bundle", tags(alpha));
        // Delivers the intent with no flags and start id 1.
        controller.withIntent(intent).startCommand(0, 1);

        children("_ALL_MUSIC_", null, "Beta", "Gamma", "Omega");
        assertEquals("Omega", AudioFileIO.read(new File(folder.getRoot(), "rock/a.mp3")).getTag().getFirst(FieldKey.TITLE));
    }

    @Test
    public void anEditOfAFileThatCannotBeReadReportsItsError() throws Exception {
        String alpha = mediaIdOf("alpha");
        // Three bytes replace the audio, so reading its tags fails; send gets false here, where
        // every other job passes true.
        Files.write(new File(folder.getRoot(), "rock/a.mp3").toPath(), new byte[]{1, 2, 3});
        send(EDIT_MEDIA_ACTION, tags(alpha), false);
    }

    @Test
    public void deletesATrackOnceTheUserConsents() throws Exception {
        String alpha = mediaIdOf("alpha");
        // an id no longer in the library is passed over
        Bundle answer = send(DELETE_MEDIA_ACTION, extras(MEDIA_IDS_KEY, new String[]{alpha, "999"}), true);
        ((PendingIntent) answer.getParcelable(PENDING_INTENT_KEY)).send();

        // The answer carried a PendingIntent under PENDING_INTENT_KEY, and sending it confirms the
        // delete as the user would.
        children("_ALL_MUSIC_", null, "Beta", "Gamma");
        // Removing the row also removed the copy on disk.
        assertFalse(new File(folder.getRoot(), "rock/a.mp3").exists());
        try (Cursor row = row(alpha)) {
            // An empty cursor shows that the row is gone.
            assertEquals(0, row.getCount());
        }
    }
}
